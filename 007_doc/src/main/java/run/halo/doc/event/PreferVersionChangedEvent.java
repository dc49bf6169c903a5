package run.halo.doc.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * The preferred version of a project may have changed.
 */
@Getter
public class PreferVersionChangedEvent extends ApplicationEvent {

    private final String projectName;

    public PreferVersionChangedEvent(Object source, String projectName) {
        super(source);
        this.projectName = projectName;
    }
}
