/*
 * Reconciles LdapSource extensions so that directory user syncs run through LdapService. A source
 * that is deleted, disabled or marked auto-create is ignored. A source labelled mask-as-sync is
 * synced on every reconcile. Otherwise, if auto-sync is on and the status is not error, the
 * request is requeued until the sync period has passed since the last sync, and then the source is
 * synced once.
 */
package run.halo.ladp.login.reconciler;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionOperator;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.ladp.login.constant.LdapStatus;
import run.halo.ladp.login.extension.LdapSource;
import run.halo.ladp.login.service.LdapService;

@Slf4j
@RequiredArgsConstructor
@Component
public class LdapReconciler implements Reconciler<Reconciler.Request> {
    private final ExtensionClient client;
    private final LdapService ldapService;

    @Override
    public Result reconcile(Request request) {
        return client.fetch(LdapSource.class, request.name()).map(ldapSource -> {
            if (ExtensionOperator.isDeleted(ldapSource)) {
                return Result.doNotRetry();
            }
            if (!ldapSource.isEnable()) {
                return Result.doNotRetry();
            }
            if (ldapSource.isAutoCreate()) {
                return Result.doNotRetry();
            }
            final Map<String, String> lables = MetadataUtil.nullSafeLabels(ldapSource);
            // In this branch, sync errors and an empty result (through orElseThrow) are not
            // caught, so they escape reconcile.
            if (lables.containsKey("plugin-ldap-login/mask-as-sync")){
                ldapService.syncOne(ldapSource).blockOptional().orElseThrow();
            } else {
                LdapSource.SyncSetting setting = ldapSource.getSetting();
                if (setting == null || !setting.isAutoSync() || LdapStatus.error.equals(ldapSource.getStatus())) {
                    return Result.doNotRetry();
                }
                final Instant now = Instant.now();
                long period = setting.getSyncPeriod();
                // With no recorded last sync, lastInstant is set one period back so the sync is
                // due now. Example: period 3600 s, last sync 10:00, now 10:30 gives syncInstant
                // 11:00 and a requeue after 30 minutes.
                final Instant lastInstant = ldapSource.getSpec().getLastSynInstant() != null ? ldapSource.getSpec().getLastSynInstant():now.minus(period, ChronoUnit.SECONDS);
                final Instant syncInstant = lastInstant.plus(period, ChronoUnit.SECONDS);
                // 未到同步时间，重新放入队列
                if (syncInstant.isAfter(now)){
                    return new Result(true, Duration.ofMillis(syncInstant.toEpochMilli() - now.toEpochMilli()));
                }
                // Failures are only logged and the request is not retried, so the next attempt
                // waits for another reconcile of this source.
                try {
                    ldapService.syncOne(ldapSource).blockOptional().orElseThrow();
                } catch (Exception e) {
                    log.error("ldap sync error:", e);
                }
            }
            return Result.doNotRetry();
        }).orElseGet(Result::doNotRetry);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        return builder
                .extension(new LdapSource())
                .build();
    }

}
