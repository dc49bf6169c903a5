package run.halo.appstore.license;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ProblemDetail;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginsRootGetter;
import run.halo.appstore.config.BuildInfoProperties;
import run.halo.appstore.credential.StoreCredentialService;
import run.halo.appstore.problem.StoreAccountRequiredException;

/**
 * The licence server's client, at {lxwareEndpoint}/api/v1/licenses: it generates the code of a
 * Store licence for this device with the bound account's token, and reports and unbinds codes
 * with this device's id (configs/.device_id under the plugins folder) and host name. Errors of
 * the licence server pass through, except the expired and not-found problems.
 */
@Component
public class DefaultLicenseService implements LicenseService {

    static final String DEVICE_ID_ANNO = "license.lxware.cn/device-id";

    static final String HOSTNAME_ANNO = "license.lxware.cn/hostname";

    private final WebClient licenseClient;

    private final StoreCredentialService credentialService;

    private final StoreLicenseService storeLicenseService;

    private final PluginsRootGetter pluginsRootGetter;

    private final ExternalUrlSupplier externalUrlSupplier;

    public DefaultLicenseService(BuildInfoProperties buildInfo,
        StoreCredentialService credentialService, StoreLicenseService storeLicenseService,
        PluginsRootGetter pluginsRootGetter, ExternalUrlSupplier externalUrlSupplier) {
        this.licenseClient = WebClient.builder()
            .baseUrl(StringUtils.removeEnd(buildInfo.getLxwareEndpoint(), "/")
                + "/api/v1/licenses")
            .defaultHeader(HttpHeaders.USER_AGENT, buildInfo.getUserAgent())
            .build();
        this.credentialService = credentialService;
        this.storeLicenseService = storeLicenseService;
        this.pluginsRootGetter = pluginsRootGetter;
        this.externalUrlSupplier = externalUrlSupplier;
    }

    @Override
    public Flux<StoreLicense> listActiveLicenses(String appName) {
        return storeLicenseService.listLicenses(appName)
            .flatMapIterable(licenses -> licenses)
            .filter(license -> license.expiresAt() == null
                || license.expiresAt().isAfter(Instant.now()));
    }

    @Override
    public Mono<Void> reportLicense(Activation activation) {
        return post("/report", activation.getStatus().getActivationCode(), Map.of("keepLatest", true))
            .toBodilessEntity()
            .then();
    }

    @Override
    public Mono<String> generateLicenseCode(String licenseName) {
        return credentialService.getToken()
            .switchIfEmpty(Mono.error(new StoreAccountRequiredException()))
            .flatMap(token -> licenseClient.post().uri("/generate")
                .headers(headers -> headers.setBearerAuth(token))
                .bodyValue(device(Map.of("licenseName", licenseName)))
                .retrieve()
                .bodyToMono(GeneratedCode.class))
            .mapNotNull(GeneratedCode::licenseCode)
            .onErrorMap(WebClientResponseException.class, error -> {
                var problem = error.getResponseBodyAs(ProblemDetail.class);
                var type = problem == null || problem.getType() == null ? ""
                    : problem.getType().toString();
                if (type.endsWith("/license-expired")) {
                    return new LicenseExpiredException();
                }
                return type.endsWith("/license-not-found") ? new LicenseNotFoundException()
                    : error;
            });
    }

    @Override
    public Mono<LicenseUsageDeletionResult> deleteCurrentLicenseUsage(String activationCode) {
        return post("/unbind", activationCode, Map.of())
            .toBodilessEntity()
            .thenReturn(LicenseUsageDeletionResult.DELETED)
            .onErrorReturn(WebClientResponseException.NotFound.class,
                LicenseUsageDeletionResult.NOT_FOUND);
    }

    @Override
    public Mono<Boolean> validateOfflineLicenseData(LicenseData licenseData) {
        if (!licenseData.isOffline()) {
            return Mono.just(true);
        }
        var annotations = Objects.requireNonNullElse(licenseData.getAnnotations(),
            Map.<String, String>of());
        return Mono.fromCallable(() -> Objects.equals(deviceId(), annotations.get(DEVICE_ID_ANNO))
            && Objects.equals(hostname(), annotations.get(HOSTNAME_ANNO)));
    }

    @Override
    public Mono<LicenseData> getOfflineLicenseProof() {
        return Mono.fromCallable(() -> {
            var data = new LicenseData();
            data.setOffline(true);
            data.setAnnotations(Map.of(DEVICE_ID_ANNO, deviceId(), HOSTNAME_ANNO, hostname()));
            return data;
        });
    }

    private WebClient.ResponseSpec post(String path, String licenseCode,
        Map<String, Object> extra) {
        var body = new HashMap<String, Object>(extra);
        body.put("licenseCode", licenseCode);
        return licenseClient.post().uri(path).bodyValue(device(body)).retrieve();
    }

    private Map<String, Object> device(Map<String, Object> body) {
        var result = new HashMap<>(body);
        result.put("deviceId", deviceId());
        result.put("hostname", hostname());
        return result;
    }

    private synchronized String deviceId() {
        var path = pluginsRootGetter.get().resolve("configs").resolve(".device_id");
        try {
            if (Files.exists(path)) {
                return Files.readString(path).trim();
            }
            var deviceId = UUID.randomUUID().toString();
            Files.createDirectories(path.getParent());
            Files.writeString(path, deviceId);
            return deviceId;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String hostname() {
        return Optional.ofNullable(externalUrlSupplier.getRaw())
            .map(URL::getHost)
            .orElse("no.external.url.example");
    }

    private record GeneratedCode(String licenseCode) {
    }
}
