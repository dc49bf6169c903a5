package run.halo.contact.form.entry;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.github.resilience4j.ratelimiter.RateLimiterConfig;
import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.ratelimiter.RequestNotPermitted;
import io.github.resilience4j.reactor.ratelimiter.operator.RateLimiterOperator;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.exception.RateLimitExceededException;
import run.halo.app.infra.utils.IpAddressUtils;
import run.halo.contact.form.RateLimiterKeyRegistry;
import run.halo.contact.form.formtemplate.FormTemplate;

/**
 * Serves POST formTemplates/{name}/entries under api.form.halo.run/v1alpha1: a visitor's entry
 * on a form, stored with the template it was filled against and the request's address and user
 * agent. A template left with repeated off takes no anonymous entry (as its description says),
 * so the same visitor is the same signed-in owner.
 */
@Component
@RequiredArgsConstructor
public class EntrySubmitEndpoint implements CustomEndpoint {

    /**
     * Five entries a minute from one client address; each address has its own limiter.
     */
    private static final RateLimiterConfig SUBMIT_LIMIT = RateLimiterConfig.custom()
        .limitForPeriod(5)
        .limitRefreshPeriod(Duration.ofMinutes(1))
        .timeoutDuration(Duration.ZERO)
        .build();

    private final ReactiveExtensionClient client;

    private final RateLimiterRegistry rateLimiterRegistry;

    private final RateLimiterKeyRegistry rateLimiterKeyRegistry;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        var tag = "api.form.halo.run/v1alpha1/Form";
        return SpringdocRouteBuilder.route()
            .POST("formTemplates/{name}/entries", this::submitEntry,
                builder -> builder.operationId("SubmitEntry")
                    .description("Submit an entry of a form template.")
                    .tag(tag)
                    .parameter(parameterBuilder()
                        .name("name")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .description("Form template name"))
                    .requestBody(requestBodyBuilder().implementation(EntrySubmission.class))
                    .response(responseBuilder().implementation(Entry.class))
            )
            .build();
    }

    private Mono<ServerResponse> submitEntry(ServerRequest request) {
        var ipAddress = IpAddressUtils.getIpAddress(request);
        var key = "form-submit:" + ipAddress;
        // Recorded so that the plugin's stop removes the limiter from the shared registry. Every
        // attempt takes a permit, the refused ones too.
        rateLimiterKeyRegistry.register(key);
        var rateLimiter = rateLimiterRegistry.rateLimiter(key, SUBMIT_LIMIT);
        var name = request.pathVariable("name");
        return Mono.just(name)
            .transformDeferred(RateLimiterOperator.of(rateLimiter))
            .onErrorMap(RequestNotPermitted.class, RateLimitExceededException::new)
            .flatMap(templateName -> client.fetch(FormTemplate.class, templateName))
            .switchIfEmpty(Mono.error(() -> new ResponseStatusException(HttpStatus.NOT_FOUND,
                "Form template " + name + " was not found")))
            .flatMap(template -> checkOpen(template.getSpec())
                .then(ownerName())
                .flatMap(owner -> checkVisitor(template, owner))
                .flatMap(owner -> request.bodyToMono(EntrySubmission.class)
                    .map(submission -> toEntry(template, submission, owner, ipAddress,
                        request.headers().firstHeader(HttpHeaders.USER_AGENT)))))
            .flatMap(client::create)
            .flatMap(entry -> ServerResponse.ok().bodyValue(entry));
    }

    private static Mono<Void> checkOpen(FormTemplate.FormTemplateSpec spec) {
        var now = Instant.now();
        if (Boolean.TRUE.equals(spec.getDisabled())
            || (spec.getStartTime() != null && now.isBefore(spec.getStartTime()))
            || (spec.getExpirationTime() != null && now.isAfter(spec.getExpirationTime()))) {
            return Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN,
                "The form does not take entries now"));
        }
        return Mono.empty();
    }

    /**
     * The signed-in user's name, or "" for an anonymous visitor.
     */
    private static Mono<String> ownerName() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(auth -> auth.isAuthenticated()
                && !(auth instanceof AnonymousAuthenticationToken))
            .map(Authentication::getName)
            .defaultIfEmpty("");
    }

    private Mono<String> checkVisitor(FormTemplate template, String owner) {
        var spec = template.getSpec();
        if (owner.isEmpty()) {
            if (Boolean.FALSE.equals(spec.getAnonymous())
                || Boolean.FALSE.equals(spec.getRepeated())) {
                return Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED,
                    "Sign in to fill in this form"));
            }
            return Mono.just(owner);
        }
        if (!Boolean.FALSE.equals(spec.getRepeated())) {
            return Mono.just(owner);
        }
        var templateName = template.getMetadata().getName();
        return client.list(Entry.class, entry -> entry.getSpec() != null
                && templateName.equals(entry.getSpec().getFormTemplateName())
                && owner.equals(entry.getSpec().getOwnerName()), null)
            .hasElements()
            .flatMap(submitted -> submitted
                ? Mono.error(new ResponseStatusException(HttpStatus.CONFLICT,
                    "You have already filled in this form"))
                : Mono.just(owner));
    }

    private static Entry toEntry(FormTemplate template, EntrySubmission submission, String owner,
        String ipAddress, String userAgent) {
        var spec = new Entry.EntrySpec();
        spec.setFormTemplateName(template.getMetadata().getName());
        spec.setFormTemplateDisplayName(template.getSpec().getDisplayName());
        spec.setFormTemplateVersion(template.getMetadata().getVersion().intValue());
        spec.setFormTemplateSchema(template.getFormSchema());
        spec.setEntries(submission.entries());
        spec.setTrackingInfo(submission.trackingInfo());
        spec.setUserAccessInfo(submission.userAccessInfo());
        spec.setStartDateTime(submission.startDateTime());
        spec.setEndDateTime(submission.endDateTime());
        spec.setIpAddress(ipAddress);
        spec.setUserAgent(userAgent);
        if (!owner.isEmpty()) {
            spec.setOwnerName(owner);
            spec.setUserId(owner);
        }
        var entry = new Entry();
        entry.setMetadata(new Metadata());
        entry.getMetadata().setGenerateName("entry-");
        entry.setSpec(spec);
        return entry;
    }

    /**
     * What the visitor's page sends.
     */
    record EntrySubmission(List<Entry.FormEntryValue> entries, Entry.TrackingInfo trackingInfo,
                           Entry.UserAccessInfo userAccessInfo, Instant startDateTime,
                           Instant endDateTime) {
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.form.halo.run/v1alpha1");
    }
}
