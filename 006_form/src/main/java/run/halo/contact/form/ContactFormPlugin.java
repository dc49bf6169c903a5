/*
 * Registers the FormTemplate and Entry extension types on start, each with single-value string
 * indexes computed from its spec, so that lists of templates and entries can be filtered and
 * searched by those fields. Stop reverses this. It unregisters both schemes, removes from the
 * shared RateLimiterRegistry every limiter whose name was recorded in RateLimiterKeyRegistry, and
 * then empties that record. Start throws before registering anything unless
 * CheckLicense.hasLicensed() returns true. Each index function wraps its getter chain in Optional,
 * so a missing spec or nested object yields a null index value instead of a NullPointerException.
 */
package run.halo.contact.form;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;

import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexSpecs;
import run.halo.app.plugin.BasePlugin;
import run.halo.app.plugin.PluginContext;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

@Component
public class ContactFormPlugin extends BasePlugin {

    /**
     * Adds the two schemes in start and removes them in stop, so both calls must name the same
     * types.
     */
    private final SchemeManager schemeManager;

    /**
     * Holds rate limiters created elsewhere; stop deletes from it only the names listed in
     * rateLimiterKeyRegistry.
     */
    private final RateLimiterRegistry rateLimiterRegistry;

    private final RateLimiterKeyRegistry rateLimiterKeyRegistry;

    public ContactFormPlugin(PluginContext pluginContext, SchemeManager schemeManager,
        RateLimiterRegistry rateLimiterRegistry, RateLimiterKeyRegistry rateLimiterKeyRegistry) {
        super(pluginContext);
        this.schemeManager = schemeManager;
        this.rateLimiterRegistry = rateLimiterRegistry;
        this.rateLimiterKeyRegistry = rateLimiterKeyRegistry;
    }

    @Override
    public void start() {
        // The check runs first, so an unlicensed install registers no schemes and leaves nothing
        // for stop to undo.
        if (!CheckLicense.hasLicensed()) {
            throw new RuntimeException("Refuse to start plugin due to invalid license.");
        }

        // Template indexes cover the display name and description as well as the owner, and each
        // is null when the template has no spec.
        schemeManager.register(FormTemplate.class, indexSpecs -> {
            indexSpecs.add(
                IndexSpecs.single("spec.displayName", String.class)
                    .indexFunc(template -> Optional.ofNullable(template.getSpec())
                        .map(FormTemplate.FormTemplateSpec::getDisplayName)
                        .orElse(null)));
            indexSpecs.add(
                IndexSpecs.single("spec.description", String.class)
                    .indexFunc(template -> Optional.ofNullable(template.getSpec())
                        .map(FormTemplate.FormTemplateSpec::getDescription)
                        .orElse(null)));
            // The template listing filters on the owner.
            indexSpecs.add(
                IndexSpecs.single("spec.ownerName", String.class)
                    .indexFunc(template -> Optional.ofNullable(template.getSpec())
                        .map(FormTemplate.FormTemplateSpec::getOwnerName)
                        .orElse(null)));
        });
        schemeManager.register(Entry.class, indexSpecs -> {
            indexSpecs.add(
                IndexSpecs.single("spec.formTemplateName", String.class)
                    .indexFunc(entry -> Optional.ofNullable(entry.getSpec())
                        .map(Entry.EntrySpec::getFormTemplateName)
                        .orElse(null)));
            // Joins the values of all submitted fields with newlines into one indexed string, so a
            // text search can match any field. For example, the values "Alice" and "hi" become
            // "Alice\nhi". An empty entries list gives an empty string, while a missing spec or
            // list gives null.
            indexSpecs.add(
                IndexSpecs.single("spec.entries.values", String.class)
                    .indexFunc(entry -> Optional.ofNullable(entry.getSpec())
                        .map(Entry.EntrySpec::getEntries)
                        .map(entries -> entries.stream()
                            .map(Entry.FormEntryValue::getValue)
                            .collect(Collectors.joining("\n"))
                        )
                        .orElse(null)));
            // The three tracking indexes read the campaign parameters from trackingInfo, and each
            // is null when either spec or trackingInfo is absent.
            indexSpecs.add(
                IndexSpecs.single("spec.trackingInfo.utmSource", String.class)
                    .indexFunc(entry -> Optional.ofNullable(entry.getSpec())
                        .map(Entry.EntrySpec::getTrackingInfo)
                        .map(Entry.TrackingInfo::getUtmSource)
                        .orElse(null))
            );
            indexSpecs.add(
                IndexSpecs.single("spec.trackingInfo.utmMedium", String.class)
                    .indexFunc(entry -> Optional.ofNullable(entry.getSpec())
                        .map(Entry.EntrySpec::getTrackingInfo)
                        .map(Entry.TrackingInfo::getUtmMedium)
                        .orElse(null))
            );
            indexSpecs.add(
                IndexSpecs.single("spec.trackingInfo.utmCampaign", String.class)
                    .indexFunc(entry -> Optional.ofNullable(entry.getSpec())
                        .map(Entry.EntrySpec::getTrackingInfo)
                        .map(Entry.TrackingInfo::getUtmCampaign)
                        .orElse(null))
            );
            // Device type, operating system and browser are indexed the same way from
            // userAccessInfo, with null when it is missing.
            indexSpecs.add(
                IndexSpecs.single("spec.userAccessInfo.deviceType", String.class)
                    .indexFunc(entry -> Optional.ofNullable(entry.getSpec())
                        .map(Entry.EntrySpec::getUserAccessInfo)
                        .map(Entry.UserAccessInfo::getDeviceType)
                        .orElse(null))
            );
            indexSpecs.add(
                IndexSpecs.single("spec.userAccessInfo.os", String.class)
                    .indexFunc(entry -> Optional.ofNullable(entry.getSpec())
                        .map(Entry.EntrySpec::getUserAccessInfo)
                        .map(Entry.UserAccessInfo::getOs)
                        .orElse(null))
            );
            indexSpecs.add(
                IndexSpecs.single("spec.userAccessInfo.browser", String.class)
                    .indexFunc(entry -> Optional.ofNullable(entry.getSpec())
                        .map(Entry.EntrySpec::getUserAccessInfo)
                        .map(Entry.UserAccessInfo::getBrowser)
                        .orElse(null))
            );
        });
    }

    @Override
    public void stop() {
        // Each scheme is rebuilt from the same class that was registered in start, so the
        // unregister call matches it.
        schemeManager.unregister(Scheme.buildFromType(FormTemplate.class));
        schemeManager.unregister(Scheme.buildFromType(Entry.class));

        // Limiters are removed from the library registry first and the names are cleared only
        // afterwards. Clearing first would leave the limiters in place with no record of their
        // names.
        rateLimiterKeyRegistry.getAllKeys()
            .forEach(rateLimiterRegistry::remove);
        rateLimiterKeyRegistry.clear();
    }
}
