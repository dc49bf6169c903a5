/*
 * Serves the console's Store license operations. Each account-bound call checks its argument
 * first, then gets a token through token, which needs online mode and a bound account, and passes
 * the token to StoreClient. An invalid argument fails with a 400 before any network call. The Pro
 * status is local and skips the token step entirely.
 */
package run.halo.appstore.license;

import java.util.List;

import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.appstore.client.StoreClient;
import run.halo.appstore.client.StoreSettingsReader;
import run.halo.appstore.credential.StoreCredentialService;
import run.halo.appstore.problem.AppStoreExceptions;
import run.halo.appstore.problem.StoreAccountRequiredException;

/**
 * Fetches account-scoped license resources with the bound Store account token.
 */
@Service
public class StoreLicenseService {

    private final StoreSettingsReader settingsReader;
    private final StoreCredentialService credentialService;
    private final StoreClient storeClient;
    private final ProLicenseStatusProvider proLicenseStatusProvider;

    public StoreLicenseService(StoreSettingsReader settingsReader,
                               StoreCredentialService credentialService,
                               StoreClient storeClient,
                               ProLicenseStatusProvider proLicenseStatusProvider) {
        this.settingsReader = settingsReader;
        this.credentialService = credentialService;
        this.storeClient = storeClient;
        this.proLicenseStatusProvider = proLicenseStatusProvider;
    }

    public Mono<List<StoreLicense>> listLicenses(@Nullable String appName) {
        // A null appName is passed through unchanged to the Store client.
        return token().flatMap(token -> storeClient.listLicenses(appName, token));
    }

    public Mono<StoreLicense> createTrial(TrialLicenseRequest request) {
        // StringUtils.hasText rejects null, empty and whitespace-only names, so an appName of " "
        // fails.
        if (request == null || !StringUtils.hasText(request.appName())) {
            return Mono.error(AppStoreExceptions.badRequest("appName is required.",
                "problemDetail.appstore.license.trial.appName.required"));
        }
        return token().flatMap(token -> storeClient.createTrialLicense(request.appName(), token));
    }

    public Mono<List<StoreLicenseUsage>> listUsages(String licenseName) {
        if (!StringUtils.hasText(licenseName)) {
            return Mono.error(AppStoreExceptions.badRequest("licenseName is required.",
                "problemDetail.appstore.license.name.required"));
        }
        return token().flatMap(token -> storeClient.listLicenseUsages(licenseName, token));
    }

    public Mono<Void> deleteUsage(String usageName) {
        // This is the same blank check used by the other calls, so an invalid path variable never
        // reaches the Store.
        if (!StringUtils.hasText(usageName)) {
            return Mono.error(AppStoreExceptions.badRequest("usageName is required.",
                "problemDetail.appstore.license.usage.name.required"));
        }
        return token().flatMap(token -> storeClient.deleteLicenseUsage(usageName, token));
    }

    /**
     * Delegates straight to the provider, with no online check and no token.
     */
    public Mono<ProLicenseStatus> getProStatus() {
        return proLicenseStatusProvider.getStatus();
    }

    private Mono<String> token() {
        // ensureOnline must complete first, and an error from it stops the chain before the token
        // Mono is subscribed. An empty token means no account is bound, and it becomes
        // StoreAccountRequiredException.
        return settingsReader.ensureOnline()
            .then(credentialService.getToken()
                .switchIfEmpty(Mono.error(new StoreAccountRequiredException())));
    }
}
