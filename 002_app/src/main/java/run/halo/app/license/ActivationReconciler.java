/*
 * Reconciles Activation extensions by checking their activation code locally, then reporting it to
 * the license service and writing the outcome into the activation's status. reconcile fetches the
 * activation and handles deletion through a finalizer that triggers unbind. When a raw code
 * changes it resets the status, then delegates to resolveState. resolveState runs its checks in a
 * fixed order: allowed product, code format, decoding, signature, offline device check, product
 * presence, version constraint, expiry, and finally the remote report. A failed check sets state
 * unknown with a reason and message; report failures either map to a reason or requeue with
 * exponential backoff. Active activations are requeued daily, and every time stamp comes from the
 * replaceable clock.
 */
package run.halo.app.license;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.infra.utils.VersionUtils;

/**
 * Reconciler of {@link Activation} for activation.
 */
@Slf4j
@Component
public class ActivationReconciler implements Reconciler<Reconciler.Request> {
    /**
     * Cap on consecutive failed reports; with the 5-second base doubling each time, the last
     * requeue (retries 14) waits 5s * 2^14 = 81920 seconds, and at 15 the reconciler stops
     * retrying.
     */
    private static final int MAX_RETRIES = 15;
    /**
     * Any spec product name outside this set fails before the code is parsed at all.
     */
    private static final Set<String> ALLOWED_PRODUCT_NAMES =
        Set.of("product-halo-commercial", "product-halo-pro");

    /**
     * Annotation key that keeps the previous raw code when the report response supplies a newer
     * one.
     */
    private static final String OLD_LICENSE_ANNO = "license.pro.halo.run/old-license";

    /**
     * Base delay for report retries, doubled for each earlier failure recorded in status retries.
     */
    private static final Duration INIT_RETRY_DELAY = Duration.ofSeconds(5);

    /**
     * Constant-free enum used only as a namespace for the reason strings written to status;
     * mapTypeToReason also returns some literal reasons not listed here.
     */
    enum Reason {
        ;
        static final String INVALID_LICENSE_CODE = "InvalidLicenseCode";
        static final String INVALID_OFFLINE_LICENSE = "InvalidOfflineLicense";
        static final String SYSTEM_ERROR = "SystemError";
        static final String DECODE_LICENSE_ERROR = "DecodeLicenseError";
        static final String MAX_RETRY_COUNT_EXCEEDED = "MaxRetryCountExceeded";
        static final String LICENSE_SERVER_UNAVAILABLE = "LicenseServerUnavailable";
        static final String REPORT_LICENSE_ERROR = "ReportLicenseError";
        static final String PRODUCT_MISMATCH = "ProductMismatch";
        static final String VERSION_CONSTRAINT = "VersionConstraint";
    }

    private final ExtensionClient client;

    private final LicenseService licenseService;

    /**
     * Supplies the running version that is matched against a product's version constraint.
     */
    private final BuildProperties buildProperties;

    /**
     * Not final so setClock can swap it; synchronizesAt, the expiry comparison and retry times all
     * read from it.
     */
    private Clock clock;

    public ActivationReconciler(ExtensionClient client,
        LicenseService licenseService, BuildProperties buildProperties) {
        this.client = client;
        this.licenseService = licenseService;
        this.buildProperties = buildProperties;
        this.clock = Clock.systemDefaultZone();
    }

    /**
     * Package-private hook that replaces the clock, so expiry and retry times can be driven by a
     * fixed time.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    public Result reconcile(Request request) {
        return client.fetch(Activation.class, request.name())
            .map(activation -> {
                var spec = activation.getSpec();
                var status = activation.getStatus();
                var result = Result.doNotRetry();

                // For a deleted activation, unbinding and the update run only when
                // removeFinalizers returns true; nothing else is validated.
                if (ExtensionUtil.isDeleted(activation)) {
                    if (ExtensionUtil.removeFinalizers(activation.getMetadata(),
                        Set.of("license.pro.halo.run/usage-deletion"))) {
                        unbind(activation);
                        client.update(activation);
                    }
                    return result;
                }

                // Added on every pass so that a later deletion goes through the branch above and
                // releases the license usage.
                ExtensionUtil.addFinalizers(activation.getMetadata(),
                    Set.of("license.pro.halo.run/usage-deletion"));

                // Stamped before validation; a successful report stamps it again inside
                // resolveState.
                status.setSynchronizesAt(clock.instant());

                // For raw sources, a blank or changed code wipes retries, state, failure and
                // expiry so the new code starts clean; an unchanged code keeps its retry count, so
                // backoff keeps growing across passes.
                if (Objects.equals(Activation.Source.raw, spec.getSource())) {
                    var rawCode = spec.getRawCode();
                    if (StringUtils.isBlank(rawCode)
                        || !Objects.equals(rawCode, status.getActivationCode())) {
                        // clear old status before setting new activation code
                        status.setRetries(0);
                        status.setState(Activation.State.unknown);
                        status.setActivationCode(rawCode);
                        status.setFailureMessage(null);
                        status.setFailureReason(null);
                        status.setExpiresAt(null);
                    }
                }

                // resolveState returns either null or a backoff requeue, and it mutates status in
                // place.
                result = resolveState(activation);

                // Example: a successful report leaves state active with a null result, so the
                // activation is rechecked after one day; expired or unknown states keep the null
                // result.
                if (result == null && status.getState() != null
                    && status.getState() == Activation.State.active) {
                    result = new Result(true, Duration.ofDays(1));
                }

                // Written on every non-deleted pass, persisting the finalizer, failure fields and
                // any raw code replaced from the report response.
                client.update(activation);
                return result;
            })
            .orElseGet(Result::doNotRetry);
    }

    /**
     * Releases the license usage of the code held in status and returns at once when there is
     * none; errors are resubscribed 3 times, then logged and swallowed, and the call blocks for at
     * most one minute.
     */
    private void unbind(Activation activation) {
        var status = activation.getStatus();
        if (status == null || StringUtils.isBlank(status.getActivationCode())) {
            return;
        }

        var activationCode = status.getActivationCode();
        licenseService.unbindLicense(activationCode)
            .retry(3)
            .onErrorResume(Throwable.class, e -> {
                if (log.isWarnEnabled()) {
                    log.warn("Failed to delete license usage. Error message: {}", e.getMessage());
                }
                return Mono.empty();
            })
            .block(Duration.ofMinutes(1));
    }

    /**
     * Each failing check sets state unknown plus reason and message and returns null, so reconcile
     * does not requeue it; only a retriable report failure returns a requeue.
     */
    private Result resolveState(Activation activation) {
        var status = activation.getStatus();
        var activationCode = status.getActivationCode();
        if (StringUtils.isBlank(activationCode)) {
            return null;
        }

        // check product name is valid
        var productName = activation.getSpec().getProductName();
        if (!ALLOWED_PRODUCT_NAMES.contains(productName)) {
            status.setFailureReason(Reason.PRODUCT_MISMATCH);
            status.setFailureMessage("Product \"" + productName + "\" is not allowed in Halo Pro. "
                + "Only " + ALLOWED_PRODUCT_NAMES + " are supported.");
            status.setState(Activation.State.unknown);
            return null;
        }

        // The code must split into exactly three dash-separated parts, e.g. "a-b-c" passes and
        // "a-b" fails; the first part holds the license data as base64 JSON.
        var codeParts = activationCode.split("-");
        if (codeParts.length != 3) {
            status.setFailureReason(Reason.INVALID_LICENSE_CODE);
            status.setFailureMessage("Invalid license code format: " + activationCode);
            status.setState(Activation.State.unknown);
            return null;
        }

        LicenseData licenseData;
        try {
            // Uses the basic base64 alphabet, so a malformed first part throws and is recorded as
            // DECODE_LICENSE_ERROR along with any JSON error.
            var licenseDataBytes = Base64.getDecoder().decode(codeParts[0]);
            licenseData = JsonUtils.jsonToObject(new String(licenseDataBytes, StandardCharsets.UTF_8),
                LicenseData.class);
        } catch (Exception e) {
            status.setFailureReason(Reason.DECODE_LICENSE_ERROR);
            status.setFailureMessage(e.getMessage());
            status.setState(Activation.State.unknown);
            return null;
        }

        // The signature is verified over the whole code; a verification exception is treated as a
        // system error rather than an invalid code.
        try {
            if (!CheckLicense.verifySignature(activationCode)) {
                status.setFailureReason(Reason.INVALID_LICENSE_CODE);
                var failureMsg = "License code signature verification failed.";
                status.setFailureMessage(failureMsg);
                status.setState(Activation.State.unknown);
                return null;
            }
        } catch (CheckLicense.LicenseVerificationException e) {
            status.setFailureReason(Reason.SYSTEM_ERROR);
            var failureMsg = "Internal error during license signature verification: "
                + e.getMessage();
            status.setFailureMessage(failureMsg);
            status.setState(Activation.State.unknown);
            return null;
        }

        // Offline licenses must also pass the service's local validation of the decoded data
        // before any product checks.
        if (licenseData.isOffline()) {
            var valid = licenseService.validateOfflineLicenseData(licenseData);
            if (!valid) {
                status.setState(Activation.State.unknown);
                status.setFailureReason(Reason.INVALID_OFFLINE_LICENSE);
                status.setFailureMessage("The offline license code is invalid. "
                    + "Please check if the device ID and hostname match.");
                return null;
            }
        }

        var spec = activation.getSpec();
        // Finds the spec's product among those in the license; the first entry with that name
        // wins.
        var productOpt = licenseData.getProducts().stream()
            .filter(app -> Objects.equals(app.getName(), productName))
            .findFirst();

        if (productOpt.isEmpty()) {
            status.setFailureReason(Reason.PRODUCT_MISMATCH);
            status.setFailureMessage("Product " + spec.getProductName() + " was not found in "
                + "license.");
            status.setState(Activation.State.unknown);
            return null;
        }

        var product = productOpt.get();

        log.debug("Checking version constraint: {} for product: {}",
            product.getVersionConstraint(), productName);

        var versionConstraint = product.getVersionConstraint();
        // A blank constraint skips the version check entirely.
        if (StringUtils.isNotBlank(versionConstraint)) {
            var matched = VersionUtils.checkVersionConstraint(buildProperties.getVersion(),
                versionConstraint);
            if (!matched) {
                status.setState(Activation.State.unknown);
                status.setFailureReason(Reason.VERSION_CONSTRAINT);
                var failureMsg = "Version %s does not match constraint %s."
                    .formatted(buildProperties.getVersion(), versionConstraint);
                status.setFailureMessage(failureMsg);
                return null;
            }
        }

        log.debug("Checking if the license is expired");
        // Example: expiresAt of yesterday leaves state expired, keeps the expiry in status, clears
        // the failure fields and returns null, so no report is sent.
        var expiresAt = product.getExpiresAt();
        status.setExpiresAt(expiresAt);
        status.setState(Activation.State.active);
        if (expiresAt != null && expiresAt.isBefore(clock.instant())) {
            status.setState(Activation.State.expired);
            status.setFailureReason(null);
            status.setFailureMessage(null);
            return null;
        }

        // A license that has not expired leaves no expiry in status.
        status.setExpiresAt(null);

        // Keeps the backoff exponent non-negative when retries arrives below zero.
        if (status.getRetries() < 0) {
            status.setRetries(0);
        }

        // The report blocks for up to one minute; a timeout raises an exception that lands in the
        // generic catch below.
        try {
            var reportResponse = licenseService.reportLicense(activationCode)
                .block(Duration.ofMinutes(1));
            if (log.isDebugEnabled()) {
                log.debug("Report license response: {}", reportResponse);
            }
            // When the service returns a newer code, it replaces the raw code and the old raw code
            // goes into the annotation; on the next pass the mismatch with the status code resets
            // the status.
            if (reportResponse != null
                && StringUtils.isNotBlank(reportResponse.getLatestLicenseCode())) {
                log.info("Latest license code detected, license code will be updated.");
                // replace activation code
                if (StringUtils.isNotBlank(spec.getRawCode())) {
                    // save old activation code
                    if (activation.getMetadata().getAnnotations() == null) {
                        activation.getMetadata().setAnnotations(new HashMap<>());
                    }
                    activation.getMetadata()
                        .getAnnotations()
                        .put(OLD_LICENSE_ANNO, spec.getRawCode());
                }
                spec.setRawCode(reportResponse.getLatestLicenseCode());
            }

            // Success clears the retry count and the failure fields and restamps the
            // synchronization time.
            status.setRetries(0);
            status.setState(Activation.State.active);
            status.setFailureMessage(null);
            status.setFailureReason(null);
            status.setSynchronizesAt(clock.instant());
            return null;
        } catch (LicenseServiceImpl.NonRetriableLicenseReportException e) {
            // skip failure if it is an offline license
            if (licenseData.isOffline()) {
                log.debug("Skip failure if it is an offline license");
                return null;
            }
            if (log.isWarnEnabled()) {
                log.warn("Non-retriable license report error: {}", e.getMessage());
            }
            // The service's problem type decides the reason; this branch never requeues.
            status.setFailureReason(mapTypeToReason(e.getType()));
            status.setFailureMessage(e.getMessage());
            status.setState(Activation.State.unknown);
            return null;
        } catch (Exception e) {
            // skip failure if it is an offline license
            if (licenseData.isOffline()) {
                // Same offline rule as above: the error is skipped and the retry count is left
                // unchanged.
                log.debug("Skip failure if it is an offline license");
                return null;
            }

            log.debug("Failed to report license.", e);
            int retries = status.getRetries();
            // The check happens before incrementing, so 15 failures each get a requeue and the
            // sixteenth stops with MAX_RETRY_COUNT_EXCEEDED.
            if (retries >= MAX_RETRIES) {
                log.error("Failed to report license after {} retries", MAX_RETRIES, e);
                status.setFailureReason(Reason.MAX_RETRY_COUNT_EXCEEDED);
                status.setFailureMessage("Failed to report license after " + MAX_RETRIES
                    + " retries");
                status.setState(Activation.State.unknown);
                return null;
            }

            // Example: retries 0 gives 5s, 1 gives 10s and 3 gives 40s; the incremented count is
            // persisted, so the next failure doubles the wait.
            var retryAfter = INIT_RETRY_DELAY.multipliedBy((long) Math.pow(2, retries));
            status.setFailureReason(Reason.REPORT_LICENSE_ERROR);
            var retryAt = clock.instant().plus(retryAfter);
            status.setFailureMessage(e.getMessage() + ". The next retry will be at " + retryAt);
            status.setRetries(retries + 1);
            status.setState(Activation.State.unknown);
            if (log.isWarnEnabled()) {
                log.warn("Failed to report license. Retry({}) after {}. Error: {}", retries,
                    retryAfter, e.getMessage());
            }
            // Requeueing with the computed delay is what drives the next attempt.
            return Result.requeue(retryAfter);
        }

    }

    @Override
    public Controller setupWith(ControllerBuilder controllerBuilder) {
        return controllerBuilder
            .extension(new Activation())
            .build();
    }

    /**
     * A null or unrecognized problem type falls back to REPORT_LICENSE_ERROR; known types map
     * either to Reason constants or to literal reason names.
     */
    private static String mapTypeToReason(String type) {
        if (type == null) {
            return Reason.REPORT_LICENSE_ERROR;
        }
        return switch (type) {
            case "https://www.lxware.cn/probs/invalid-request-body" -> "InvalidRequestBody";
            case "https://www.lxware.cn/probs/invalid-license-code" ->
                Reason.INVALID_LICENSE_CODE;
            case "https://www.lxware.cn/probs/license-not-found" -> "LicenseNotFound";
            case "https://www.lxware.cn/probs/license-revoked" -> "LicenseRevoked";
            case "https://www.lxware.cn/probs/license-expired" -> "LicenseExpired";
            case "https://www.lxware.cn/probs/license-product-mismatch" ->
                Reason.PRODUCT_MISMATCH;
            case "https://www.lxware.cn/probs/invalid-license-assignee" ->
                "InvalidLicenseAssignee";
            case "https://www.lxware.cn/probs/license-usage-not-found" ->
                "LicenseUsageNotFound";
            case "https://www.lxware.cn/probs/license-usage-limit-exceeded" ->
                "LicenseUsageLimitExceeded";
            case "https://www.lxware.cn/probs/duplicate-key" -> "DuplicateKey";
            default -> Reason.REPORT_LICENSE_ERROR;
        };
    }
}
