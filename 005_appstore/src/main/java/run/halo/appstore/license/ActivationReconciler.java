/*
 * Reconciles Activation extensions. Each pass turns the spec's source into an activation code,
 * then decodes and validates that code to set the state to active, expired or unknown, and
 * disables or reloads the app's plugins to follow that state. Each pass adds a cleanup finalizer;
 * when the activation is deleted, that finalizer drives license unbinding and plugin disabling
 * before it is removed. The status is written back in a finally block, so a failure recorded in
 * the status is saved even when the pass throws. License service calls are blocked on with
 * timeouts, and report failures judged transient are retried with a growing delay, up to a stored
 * retry limit.
 */
package run.halo.appstore.license;

import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Plugin;
import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;

import tools.jackson.databind.json.JsonMapper;

@Slf4j
public class ActivationReconciler implements Reconciler<Reconciler.Request> {

    /**
     * Cap on the stored retry count: once the count is at or above it, reporting stops with
     * MaxRetryCountExceeded and state unknown.
     */
    private static final int MAX_RETRIES = 13;

    private static final Duration INIT_RETRY_DELAY = Duration.ofSeconds(5);

    private static final String CLEANER_FINALIZER_NAME = "activation-cleaner";

    /**
     * Setting this annotation to a plugin's load location is how reloadFailedPlugins requests a
     * reload.
     */
    private static final String RELOAD_ANNOTATION = "plugin.halo.run/reload";

    private static final Duration RELOAD_OBSERVATION_INTERVAL = Duration.ofMillis(200);

    /**
     * 150 checks at 200 ms limit the wait for each reloaded plugin to about 30 seconds.
     */
    private static final int RELOAD_OBSERVATION_ATTEMPTS = 150;

    private final ExtensionClient client;

    protected final LicenseService licenseService;

    protected static final JsonMapper JSON_MAPPER = JsonMapper.shared();

    protected Clock clock;

    public ActivationReconciler(ExtensionClient client, LicenseService licenseService) {
        this.client = client;
        this.licenseService = licenseService;
        this.clock = Clock.systemDefaultZone();
    }

    /**
     * Every timestamp, expiry check and retry time in this class reads this clock, so replacing it
     * changes all of them.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    public Result reconcile(Request request) {
        return client.fetch(Activation.class, request.name())
            .map(activation -> {
                // A deleted activation is cleaned up only while it still carries this reconciler's
                // finalizer; once the finalizer is removed, later passes do nothing.
                if (ExtensionUtil.isDeleted(activation)) {
                    // clean up
                    // remove finalizer
                    var finalizers = activation.getMetadata().getFinalizers();
                    if (finalizers != null && finalizers.contains(CLEANER_FINALIZER_NAME)) {
                        // If unbinding fails, deactivateLicense saves the failure and throws, so
                        // the finalizer stays and a later pass tries again.
                        deactivateLicense(activation);
                        disablePlugin(activation.getSpec().getAppName());
                        ExtensionUtil.removeFinalizers(activation.getMetadata(),
                            Set.of(CLEANER_FINALIZER_NAME));
                        client.update(activation);
                    }

                    return Result.doNotRetry();
                }

                // add finalizer first
                ExtensionUtil.addFinalizers(activation.getMetadata(),
                    Set.of(CLEANER_FINALIZER_NAME));

                // The finalizer added above is saved by the update in the finally block, together
                // with the new status.
                var spec = activation.getSpec();
                var status = activation.getStatus();

                // The state before this pass is kept so that a move into active can be detected
                // after resolution.
                var oldState = status.getState();
                var source = spec.getSource();

                var result = Result.doNotRetry();
                try {
                    if (source != null) {
                        switch (source) {
                            case raw -> {
                                var rawCode = spec.getRawCode();
                                if (StringUtils.isNotBlank(rawCode)) {
                                    // A blank raw code leaves any earlier activation code in place
                                    // for resolveState to check.
                                    status.setActivationCode(rawCode);
                                    status.setSynchronizesAt(clock.instant());
                                }
                            }
                            case account -> {
                                // A blank license name, an expired license or a missing license
                                // all produce an empty code, which is stored; resolveState then
                                // sets the state to unknown. Other errors from generateLicenseCode
                                // come out of blockOptional and are caught below as a system
                                // error.
                                Mono.justOrEmpty(spec.getLicenseName())
                                    .filter(StringUtils::isNotBlank)
                                    .flatMap(licenseService::generateLicenseCode)
                                    .onErrorResume(LicenseExpiredException.class, e -> {
                                        log.error("The license has been expired: {}",
                                            spec.getLicenseName());
                                        return Mono.empty();
                                    })
                                    .onErrorResume(LicenseNotFoundException.class, e -> {
                                        log.error("The license was not found: {}",
                                            spec.getLicenseName());
                                        return Mono.empty();
                                    })
                                    .defaultIfEmpty("")
                                    .doOnNext(activationCode -> {
                                        status.setActivationCode(activationCode);
                                        status.setSynchronizesAt(clock.instant());
                                    }).blockOptional(Duration.ofMinutes(1));
                            }
                            // The default handler marks the status unknown with ProOnlyError and
                            // returns null. resolveState is skipped below for this source, so this
                            // result stands.
                            case pro_activation -> result = handleProActivation(activation);
                            default -> { }
                        }
                    }
                    if (!Activation.Source.pro_activation.equals(spec.getSource())) {
                        result = resolveState(activation);
                    }
                    // Only a move into active from another state reloads failed plugins; passes
                    // that find the activation already active do not.
                    if (!Activation.State.active.equals(oldState)
                        && Activation.State.active.equals(status.getState())) {
                        reloadFailedPlugins(spec.getAppName());
                    }

                    // A null result means no follow-up was chosen yet: active activations are
                    // checked again after a day, and expired or unknown ones have their enabled
                    // plugins disabled. A non-null result, such as a retry delay, skips this step.
                    if (result == null && status.getState() != null) {
                        switch (status.getState()) {
                            case active -> result = new Result(true, Duration.ofDays(1));
                            case expired, unknown -> disablePlugin(spec.getAppName());
                            default -> {
                                // do nothing
                            }
                        }
                    }
                } catch (Throwable t) {
                    // report system error
                    status.setFailureReason("SystemError");
                    // Any error in the steps above is recorded as a system failure with state
                    // unknown and thrown again; the finally block still saves the status.
                    status.setFailureMessage(t.getMessage());
                    status.setState(Activation.State.unknown);
                    throw t;
                } finally {
                    client.update(activation);
                }

                return result;
            })
            .orElseGet(Result::doNotRetry);
    }

    protected Result handleProActivation(Activation activation) {
        var status = activation.getStatus();

        status.setState(Activation.State.unknown);
        status.setFailureReason("ProOnlyError");
        status.setFailureMessage("Please run Halo Pro to activate the license.");

        return null;
    }

    /**
     * Unbinding runs only for non-pro sources that are active, or whose earlier unbind failed, and
     * that still hold a code. On success the code and failure fields are cleared and the state
     * becomes unknown.
     */
    private void deactivateLicense(Activation activation) {
        if (Activation.Source.pro_activation.equals(activation.getSpec().getSource())) {
            return;
        }

        var status = activation.getStatus();

        var state = status.getState();
        var activationCode = status.getActivationCode();
        var failureReason = status.getFailureReason();
        var licenseUnbindErrorReason = "LicenseUnboundError";
        var deactivationRequired = Activation.State.active.equals(state)
            || licenseUnbindErrorReason.equals(failureReason);

        if (deactivationRequired && !StringUtils.isBlank(activationCode)) {
            try {
                licenseService.deleteCurrentLicenseUsage(activationCode)
                    .block(Duration.ofSeconds(10));
                status.setState(Activation.State.unknown);
                status.setActivationCode(null);
                resetFailure(status);
            } catch (Exception e) {
                // status.activationCode will be retained,
                // and then we will be able to retry to unbind license in the next reconcile.
                status.setState(Activation.State.unknown);
                status.setFailureReason(licenseUnbindErrorReason);
                status.setFailureMessage("Failed to unbind License - " + e.getMessage());
                // The failure is saved here because the exception skips the caller's finalizer
                // removal and update.
                client.update(activation);
                throw e;
            }
        }
    }

    /**
     * Matches plugins whose store app-id annotation equals the app name and turns off only the
     * enabled ones, writing each separately; plugins without annotations never match.
     */
    private void disablePlugin(String appName) {
        Predicate<Plugin> appNameEquals = plugin -> {
            var annotations = plugin.getMetadata().getAnnotations();
            if (annotations == null) {
                return false;
            }
            return Objects.equals(appName, annotations.get("store.halo.run/app-id"));
        };

        client.list(Plugin.class, appNameEquals, null)
            .forEach(plugin -> {
                if (Objects.equals(Boolean.TRUE, plugin.getSpec().getEnabled())) {
                    plugin.getSpec().setEnabled(false);
                    client.update(plugin);
                }
            });
    }

    private void reloadFailedPlugins(String appName) {
        Predicate<Plugin> appNameEquals = plugin -> {
            var annotations = plugin.getMetadata().getAnnotations();
            return annotations != null
                && Objects.equals(appName, annotations.get("store.halo.run/app-id"));
        };

        // Only enabled plugins in the FAILED phase are reloaded, each by setting the reload
        // annotation on a new copy of its annotations. A plugin with no load location, or whose
        // update throws, is logged and skipped.
        var reloadedPluginNames = client.list(Plugin.class, appNameEquals, null).stream()
            .filter(plugin -> Objects.equals(Boolean.TRUE, plugin.getSpec().getEnabled()))
            .filter(plugin -> plugin.getStatus() != null
                && Plugin.Phase.FAILED.equals(plugin.getStatus().getPhase()))
            .map(plugin -> {
                try {
                    var loadLocation = plugin.getStatus().getLoadLocation();
                    if (loadLocation == null) {
                        log.warn("Failed to reload Plugin {} after license activation"
                            + " because its load location is missing",
                            plugin.getMetadata().getName());
                        return null;
                    }
                    var annotations = new HashMap<>(MetadataUtil.nullSafeAnnotations(plugin));
                    annotations.put(RELOAD_ANNOTATION, loadLocation.toString());
                    plugin.getMetadata().setAnnotations(annotations);
                    client.update(plugin);
                    return plugin.getMetadata().getName();
                } catch (RuntimeException error) {
                    log.warn("Failed to reload Plugin {} after license activation",
                        plugin.getMetadata().getName(), error);
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .toList();
        // Observation starts only after all reload updates are written, and each plugin may block
        // the pass for up to about 30 seconds, one after another.
        reloadedPluginNames.forEach(this::observePluginReload);
    }

    /**
     * Polls until the plugin reaches STARTED, or reaches FAILED after first being seen in another
     * non-null phase; a FAILED phase seen before that is taken as the old failure, not the
     * reload's outcome. A missing plugin, a fetch error or an interrupt ends the wait early, and
     * an interrupt restores the thread's interrupt flag.
     */
    private void observePluginReload(String pluginName) {
        var reloadStarted = false;
        for (var attempt = 0; attempt < RELOAD_OBSERVATION_ATTEMPTS; attempt++) {
            try {
                Thread.sleep(RELOAD_OBSERVATION_INTERVAL.toMillis());
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                log.warn("Interrupted while observing Plugin {} reload", pluginName);
                return;
            }

            Optional<Plugin> plugin;
            try {
                plugin = client.fetch(Plugin.class, pluginName);
            } catch (RuntimeException error) {
                log.warn("Failed to observe Plugin {} reload", pluginName, error);
                return;
            }
            if (plugin.isEmpty()) {
                return;
            }
            var status = plugin.get().getStatus();
            var phase = status == null ? null : status.getPhase();
            if (Plugin.Phase.STARTED.equals(phase)
                || (reloadStarted && Plugin.Phase.FAILED.equals(phase))) {
                return;
            }
            if (phase != null && !Plugin.Phase.FAILED.equals(phase)) {
                reloadStarted = true;
            }
        }
        log.warn("Timed out while observing Plugin {} reload", pluginName);
    }

    /**
     * Returns null when the caller should choose the follow-up from the state, a delayed requeue
     * when reporting should be retried, and doNotRetry for a code that cannot be decoded.
     */
    protected Result resolveState(Activation activation) {
        var spec = activation.getSpec();
        var status = activation.getStatus();

        var activationCode = status.getActivationCode();
        if (StringUtils.isBlank(activationCode)) {
            status.setState(Activation.State.unknown);
            return null;
        }

        LicenseData licenseData;
        try {
            // Only the part before the first "-" is read, as Base64 text holding the license data
            // as JSON.
            var licenseDataBytes = Base64.getDecoder().decode(activationCode.split("-")[0]);
            licenseData = JSON_MAPPER.readValue(
                new String(licenseDataBytes, StandardCharsets.UTF_8), LicenseData.class);
        } catch (Exception e) {
            status.setFailureReason(FailureReason.DECODE_LICENSE_ERROR);
            status.setFailureMessage("Failed to decode license - " + e.getMessage());
            status.setState(Activation.State.unknown);
            return Result.doNotRetry();
        }

        // An empty validation result counts as invalid.
        var valid = licenseService.validateOfflineLicenseData(licenseData)
            .blockOptional(Duration.ofMinutes(1))
            .orElse(false);
        if (!valid) {
            status.setState(Activation.State.unknown);
            status.setFailureReason(FailureReason.INVALID_OFFLINE_LICENSE);
            status.setFailureMessage("The offline license code is invalid."
                + " Please check if the device ID and hostname match.");

            return null;
        }

        var appName = spec.getAppName();
        // Only the first entry whose app name equals the spec's is used.
        var appOpt = licenseData.getApps().stream()
            .filter(app -> Objects.equals(app.getAppName(), appName))
            .findFirst();
        if (appOpt.isEmpty()) {
            status.setState(Activation.State.unknown);
            status.setFailureReason(FailureReason.APP_NOT_INCLUDED);
            status.setFailureMessage(
                "The offline license code does not contain the app " + appName + ".");

            return null;
        }

        var app = appOpt.get();
        var expiresAt = app.getExpiresAt();
        status.setExpiresAt(expiresAt);

        // Failure fields and the retry counter are cleared once the code is known to cover this
        // app, before the expiry and report steps may set new ones.
        resetFailure(status);

        var now = clock.instant();
        // A null expiry never counts as expired.
        if (expiresAt != null && expiresAt.isBefore(now)) {
            status.setState(Activation.State.expired);
            return null;
        }
        status.setState(Activation.State.active);

        try {
            licenseService.reportLicense(activation).block(Duration.ofMinutes(1));
        } catch (Exception e) {
            // For an offline license, report errors are ignored and the state stays active.
            var offline = licenseData.isOffline();
            if (!offline) {
                if (shouldRetry(e)) {
                    var retries = status.getRetries();
                    if (retries >= MAX_RETRIES) {
                        status.setFailureReason(FailureReason.MAX_RETRY_COUNT_EXCEEDED);
                        status.setFailureMessage(
                            "Failed to report license after " + MAX_RETRIES + " retries");
                        status.setState(Activation.State.unknown);
                        return null;
                    }

                    // A negative stored count is treated as zero.
                    if (retries < 0) {
                        retries = 0;
                    }

                    // calculate retry delay
                    var retryAfter = INIT_RETRY_DELAY.multipliedBy((long) Math.pow(2, retries));

                    status.setFailureReason(FailureReason.LICENSE_SERVER_UNAVAILABLE);
                    var retryAt = clock.instant().plus(retryAfter);
                    status.setFailureMessage(e.getMessage()
                        + ". The next retry will be at "
                        + retryAt);
                    status.setRetries(retries + 1);

                    return new Result(true, retryAfter);
                }

                // Report errors that are not retryable leave the activation unknown with
                // ReportLicenseError and no requeue.
                status.setFailureReason(FailureReason.REPORT_LICENSE_ERROR);
                status.setFailureMessage(e.getMessage());
                status.setState(Activation.State.unknown);

                return null;
            }
        }

        return null;
    }

    public Controller setupWith(ControllerBuilder controllerBuilder) {
        return controllerBuilder.extension(new Activation())
            .build();
    }

    /**
     * Retryable errors are timeouts, 5xx responses, and request failures caused by a Netty timeout
     * or a socket error; 4xx responses and all other errors are final.
     */
    private static boolean shouldRetry(Exception e) {
        if (e instanceof TimeoutException) {
            return true;
        }

        if (e instanceof WebClientResponseException respEx) {
            return respEx.getStatusCode().is5xxServerError();
        }

        if (e instanceof WebClientRequestException reqEx) {
            var cause = reqEx.getCause();
            if (cause instanceof io.netty.handler.timeout.TimeoutException) {
                return true;
            }

            return cause instanceof SocketException;
        }

        return false;
    }

    private static void resetFailure(Activation.Status status) {
        status.setFailureReason(null);
        status.setFailureMessage(null);
        status.setRetries(0);
    }

    /**
     * An enum with no constants that only holds the failure reason strings written to the status.
     */
    enum FailureReason {
        ;

        public static final String SYSTEM_ERROR = "SystemError";

        public static final String LICENSE_UNBOUND_ERROR = "LicenseUnboundError";

        public static final String DECODE_LICENSE_ERROR = "DecodeLicenseError";

        public static final String INVALID_OFFLINE_LICENSE = "InvalidOfflineLicense";

        public static final String APP_NOT_INCLUDED = "AppNotIncluded";

        public static final String MAX_RETRY_COUNT_EXCEEDED = "MaxRetryCountExceeded";

        public static final String LICENSE_SERVER_UNAVAILABLE = "LicenseServerUnavailable";

        public static final String REPORT_LICENSE_ERROR = "ReportLicenseError";

        public static final String PRO_ONLY_ERROR = "ProOnlyError";

        public static final String PRO_LICENSE_NOT_ACTIVATED = "ProLicenseNotActivated";
    }
}
