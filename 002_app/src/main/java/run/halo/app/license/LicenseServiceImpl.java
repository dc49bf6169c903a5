/*
 * Reports, unbinds and offline-proves license usage for this installation against a license server
 * whose address is fixed at build time. The installation is identified by a device id persisted
 * under the plugins root and by the hostname of the external URL. afterPropertiesSet must run
 * before any report, unbind or offline call, because those read the device id it loads.
 * reportLicense adds a per-request filter that checks an RSA signature over the response body,
 * using the certificate carried in the license code, and sorts problem-detail errors into
 * retriable and non-retriable failures.
 */
package run.halo.app.license;

import io.netty.handler.logging.LogLevel;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.time.Clock;
import java.util.Base64;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.info.BuildProperties;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.observability.DefaultSignalListener;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClient;
import reactor.netty.transport.logging.AdvancedByteBufFormat;

import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.plugin.PluginsRootGetter;

/**
 * Default Implementation of {@link LicenseService}.
 */
@Slf4j
@Component
public class LicenseServiceImpl implements LicenseService, InitializingBean {

    /**
     * These annotation keys are written by getOfflineLicenseProof and read back by
     * validateOfflineLicenseData, so the two methods must keep using the same keys.
     */
    private final static String DEVICE_ID_ANNO = "license.lxware.cn/device-id";
    private final static String HOSTNAME_ANNO = "license.lxware.cn/hostname";

    /**
     * For these problem-detail type URIs, reportLicense raises NonRetriableLicenseReportException;
     * any other type, or a missing type, becomes a plain RuntimeException.
     */
    private final static Set<String> NON_RETRIABLE_PROBLEM_TYPES = Set.of(
        "https://www.lxware.cn/probs/invalid-request-body",
        "https://www.lxware.cn/probs/invalid-license-code",
        "https://www.lxware.cn/probs/license-not-found",
        "https://www.lxware.cn/probs/license-revoked",
        "https://www.lxware.cn/probs/license-expired",
        "https://www.lxware.cn/probs/license-product-mismatch",
        "https://www.lxware.cn/probs/invalid-license-assignee",
        "https://www.lxware.cn/probs/license-usage-not-found",
        "https://www.lxware.cn/probs/license-usage-limit-exceeded",
        "https://www.lxware.cn/probs/duplicate-key"
    );

    private final WebClient licenseClient;

    private final Path pluginsRoot;

    /**
     * Stays null until afterPropertiesSet loads it, so request bodies built before then carry a
     * null device id.
     */
    private String deviceId;

    private final ExternalUrlSupplier externalUrlGetter;

    /**
     * Not final so setClock can swap in a fixed clock; its instant becomes the request timestamp
     * that is also part of the signed response message.
     */
    private Clock clock;

    public LicenseServiceImpl(PluginsRootGetter pluginsRootGetter,
        ExternalUrlSupplier externalUrlGetter,
        BuildProperties buildProperties) {
        this.externalUrlGetter = externalUrlGetter;
        // The wiretap logs request and response bytes as text at DEBUG under its own logger name.
        var httpClient = HttpClient.create()
            .wiretap("run.halo.license.httpclient", LogLevel.DEBUG,
                AdvancedByteBufFormat.TEXTUAL);
        String licenseServer = buildProperties.get("licenseServer");
        // One trailing slash is stripped so appending "/api/v1/licenses" does not give a double
        // slash; a missing or blank value fails the assertion and aborts construction.
        licenseServer = StringUtils.removeEnd(licenseServer, "/");
        Assert.hasText(licenseServer, "License Server address must be configured during building");
        this.licenseClient = WebClient.builder()
            .baseUrl(licenseServer + "/api/v1/licenses")
            .clientConnector(new ReactorClientHttpConnector(httpClient))
            .build();
        this.pluginsRoot = pluginsRootGetter.get();
        this.clock = Clock.systemUTC();
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * The id stays stable across restarts while configs/.device_id survives, because an existing
     * file is read back as-is, without trimming. Only when the file is absent is a random UUID
     * generated and written, with parent directories created first.
     */
    private String generateDeviceIdIfAbsent(Path pluginsRoot) throws IOException {
        // check whether ".device_id" file exists
        // if it exists, then read it
        Path deviceIdPath = pluginsRoot.resolve("configs").resolve(".device_id");
        if (Files.exists(deviceIdPath)) {
            return Files.readString(deviceIdPath);
        }

        // otherwise create it and persist the uuid into the file
        String deviceId = UUID.randomUUID().toString();
        Files.createDirectories(deviceIdPath.getParent());
        Files.writeString(deviceIdPath, deviceId);
        return deviceId;
    }

    @Override
    public Mono<LicenseReportResponse> reportLicense(String licenseCode) {
        // A code needs at least three dash-separated parts, and the third is Base64 certificate
        // bytes. For example, "a-b-c" uses "c", parts after the third are ignored, and "a-b" fails
        // with MalformedLicenseCodeException.
        String[] licenseParts = licenseCode.split("-");
        if (licenseParts.length < 3) {
            return Mono.error(new MalformedLicenseCodeException());
        }

        LicenseReportRequest requestBody = new LicenseReportRequest();
        requestBody.setLicenseCode(licenseCode);
        requestBody.setDeviceId(deviceId);
        requestBody.setHostname(getHostname());
        requestBody.setKeepLatest(true);

        // Timestamp and nonce go out as headers and are also fed to the signature verifier, which
        // binds the server's signature to this request.
        var timestamp = String.valueOf(clock.instant().toEpochMilli());
        var nonce = UUID.randomUUID().toString();
        var certificateBytes = Base64.getDecoder().decode(licenseParts[2]);
        // The shared client is mutated per call, so the filter carries this request's timestamp,
        // nonce and certificate without touching the client that unbindLicense uses.
        return licenseClient.mutate()
            .filter(new SignatureExchangeFunctionFilter(timestamp, nonce, certificateBytes))
            .build()
            .post()
            .uri("/report")
            .header("X-License-Timestamp", timestamp)
            .header("X-License-Nonce", nonce)
            .bodyValue(requestBody)
            .retrieve()
            .bodyToMono(LicenseReportResponse.class)
            .onErrorResume(WebClientResponseException.class, e -> {
                // API returns an error status
                var pd = e.getResponseBodyAs(ProblemDetail.class);
                // If the error body is not a problem detail, the original exception propagates
                // unchanged.
                if (pd == null) {
                    return Mono.error(e);
                }
                var type = pd.getType() != null ? pd.getType().toString() : null;
                if (type != null && NON_RETRIABLE_PROBLEM_TYPES.contains(type)) {
                    return Mono.error(
                        new NonRetriableLicenseReportException(type, pd.getDetail()));
                }
                // Problems with an unlisted type or no type lose their type and keep only the
                // detail text.
                return Mono.error(new RuntimeException(pd.getDetail()));
            });
    }

    @Override
    public Mono<LicenseUsage> unbindLicense(String licenseCode) {
        var request = new LicenseUnbindRequest();
        request.setLicenseCode(licenseCode);
        request.setDeviceId(deviceId);
        request.setHostname(getHostname());

        // Unbind requests go through the unmutated client, so their responses get no signature
        // check.
        return licenseClient.post()
            .uri("/unbind")
            .bodyValue(request)
            .retrieve()
            .bodyToMono(LicenseUsage.class)
            .doOnNext(deleted -> log.info("License usage {} deleted successfully!",
                deleted.getId()))
            .onErrorResume(WebClientResponseException.class, e -> {
                // API returns an error status
                var pd = e.getResponseBodyAs(ProblemDetail.class);
                // A problem-detail error is logged and swallowed, so the Mono completes empty;
                // only errors without such a body propagate.
                if (pd != null) {
                    log.error("Failed to delete license usage. Problem detail: {}", pd);
                    return Mono.empty();
                }
                return Mono.error(e);
            });
    }

    @Override
    public boolean validateOfflineLicenseData(LicenseData licenseData) {
        var annotations = licenseData.getAnnotations();
        var deviceId = annotations.get(DEVICE_ID_ANNO);
        var hostname = annotations.get(HOSTNAME_ANNO);
        // Both annotations must equal the current values. A missing annotation is null and matches
        // only if the current value is also null.
        return Objects.equals(this.deviceId, deviceId)
            && Objects.equals(getHostname(), hostname);
    }

    @Override
    public Mono<LicenseData> getOfflineLicenseProof() {
        // Built on subscription, so the hostname reflects the external URL at that moment.
        return Mono.fromSupplier(() -> {
            var data = new LicenseData();

            var annotations = new HashMap<String, String>();
            data.setAnnotations(annotations);
            data.setOffline(true);

            // device-id
            annotations.put(DEVICE_ID_ANNO, this.deviceId);
            // hostname
            annotations.put(HOSTNAME_ANNO, getHostname());
            return data;
        });
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        this.deviceId = generateDeviceIdIfAbsent(pluginsRoot);
    }

    /**
     * When no external URL is set, a fixed placeholder host is used, so every such installation
     * reports the same hostname.
     */
    private String getHostname() {
        return Optional.ofNullable(externalUrlGetter.getRaw())
            .map(URL::getHost)
            .orElse("no.external.url.example");
    }

    /**
     * Streams the response body into a SHA256withRSA verifier. doFirst seeds it with the timestamp
     * and nonce, doOnNext adds each buffer's bytes, and doOnComplete checks the result against the
     * header digest. The message checked is therefore timestamp, newline, nonce, newline, body,
     * newline.
     */
    private static class SignatureVerifyListener
        extends DefaultSignalListener<DataBuffer> {
        private final String timestamp;
        private final String nonce;
        private final byte[] certificateBytes;
        private final byte[] digest;
        /**
         * Created in doFirst, because each subscription gets its own listener from the tap
         * supplier.
         */
        private Signature signature;

        private SignatureVerifyListener(String timestamp, String nonce,
            byte[] certificateBytes,
            byte[] digest) {
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.certificateBytes = certificateBytes;
            this.digest = digest;
        }

        @Override
        public void doFirst() throws Throwable {
            // initialize signature verifier
            // DigestAlgorithm: SHA256
            // EncryptionAlgorithm: RSA
            signature = Signature.getInstance("SHA256withRSA");
            var certificate =
                CheckLicense.createCertificate(certificateBytes);
            signature.initVerify(certificate);

            signature.update(timestamp.getBytes());
            signature.update((byte) '\n');
            signature.update(nonce.getBytes());
            signature.update((byte) '\n');
        }

        @Override
        public void doOnNext(DataBuffer dataBuffer) throws Throwable {
            var byteBuffer = ByteBuffer.allocate(dataBuffer.readableByteCount());
            dataBuffer.toByteBuffer(byteBuffer);
            // read() advances the read position one byte at a time, which is why the starting
            // position is saved first.
            var readPosition = dataBuffer.readPosition();
            var count = dataBuffer.readableByteCount();
            for (int i = 0; i < count; i++) {
                signature.update((byte) dataBuffer.read());
            }
            // restore the read position so downstream consumers still see the body
            dataBuffer.readPosition(readPosition);
        }

        @Override
        public void doOnComplete() throws Throwable {
            // The check runs only at completion, so a bad signature fails the body stream after
            // its bytes have already been passed downstream.
            signature.update((byte) '\n');
            var passed = signature.verify(digest);
            if (!passed) {
                throw new InvalidSignatureException();
            }
        }
    }

    /**
     * Wraps response bodies so verification runs as they are consumed. 2xx and problem+json error
     * bodies are verified, and other error bodies pass through unchecked.
     */
    private static class SignatureExchangeFunctionFilter implements ExchangeFilterFunction {

        private final String timestamp;
        private final String nonce;
        private final byte[] certificateBytes;

        private SignatureExchangeFunctionFilter(String timestamp, String nonce,
            byte[] certificateBytes) {
            this.timestamp = timestamp;
            this.nonce = nonce;
            this.certificateBytes = certificateBytes;
        }

        @Override
        @NonNull
        public Mono<ClientResponse> filter(@NonNull ClientRequest request,
            @NonNull ExchangeFunction next) {
            return next.exchange(request)
                .map(clientResponse -> clientResponse.mutate()
                    .body(body -> {
                        // For example, a 200 JSON response is verified, a 400 problem+json
                        // response is verified, and a 500 HTML response is bypassed.
                        boolean isOk = clientResponse.statusCode().is2xxSuccessful();
                        HttpHeaders headers = clientResponse.headers().asHttpHeaders();
                        // check content type
                        boolean isProblemDetails = MediaType.APPLICATION_PROBLEM_JSON.isCompatibleWith(
                            headers.getContentType());
                        if (!isOk && !isProblemDetails) {
                            // bypass response body
                            return body;
                        }
                        String signatureHeaderValue =
                            headers.getFirst("X-License-Signature-V2");
                        // A missing or blank signature header fails the body instead of skipping
                        // verification.
                        if (StringUtils.isBlank(signatureHeaderValue)) {
                            return Flux.error(new RuntimeException("Missing signature header"));
                        }
                        // The header value is the Base64 signature passed to verify() at
                        // completion.
                        var messageDigest = Base64.getDecoder()
                            .decode(signatureHeaderValue);
                        // Because tap takes a supplier, every subscription to the body gets a
                        // fresh listener and fresh signature state.
                        return body.tap(() -> new SignatureVerifyListener(timestamp, nonce,
                            certificateBytes, messageDigest));
                    })
                    .build());
        }
    }

    /**
     * reportLicense raises this for problem types in NON_RETRIABLE_PROBLEM_TYPES. getType returns
     * that type URI so callers can tell which problem occurred, and the message is the problem
     * detail.
     */
    public static class NonRetriableLicenseReportException extends RuntimeException {
        private final String type;

        public NonRetriableLicenseReportException(String type, String detail) {
            super(detail);
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
