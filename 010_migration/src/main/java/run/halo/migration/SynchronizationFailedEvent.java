/*
 * Spring application event carrying the Synchronization whose run failed, so listeners can react
 * without being called directly.
 */
package run.halo.migration;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

import run.halo.migration.extension.Synchronization;

@Getter
public class SynchronizationFailedEvent extends ApplicationEvent {

    private final Synchronization synchronization;

    public SynchronizationFailedEvent(Object source, Synchronization synchronization) {
        super(source);
        this.synchronization = synchronization;
    }

}
