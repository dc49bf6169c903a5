/*
 * Applies a requested license source for one application to its Activation extension by creating
 * it, rewriting its spec, leaving it as it is, or reporting a conflict. apply looks up all
 * activations grouped by app name and takes the list for the command's app. It then picks a case
 * from how many activations there are, whether the one found is being deleted, and whether its
 * spec already matches the source. When a create or update write fails, the stored object is
 * fetched, and the call still succeeds if that object already holds the same intent. Before the
 * source changes, the license usage tied to the old activation code is deleted, unless the old
 * source is pro_activation or no code is recorded.
 */
package run.halo.appstore.license;

import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

@Component
public class ActivationMutator {

    private final ActivationLookupService lookupService;

    private final ReactiveExtensionClient client;

    private final LicenseService licenseService;

    public ActivationMutator(ActivationLookupService lookupService,
        ReactiveExtensionClient client, LicenseService licenseService) {
        this.lookupService = lookupService;
        this.client = client;
        this.licenseService = licenseService;
    }

    /**
     * An app missing from the grouped map is treated as having no activations, so the request
     * leads to creation.
     */
    public Mono<Result> apply(Command command) {
        return lookupService.listGroupedByAppName()
            .map(grouped -> grouped.getOrDefault(command.appName(), List.of()))
            .flatMap(activations -> apply(command, activations));
    }

    private Mono<Result> apply(Command command, List<Activation> activations) {
        // Several activations for one app are not resolved here: the caller gets CONFLICT with no
        // activation attached.
        if (activations.size() > 1) {
            return Mono.just(new Result(Outcome.CONFLICT, Reason.DUPLICATE_ACTIVATIONS,
                Cleanup.NOT_REQUIRED, null));
        }
        if (activations.isEmpty()) {
            return create(command);
        }

        var existing = activations.getFirst();
        // An activation already marked for deletion is not written to and is returned as DELETING.
        if (existing.getMetadata().getDeletionTimestamp() != null) {
            return Mono.just(new Result(Outcome.DELETING, Reason.ACTIVATION_DELETING,
                Cleanup.NOT_REQUIRED, existing));
        }
        if (matches(existing.getSpec(), command.source())) {
            // When the source is unchanged but the state is terminal, the status is replaced with
            // a fresh one and written back, so re-submitting the same intent clears the old
            // result. A matching activation in any other state is returned as UNCHANGED.
            if (isTerminal(existing.getStatus())) {
                existing.setStatus(new Activation.Status());
                return updateConverging(command, existing, Cleanup.NOT_REQUIRED);
            }
            return Mono.just(new Result(Outcome.UNCHANGED, Reason.NONE, Cleanup.NOT_REQUIRED,
                existing));
        }
        return update(command, existing);
    }

    /**
     * The name comes from ActivationNames.forApp, so two creates for the same app aim at the same
     * name. On any create error, the object stored under that name decides the result: the same
     * app with a matching source gives UNCHANGED, anything else gives CONFLICT, and if nothing is
     * stored the original error is emitted again.
     */
    private Mono<Result> create(Command command) {
        var activation = new Activation();
        var metadata = new Metadata();
        metadata.setName(ActivationNames.forApp(command.appName()));
        activation.setMetadata(metadata);
        activation.getSpec().setAppName(command.appName());
        applySource(activation.getSpec(), command.source());
        return client.create(activation)
            .map(created -> new Result(Outcome.CREATED, Reason.NONE, Cleanup.NOT_REQUIRED, created))
            .onErrorResume(error -> client.fetch(Activation.class,
                    activation.getMetadata().getName())
                .flatMap(winner -> {
                    if (Objects.equals(command.appName(), winner.getSpec().getAppName())
                        && matches(winner.getSpec(), command.source())) {
                        return Mono.just(new Result(Outcome.UNCHANGED, Reason.NONE,
                            Cleanup.NOT_REQUIRED, winner));
                    }
                    return Mono.just(new Result(Outcome.CONFLICT, Reason.CONCURRENT_INTENT,
                        Cleanup.NOT_REQUIRED, winner));
                })
                .switchIfEmpty(Mono.error(error)));
    }

    /**
     * Cleanup runs first, and any error from it becomes Cleanup.FAILED, which stops the update and
     * keeps the existing spec. The new source is written, and the status cleared so no old
     * activation code is kept, only after cleanup deleted the usage, found none, or was not
     * needed.
     */
    private Mono<Result> update(Command command, Activation existing) {
        return cleanup(existing)
            .onErrorReturn(Cleanup.FAILED)
            .flatMap(cleanup -> {
                if (cleanup == Cleanup.FAILED) {
                    return Mono.just(new Result(Outcome.CLEANUP_FAILED,
                        Reason.USAGE_CLEANUP_FAILED, cleanup, existing));
                }
                applySource(existing.getSpec(), command.source());
                existing.setStatus(new Activation.Status());
                return updateConverging(command, existing, cleanup);
            });
    }

    /**
     * If the write fails, the stored copy is read again: if it already carries this app and
     * source, the call still reports UPDATED with that copy, otherwise CONFLICT. An empty fetch
     * raises the write error again. The given cleanup value is carried into every result.
     */
    private Mono<Result> updateConverging(Command command, Activation activation, Cleanup cleanup) {
        return client.update(activation)
            .map(updated -> new Result(Outcome.UPDATED, Reason.NONE, cleanup, updated))
            .onErrorResume(error -> client.fetch(Activation.class,
                    activation.getMetadata().getName())
                .flatMap(current -> {
                    if (Objects.equals(command.appName(), current.getSpec().getAppName())
                        && matches(current.getSpec(), command.source())) {
                        return Mono.just(new Result(Outcome.UPDATED, Reason.NONE, cleanup,
                            current));
                    }
                    return Mono.just(new Result(Outcome.CONFLICT, Reason.CONCURRENT_INTENT,
                        cleanup, current));
                })
                .switchIfEmpty(Mono.error(error)));
    }

    /**
     * The usage service result DELETED maps to DELETED and any other result maps to NOT_FOUND.
     * Errors from the service propagate to update, which turns them into FAILED.
     */
    private Mono<Cleanup> cleanup(Activation existing) {
        var source = existing.getSpec().getSource();
        var activationCode = existing.getStatus() == null
            ? null
            : existing.getStatus().getActivationCode();
        if (Activation.Source.pro_activation.equals(source)
            || !StringUtils.hasText(activationCode)) {
            return Mono.just(Cleanup.NOT_REQUIRED);
        }
        return licenseService.deleteCurrentLicenseUsage(activationCode)
            .map(result -> result == LicenseUsageDeletionResult.DELETED
                ? Cleanup.DELETED
                : Cleanup.NOT_FOUND);
    }

    /**
     * Terminal means expired, or unknown with a failure reason set; a null status, or unknown
     * without a reason, is not terminal.
     */
    private boolean isTerminal(Activation.Status status) {
        if (status == null) {
            return false;
        }
        return Activation.State.expired.equals(status.getState())
            || (Activation.State.unknown.equals(status.getState())
            && StringUtils.hasText(status.getFailureReason()));
    }

    /**
     * A spec matches only if its source equals the intent's, its field for that kind equals the
     * intent's value, and the other two fields are blank. For example, an account intent for
     * license L does not match a spec with licenseName L that still carries a rawCode.
     */
    private boolean matches(Activation.Spec spec, SourceIntent source) {
        if (spec.getSource() != source.source()) {
            return false;
        }
        return switch (source) {
            case Account account ->
                Objects.equals(spec.getLicenseName(), account.licenseName())
                    && !StringUtils.hasText(spec.getRawCode())
                    && !StringUtils.hasText(spec.getProActivationName());
            case Raw raw -> Objects.equals(spec.getRawCode(), raw.rawCode())
                && !StringUtils.hasText(spec.getLicenseName())
                && !StringUtils.hasText(spec.getProActivationName());
            case ProActivation proActivation ->
                Objects.equals(spec.getProActivationName(), proActivation.proActivationName())
                    && !StringUtils.hasText(spec.getRawCode())
                    && !StringUtils.hasText(spec.getLicenseName());
        };
    }

    /**
     * All three source fields are cleared before the one for this kind is set, so a spec switched
     * from raw to account loses its raw code, and matches then accepts it.
     */
    private void applySource(Activation.Spec spec, SourceIntent source) {
        spec.setSource(source.source());
        spec.setRawCode(null);
        spec.setLicenseName(null);
        spec.setProActivationName(null);
        switch (source) {
            case Account account -> spec.setLicenseName(account.licenseName());
            case Raw raw -> spec.setRawCode(raw.rawCode());
            case ProActivation proActivation ->
                spec.setProActivationName(proActivation.proActivationName());
        }
    }

    public record Command(String appName, SourceIntent source) {
        public Command {
            if (!StringUtils.hasText(appName)) {
                throw new IllegalArgumentException("Application name is required.");
            }
            // The name is trimmed only after the blank check, so " app " and "app" address the
            // same activation.
            appName = appName.trim();
            Objects.requireNonNull(source, "Source intent is required.");
        }
    }

    public sealed interface SourceIntent
        permits Account, Raw, ProActivation {
        Activation.Source source();
    }

    public record Account(String licenseName) implements SourceIntent {
        public Account {
            requireText(licenseName, "Store license name is required.");
            licenseName = licenseName.trim();
        }

        @Override
        public Activation.Source source() {
            return Activation.Source.account;
        }
    }

    public record Raw(String rawCode) implements SourceIntent {
        public Raw {
            // Unlike the other intents, the raw code is not trimmed, so matches compares it
            // exactly as given.
            requireText(rawCode, "Raw license code is required.");
        }

        @Override
        public Activation.Source source() {
            return Activation.Source.raw;
        }
    }

    public record ProActivation(String proActivationName) implements SourceIntent {
        public ProActivation {
            requireText(proActivationName, "Pro Activation name is required.");
            proActivationName = proActivationName.trim();
        }

        @Override
        public Activation.Source source() {
            return Activation.Source.pro_activation;
        }
    }

    /**
     * activation is null only for the DUPLICATE_ACTIVATIONS conflict; in every other result it is
     * the created, updated, fetched or existing object.
     */
    public record Result(Outcome outcome, Reason reason, Cleanup cleanup,
                         Activation activation) {
    }

    public enum Outcome {
        CREATED,
        UPDATED,
        UNCHANGED,
        CONFLICT,
        DELETING,
        CLEANUP_FAILED
    }

    public enum Reason {
        NONE,
        DUPLICATE_ACTIVATIONS,
        CONCURRENT_INTENT,
        ACTIVATION_DELETING,
        USAGE_CLEANUP_FAILED
    }

    /**
     * FAILED is produced only in update, when deleting the old license usage raises an error.
     */
    public enum Cleanup {
        NOT_REQUIRED,
        DELETED,
        NOT_FOUND,
        FAILED
    }

    private static void requireText(String value, String message) {
        if (!StringUtils.hasText(value)) {
            throw new IllegalArgumentException(message);
        }
    }
}
