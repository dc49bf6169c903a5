package run.halo.contact.form.entry;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.contact.form.FormHasNewEntryEvent;

/**
 * Gives each new entry a finalizer and announces it once through FormHasNewEntryEvent. When the
 * entry is deleted, the finalizer is removed so the deletion can finish.
 */
@Component
@RequiredArgsConstructor
public class EntryReconciler implements Reconciler<Reconciler.Request> {
    private static final String FINALIZER = "contact.form.halo.run/finalizer";

    private final ExtensionClient client;

    private final ApplicationEventPublisher eventPublisher;

    @Override
    public Result reconcile(Request request) {
        client.fetch(Entry.class, request.name())
            .ifPresent(entry -> {
                // An entry being deleted only loses the finalizer, and it is written back only if
                // something was removed.
                if (entry.getMetadata().getDeletionTimestamp() != null) {
                    if (ExtensionUtil.removeFinalizers(entry.getMetadata(),
                        Set.of(FINALIZER))) {
                        client.update(entry);
                    }
                    return;
                }
                // The event fires only when the finalizer is newly added, so reconciling the same
                // entry again publishes nothing. It fires after the update, so the listener's own
                // update of the entry is not made stale by this one.
                if (ExtensionUtil.addFinalizers(entry.getMetadata(), Set.of(FINALIZER))) {
                    client.update(entry);
                    eventPublisher.publishEvent(
                        new FormHasNewEntryEvent(this, entry));
                }
            });
        return null;
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Existing entries are not reconciled at startup, so a restart raises no new-entry events
        // for old entries.
        return builder
            .extension(new Entry())
            .syncAllOnStart(false)
            .build();
    }
}
