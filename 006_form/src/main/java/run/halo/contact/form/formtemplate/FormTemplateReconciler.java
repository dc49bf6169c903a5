/*
 * Keeps each form template's finalizer, its entries and its notification subscriptions in step
 * with the template. reconcile fetches the template; once it is marked for deletion, every entry
 * naming it is deleted and the finalizer is removed. Otherwise the finalizer is added if absent.
 * When a notification setting exists, the recipients recorded in an annotation are unsubscribed,
 * the current recipients are subscribed, and the annotation is rewritten on the latest stored
 * copy.
 */
package run.halo.contact.form.formtemplate;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import run.halo.app.core.extension.notification.Subscription;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotificationCenter;
import run.halo.contact.form.entry.Entry;

@Component
@AllArgsConstructor
public class FormTemplateReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Added to each template reconciled while it is not being deleted, so the template stays in
     * storage until its entries are removed during reconciliation.
     */
    public static final String FINALIZER_NAME = "form-template-protection";
    private final ExtensionClient client;
    
    private NotificationCenter notificationCenter;

    @Override
    public Result reconcile(Request request) {
        client.fetch(FormTemplate.class, request.name())
            .ifPresent(formTemplate -> {
                if (isDeleted(formTemplate)) {
                    cleanUpResourcesAndRemoveFinalizer(request.name());
                    return;
                }
                addFinalizerIfNecessary(formTemplate);
                // With no notification setting, the subscriptions and the recorded recipients are
                // left as they were.
                if (Objects.isNull(formTemplate.getSpec().getNotification())) {
                    return;
                }
                createEntrySubscriptionForFormTemplate(formTemplate,
                    formTemplate.getSpec().getNotification().getRecipients());
            });
        
        return new Result(false, null);
    }
    
    private void addFinalizerIfNecessary(FormTemplate oldFormTemplate) {
        Set<String> finalizers = oldFormTemplate.getMetadata().getFinalizers();
        if (finalizers != null && finalizers.contains(FINALIZER_NAME)) {
            // Skip if finalizer exists
            return;
        }

        // Refetches so the finalizer is written onto the current stored copy, creating the
        // finalizer set when the metadata has none.
        client.fetch(FormTemplate.class, oldFormTemplate.getMetadata().getName())
            .ifPresent(formTemplate -> {
                Set<String> newFinalizers = formTemplate.getMetadata().getFinalizers();
                if (newFinalizers == null) {
                    newFinalizers = new HashSet<>();
                    formTemplate.getMetadata().setFinalizers(newFinalizers);
                }
                newFinalizers.add(FINALIZER_NAME);
                client.update(formTemplate);
            });
    }
    
    private void createEntrySubscriptionForFormTemplate(FormTemplate formTemplate,
        Set<String> notificationUsers) {
        Map<String, String> formTemplateAnnotations =
            MetadataUtil.nullSafeAnnotations(formTemplate);
        String oldNotificationUsers =
            formTemplateAnnotations.get("storage.halo.run/old-notification-recipient");

        var formTemplateGvk = GroupVersionKind.fromExtension(FormTemplate.class);

        // The subject is this template, so its recipients hear only of its entries.
        var interestReason = new Subscription.InterestReason();
        interestReason.setReasonType("new-entry-on-form");
        interestReason.setSubject(Subscription.ReasonSubject.builder()
            .apiVersion(formTemplateGvk.groupVersion().toString())
            .kind(formTemplateGvk.kind())
            .name(formTemplate.getMetadata().getName())
            .build());

        // Previous recipients are stored as a JSON string array, and each one is unsubscribed
        // before the new ones are subscribed. For example, recorded ["u1","u2"] and current
        // {"u2","u3"} unsubscribes u1 and u2, subscribes u2 and u3, and records the latter. A
        // recipient in both lists therefore ends subscribed.
        if (StringUtils.hasText(oldNotificationUsers)) {
            var oldRecipients = JsonUtils.jsonToObject(oldNotificationUsers, String[].class);
            for (String oldRecipient : oldRecipients) {
                var subscriber = new Subscription.Subscriber();
                subscriber.setName(oldRecipient);
                var unsubscribed = notificationCenter.unsubscribe(subscriber, interestReason);
                // block makes each unsubscribe finish before the next step, since the reconciler
                // itself runs synchronously.
                unsubscribed.block();
            }
            formTemplateAnnotations.remove("storage.halo.run/old-notification-recipient");
        }
        // If the current recipients are empty, the old ones stay unsubscribed and no annotation is
        // written, so the next pass has nothing to undo.
        if (!CollectionUtils.isEmpty(notificationUsers)) {
            for (String newRecipient : notificationUsers) {
                var subscriber = new Subscription.Subscriber();
                subscriber.setName(newRecipient);
                var subscribed = notificationCenter.subscribe(subscriber, interestReason);
                subscribed.block();
            }
            formTemplateAnnotations.put("storage.halo.run/old-notification-recipient",
                JsonUtils.objectToJson(notificationUsers));
        }
        // The recipients are recorded on the latest copy, which adding the finalizer may have
        // changed.
        client.fetch(FormTemplate.class, formTemplate.getMetadata().getName())
            .ifPresent(latest -> {
                // The whole annotation map replaces the annotations on the latest copy; that map
                // was read from the template passed in and then edited.
                latest.getMetadata().setAnnotations(formTemplateAnnotations);
                client.update(latest);
            });
    }

    private void cleanUpResourcesAndRemoveFinalizer(String formName) {
        client.fetch(FormTemplate.class, formName)
            .ifPresent(formTemplate -> {
                // Entries are deleted first; then the finalizer is removed and saved, which lets
                // the template's deletion complete.
                cleanUpResources(formTemplate);
                if (formTemplate.getMetadata().getFinalizers()
                    != null) {
                    formTemplate.getMetadata().getFinalizers()
                        .remove(FINALIZER_NAME);
                }
                client.update(formTemplate);
            });
    }

    private void cleanUpResources(FormTemplate formTemplate) {
        // Lists entries, keeps those whose spec.formTemplateName equals this template's name, and
        // deletes each one.
        client.list(Entry.class,
                entry -> formTemplate.getMetadata().getName().equals(
                    entry.getSpec().getFormTemplateName()),
                null)
            .forEach(client::delete);
    }

    private boolean isDeleted(FormTemplate formTemplate) {
        return formTemplate.getMetadata().getDeletionTimestamp() != null;
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
            .extension(new FormTemplate())
            .build();
    }
}
