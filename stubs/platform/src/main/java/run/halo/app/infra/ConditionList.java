package run.halo.app.infra;

import java.util.LinkedList;

/**
 * Platform stand-in: the conditions of a status, newest first, holding at most 20.
 */
public class ConditionList extends LinkedList<Condition> {

    private static final int CAPACITY = 20;

    /**
     * Puts the condition first and drops the oldest ones beyond the capacity.
     */
    public void addAndEvictFIFO(Condition condition) {
        addFirst(condition);
        while (size() > CAPACITY) {
            removeLast();
        }
    }
}
