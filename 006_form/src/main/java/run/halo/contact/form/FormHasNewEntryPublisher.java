/*
 * Turns new form entries into notification reasons. onNewEntry receives FormHasNewEntryEvent on an
 * async thread and skips entries that already carry the notified annotation. Otherwise it emits a
 * new-entry-on-form reason when the entry's template has notifications enabled with recipients,
 * and then stamps the annotation on the stored entry so the entry is not reported twice. The
 * reason's attributes are the EntryOnFormReasonData record converted to a map, with the author
 * taken from the entry owner and the subject from the form template.
 */
package run.halo.contact.form;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import run.halo.app.core.extension.notification.Reason;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotificationReasonEmitter;
import run.halo.app.notification.UserIdentity;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

@Component
@RequiredArgsConstructor
public class FormHasNewEntryPublisher {
    /**
     * The zone is attached so that the date and hour fields can be rendered from the creation
     * timestamp, using the server's default zone.
     */
    private static final DateTimeFormatter DEFAULT_DATE_FORMATTER =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    public static final String NEW_ENTRY_ON_FORM = "new-entry-on-form";

    /**
     * The presence of this annotation key, whatever its value, marks an entry as already notified.
     */
    public static final String NOTIFIED_ANNO =
        "contact.form.halo.run/mark-as-notified";

    private final NotificationReasonEmitter notificationReasonEmitter;

    private final ExternalLinkProcessor externalLinkProcessor;

    private final ExtensionClient client;

    @Async
    @EventListener(FormHasNewEntryEvent.class)
    public void onNewEntry(FormHasNewEntryEvent event) {
        var entry = event.getEntry();
        publishNotificationReasonOnNewEntry(entry);
    }

    /**
     * Publishing comes before marking, so if publishReasonBy throws the entry stays unmarked and a
     * later call tries again. An entry whose template suppresses notifications is still marked.
     */
    void publishNotificationReasonOnNewEntry(Entry entry) {
        if (MetadataUtil.nullSafeAnnotations(entry).containsKey(NOTIFIED_ANNO)) {
            return;
        }
        publishReasonBy(entry);
        markAsNotified(entry.getMetadata().getName());
    }

    /**
     * Re-fetches the entry by name and updates that copy rather than the event's copy, so the
     * annotation lands on the current stored version. Nothing happens if the entry no longer
     * exists.
     */
    private void markAsNotified(String entryName) {
        client.fetch(Entry.class, entryName)
            .ifPresent(latestEntry -> {
                MetadataUtil.nullSafeAnnotations(latestEntry).put(NOTIFIED_ANNO, "true");
                client.update(latestEntry);
            });
    }

    public void publishReasonBy(Entry entry) {
        var templateName = entry.getSpec().getFormTemplateName();
        // orElseThrow raises NoSuchElementException when the named template does not exist, which
        // stops the method before any reason is emitted.
        var formTemplate =
            client.fetch(FormTemplate.class, templateName).orElseThrow();

        if (doNotEmitReason(formTemplate)) {
            return;
        }

        var entriesUrl =
            externalLinkProcessor.processLink("/console/entries/detail?name="
                + entry.getMetadata().getName());

        var reasonSubject =
            Reason.Subject.builder()
                .apiVersion(formTemplate.getApiVersion())
                .kind(formTemplate.getKind())
                .title("条目：" + formTemplate.getMetadata().getName())
                .name(templateName)
                .url(entriesUrl)
                .build();

        // block() waits until the emission finishes, which keeps the work on the async listener
        // thread and lets markAsNotified run only afterwards.
        notificationReasonEmitter
            .emit(NEW_ENTRY_ON_FORM,
                builder -> {
                    // The submitter falls back to fixed text when the entry has no owner.
                    var attributes =
                        EntryOnFormReasonData.builder()
                            .submitter(Objects.toString(entry.getSpec().getOwnerName(),
                                "有人"))
                            .templateDisplayName(
                                entry.getSpec().getFormTemplateDisplayName()
                            )
                            .entryUrl(entriesUrl)
                            .startTimestamp(
                                DEFAULT_DATE_FORMATTER.format(
                                    entry.getMetadata().getCreationTimestamp())
                            )
                            .entries(entry.getSpec().getEntries())
                            .build();

                    builder.attributes(toAttributeMap(attributes))
                        .author(identityFrom(entry.getSpec().getOwnerName()))
                        .subject(reasonSubject)
                        .build();
                })
            .block();
    }

    /**
     * hasText is false for null, empty and whitespace-only names, so for example " " maps to the
     * anonymousUser identity.
     */
    static UserIdentity identityFrom(String ownerName) {
        if (StringUtils.hasText(ownerName)) {
            return UserIdentity.of(ownerName);
        }
        return UserIdentity.of("anonymousUser");
    }

    /**
     * Jackson turns the record into a map keyed by its component names, such as submitter and
     * entryUrl. Null data fails the assertion before any conversion happens.
     */
    static <T> Map<String, Object> toAttributeMap(T data) {
        Assert.notNull(data, "Reason attributes must not be null");
        return JsonUtils.mapper()
            .convertValue(data, new TypeReference<>() {
            });
    }

    /**
     * Returns true, which suppresses the reason, when the template has no notification settings,
     * has them disabled, or lists no recipients (null or empty).
     */
    private boolean doNotEmitReason(FormTemplate formTemplate) {
        if (null == formTemplate.getSpec().getNotification()) {
            return true;
        }

        if (!formTemplate.getSpec().getNotification().getEnabled()) {
            return true;
        }

        return CollectionUtils.isEmpty(
            formTemplate.getSpec().getNotification().getRecipients());
    }

    @Builder
    record EntryOnFormReasonData(
        String submitter,
        String startTimestamp,
        String entryUrl,
        List<Entry.FormEntryValue> entries,
        String templateDisplayName
    ) {
    }

}
