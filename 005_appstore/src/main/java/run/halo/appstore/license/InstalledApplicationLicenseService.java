/*
 * Works out the license for installed Store-bound apps and, where possible, sets one up.
 * ensure(InstalledApp) is the core. It skips apps that need no license, loads the existing
 * activations for the app's store name and classifies them. If none is usable, it picks a source,
 * a pro activation first and then a store license chosen by StoreLicenseSelectionPolicy, and hands
 * it to ActivationMutator. The kind/name and batch entry points resolve apps through
 * InstalledAppResolver and then call the core. Most failures become CHECK_FAILED results instead
 * of errors, so callers get an outcome and reason for each app.
 */
package run.halo.appstore.license;

import java.time.Clock;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.appstore.update.InstalledApp;
import run.halo.appstore.update.InstalledAppKind;
import run.halo.appstore.update.InstalledAppResolver;

@Service
public class InstalledApplicationLicenseService {

    /**
     * Caps how many apps are resolved, and how many store-app groups are ensured, at the same time
     * in a batch.
     */
    private static final int BATCH_CONCURRENCY = 2;

    private final InstalledAppResolver installedAppResolver;
    private final ActivationLookupService activationLookupService;
    private final ProEntitlementService proEntitlementService;
    private final StoreLicenseService storeLicenseService;
    private final ActivationMutator activationMutator;
    private final Clock clock;

    /**
     * Spring uses this constructor; it reads time from the system default clock.
     */
    @Autowired
    public InstalledApplicationLicenseService(
            InstalledAppResolver installedAppResolver,
            ActivationLookupService activationLookupService,
            ProEntitlementService proEntitlementService,
            StoreLicenseService storeLicenseService,
            ActivationMutator activationMutator) {
        this(installedAppResolver, activationLookupService, proEntitlementService, storeLicenseService,
                activationMutator, Clock.systemDefaultZone());
    }

    /**
     * Accepts any Clock, which is passed to StoreLicenseSelectionPolicy when store licenses are
     * picked.
     */
    InstalledApplicationLicenseService(
            InstalledAppResolver installedAppResolver,
            ActivationLookupService activationLookupService,
            ProEntitlementService proEntitlementService,
            StoreLicenseService storeLicenseService,
            ActivationMutator activationMutator,
            Clock clock) {
        this.installedAppResolver = installedAppResolver;
        this.activationLookupService = activationLookupService;
        this.proEntitlementService = proEntitlementService;
        this.storeLicenseService = storeLicenseService;
        this.activationMutator = activationMutator;
        this.clock = clock;
    }

    /**
     * If the resolver finds no such app the result is empty; the reported kind and name are the
     * ones asked for, not those on the resolved app.
     */
    public Mono<LicenseEnsureItemResult> ensure(InstalledAppKind kind, String name) {
        return installedAppResolver.get(kind, name)
                .flatMap(this::ensure)
                .map(result -> new LicenseEnsureItemResult(
                        kind,
                        name,
                        result.app().storeAppName(),
                        result.license()));
    }

    public Mono<LicenseEnsureBatchResult> ensureBatch(LicenseEnsureBatchRequest request) {
        Flux<InstalledApp> apps;
        // With no items, every bound app that needs a license is checked; with items, each is
        // resolved in request order and any the resolver cannot find contributes nothing.
        if (request == null || request.items() == null || request.items().isEmpty()) {
            apps = installedAppResolver.listBoundApps().filter(InstalledApp::licenseRequired);
        } else {
            apps = Flux.fromIterable(request.items())
                    .flatMapSequential(identity -> installedAppResolver.get(identity.kind(), identity.name()),
                            BATCH_CONCURRENCY);
        }
        return apps.collectList()
                .flatMap(installedApps -> {
                    // Apps are grouped by store app name in first-seen order so each store app is
                    // ensured once. For example, a plugin and a theme bound to "x" plus one app
                    // bound to "y" give two ensure calls and three result items, and the two "x"
                    // items share one license result.
                    var groups = new LinkedHashMap<String, List<InstalledApp>>();
                    installedApps.forEach(app -> groups.compute(app.storeAppName(), (name, existing) -> {
                        var result = existing == null ? new ArrayList<InstalledApp>() : new ArrayList<>(existing);
                        result.add(app);
                        return result;
                    }));
                    // flatMap runs up to two groups at once and emits each as it finishes, so
                    // result order need not follow group order; the first app of a group stands in
                    // for the whole group.
                    return Flux.fromIterable(groups.values())
                            .flatMap(group -> ensure(group.getFirst()).map(result -> Map.entry(group, result.license())),
                                    BATCH_CONCURRENCY)
                            .flatMapIterable(entry -> entry.getKey().stream()
                                    .map(app -> new LicenseEnsureItemResult(app.kind(), app.name(), app.storeAppName(),
                                            entry.getValue()))
                                    .toList())
                            .collectList()
                            .map(LicenseEnsureBatchResult::new);
                });
    }

    public Mono<EnsuredApplication> ensure(InstalledApp app) {
        // Unlike the other checks, this one signals an error instead of returning a result.
        if (!StringUtils.hasText(app.storeAppName())) {
            return Mono.error(new IllegalArgumentException("The installed app is not Store-bound."));
        }
        if (!app.licenseRequired()) {
            return Mono.just(new EnsuredApplication(app, result(
                    LicenseEnsureOutcome.NOT_REQUIRED,
                    LicenseEnsureReason.NOT_REQUIRED,
                    null,
                    null)));
        }
        // All activations are loaded grouped by app name and only this store app's list is kept;
        // any error while loading or in the later steps becomes CHECK_FAILED with
        // DISCOVERY_FAILED.
        return activationLookupService.listGroupedByAppName()
                .map(grouped -> grouped.getOrDefault(app.storeAppName(), List.of()))
                .flatMap(activations -> ensure(app, activations))
                .onErrorResume(ignored -> Mono.just(new EnsuredApplication(app, result(
                        LicenseEnsureOutcome.CHECK_FAILED,
                        LicenseEnsureReason.DISCOVERY_FAILED,
                        null,
                        null))));
    }

    /**
     * Checks run in this order: more than one activation is a conflict, a deleting activation
     * needs user action, and an active one is left alone. One with no status yet, or with an
     * unknown state and no failure reason, is treated as still activating.
     */
    private Mono<EnsuredApplication> ensure(InstalledApp app, List<Activation> activations) {
        if (activations.size() > 1) {
            return Mono.just(new EnsuredApplication(app, result(
                    LicenseEnsureOutcome.CONFLICT,
                    LicenseEnsureReason.DUPLICATE_ACTIVATIONS,
                    null,
                    null)));
        }
        var activation = activations.isEmpty() ? null : activations.getFirst();
        if (activation != null) {
            if (activation.getMetadata().getDeletionTimestamp() != null) {
                return Mono.just(new EnsuredApplication(app, result(
                        LicenseEnsureOutcome.ACTION_REQUIRED,
                        LicenseEnsureReason.ACTIVATION_DELETING,
                        activation.getMetadata().getName(),
                        activation.getSpec().getSource())));
            }
            var status = activation.getStatus();
            if (status != null && Activation.State.active.equals(status.getState())) {
                return Mono.just(new EnsuredApplication(app, result(
                        LicenseEnsureOutcome.ALREADY_ACTIVE,
                        LicenseEnsureReason.ACTIVE_ACTIVATION,
                        activation.getMetadata().getName(),
                        activation.getSpec().getSource())));
            }
            // && binds tighter than ||, so this reads as "status null, or unknown with no failure
            // reason"; an unknown state with a failure reason, or any other non-active state,
            // falls through to picking a new source.
            if (status == null || Activation.State.unknown.equals(status.getState())
                    && !StringUtils.hasText(status.getFailureReason())) {
                return Mono.just(new EnsuredApplication(app, result(
                        LicenseEnsureOutcome.ACTIVATING,
                        LicenseEnsureReason.ACTIVATION_IN_PROGRESS,
                        activation.getMetadata().getName(),
                        activation.getSpec().getSource())));
            }
        }
        // When no source is found, the result asks for user action and still names the existing
        // activation, if any.
        return selectSource(app.storeAppName())
                .flatMap(source -> applySource(app, activation, source))
                .switchIfEmpty(Mono.just(new EnsuredApplication(app, result(
                        LicenseEnsureOutcome.ACTION_REQUIRED,
                        LicenseEnsureReason.NO_ELIGIBLE_LICENSE,
                        activation == null ? null : activation.getMetadata().getName(),
                        activation == null ? null : activation.getSpec().getSource()))))
                .onErrorResume(ignored -> Mono.just(new EnsuredApplication(app, result(
                        LicenseEnsureOutcome.CHECK_FAILED,
                        LicenseEnsureReason.DISCOVERY_FAILED,
                        activation == null ? null : activation.getMetadata().getName(),
                        activation == null ? null : activation.getSpec().getSource()))));
    }

    /**
     * A pro activation that covers the app is preferred; store licenses are fetched only when
     * there is none, and the first one the selection policy yields is used.
     */
    private Mono<SelectedSource> selectSource(String storeAppName) {
        return proEntitlementService.findEligibleActivationName(storeAppName)
                .flatMap(proActivation -> {
                    if (proActivation.isPresent()) {
                        return Mono.just(new SelectedSource(new ActivationMutator.ProActivation(proActivation.get()),
                                Activation.Source.pro_activation));
                    }
                    return storeLicenseService.listLicenses(storeAppName)
                            .flatMapIterable(licenses -> StoreLicenseSelectionPolicy.select(licenses, clock).stream()
                                    .toList())
                            .map(license -> new SelectedSource(new ActivationMutator.Account(license.name()),
                                    Activation.Source.account))
                            .next();
                });
    }

    private Mono<EnsuredApplication> applySource(
            InstalledApp app,
            Activation existing,
            SelectedSource source) {
        // A mutation error is reported against the activation seen before the attempt, not against
        // the chosen source.
        return activationMutator.apply(new ActivationMutator.Command(app.storeAppName(), source.intent()))
                .map(outcome -> new EnsuredApplication(app, mutationResult(outcome, source)))
                .onErrorResume(ignored -> Mono.just(new EnsuredApplication(app, result(
                        LicenseEnsureOutcome.CHECK_FAILED,
                        LicenseEnsureReason.DISCOVERY_FAILED,
                        existing == null ? null : existing.getMetadata().getName(),
                        existing == null ? null : existing.getSpec().getSource()))));
    }

    /**
     * Maps the mutator's outcome to an ensure result. For CREATED and UPDATED the chosen source is
     * reported; for the others, the source stored on the returned activation. The switch has no
     * default, so a new outcome constant must be handled here before the code compiles.
     */
    private LicenseEnsureResult mutationResult(ActivationMutator.Result outcome, SelectedSource source) {
        var activation = outcome.activation();
        var name = activation == null ? null : activation.getMetadata().getName();
        return switch (outcome.outcome()) {
            case CREATED, UPDATED -> result(LicenseEnsureOutcome.ACTIVATING, source.reason(), name, source.source());
            case UNCHANGED -> unchangedResult(activation, source);
            // Any conflict reason other than duplicate activations is reported as a concurrent
            // mutation.
            case CONFLICT -> result(LicenseEnsureOutcome.CONFLICT,
                    outcome.reason() == ActivationMutator.Reason.DUPLICATE_ACTIVATIONS
                            ? LicenseEnsureReason.DUPLICATE_ACTIVATIONS
                            : LicenseEnsureReason.CONCURRENT_MUTATION,
                    name,
                    activation == null ? null : activation.getSpec().getSource());
            case DELETING -> result(LicenseEnsureOutcome.ACTION_REQUIRED,
                    LicenseEnsureReason.ACTIVATION_DELETING,
                    name,
                    activation == null ? null : activation.getSpec().getSource());
            case CLEANUP_FAILED -> result(LicenseEnsureOutcome.CHECK_FAILED,
                    LicenseEnsureReason.SOURCE_CLEANUP_FAILED,
                    name,
                    activation == null ? null : activation.getSpec().getSource());
        };
    }

    /**
     * No change was made, so the result counts as active only if the activation's status says so;
     * otherwise it is reported as still activating, with the chosen source.
     */
    private LicenseEnsureResult unchangedResult(Activation activation, SelectedSource source) {
        if (activation != null && activation.getStatus() != null
                && Activation.State.active.equals(activation.getStatus().getState())) {
            return result(LicenseEnsureOutcome.ALREADY_ACTIVE,
                    LicenseEnsureReason.ACTIVE_ACTIVATION,
                    activation.getMetadata().getName(),
                    activation.getSpec().getSource());
        }
        return result(LicenseEnsureOutcome.ACTIVATING,
                LicenseEnsureReason.ACTIVATION_IN_PROGRESS,
                activation == null ? null : activation.getMetadata().getName(),
                source.source());
    }

    private LicenseEnsureResult result(
            LicenseEnsureOutcome outcome,
            LicenseEnsureReason reason,
            String activationName,
            Activation.Source source) {
        return new LicenseEnsureResult(outcome, reason, activationName, source);
    }

    /**
     * Keeps the app beside its result so callers can read the store app name and other per-app
     * fields.
     */
    public record EnsuredApplication(InstalledApp app, LicenseEnsureResult license) {
    }

    /**
     * The mutator intent to apply, together with the Activation source it stands for.
     */
    private record SelectedSource(ActivationMutator.SourceIntent intent, Activation.Source source) {

        /**
         * Reason reported when an activation is created or updated from this source.
         */
        LicenseEnsureReason reason() {
            return source == Activation.Source.pro_activation
                    ? LicenseEnsureReason.PRO_ACTIVATION_SELECTED
                    : LicenseEnsureReason.STORE_LICENSE_SELECTED;
        }
    }
}
