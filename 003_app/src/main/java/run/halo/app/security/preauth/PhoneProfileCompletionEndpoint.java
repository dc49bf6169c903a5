/*
 * Serves a server-rendered profile-completion step for a signed-in user. It demands a verified
 * phone number when the user setting requires phone verification on registration and the user has
 * none. Every handler first loads the user and setting through currentProfile, and redirects to
 * the next step from ProfileCompletionFlow when no phone is needed. Otherwise, GET renders the
 * form, a JSON POST to send-code checks the number and returns a code token, and the form POST
 * checks the code against that token, saves the phone and redirects. Sending and verifying are
 * each rate limited per username and client IP.
 */
package run.halo.app.security.preauth;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.ratelimiter.RequestNotPermitted;
import io.github.resilience4j.reactor.ratelimiter.operator.RateLimiterOperator;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import java.time.Duration;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.PhoneCodeToken;
import run.halo.app.core.user.service.PhoneVerificationService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.SystemSetting;
import run.halo.app.infra.ValidationUtils;
import run.halo.app.infra.exception.RateLimitExceededException;
import run.halo.app.infra.exception.RequestBodyValidationException;
import run.halo.app.infra.utils.HaloUtils;
import run.halo.app.infra.utils.IpAddressUtils;
import run.halo.app.security.profile.ProfileCompletionFlow;
import run.halo.app.sms.exception.SmsError;

@Component
@RequiredArgsConstructor
class PhoneProfileCompletionEndpoint {

    /**
     * Form field names, used both to read the submitted form data and to attach errors to the
     * matching inputs.
     */
    private static final String PHONE_FIELD = "phone";
    private static final String PHONE_CODE_FIELD = "phoneCode";
    private static final String PHONE_TOKEN_FIELD = "phoneToken";

    private final UserService userService;
    private final SystemConfigFetcher systemConfigFetcher;
    private final PhoneVerificationService phoneVerificationService;
    private final RateLimiterRegistry rateLimiterRegistry;
    private final ReactiveExtensionClient client;
    private final ProfileCompletionFlow profileCompletionFlow;
    private final Validator validator;

    /**
     * The order places this bean ahead of router beans with a larger order value, and noCache runs
     * before every handler in the nest. send-code only matches JSON requests, and the form POST
     * only matches urlencoded bodies.
     */
    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE + 101)
    RouterFunction<ServerResponse> phoneProfileCompletionEndpoints() {
        return RouterFunctions.nest(
            RequestPredicates.path("/complete-profile/phone"),
            RouterFunctions.route()
                .GET("", this::renderPage)
                .POST("/send-code",
                    RequestPredicates.contentType(MediaType.APPLICATION_JSON),
                    this::sendCode)
                .POST("",
                    RequestPredicates.contentType(MediaType.APPLICATION_FORM_URLENCODED),
                    this::completeProfile)
                .before(HaloUtils.noCache())
                .build()
        );
    }

    /**
     * A user who still needs a phone gets an empty form. Anyone else is redirected straight to the
     * next step.
     */
    private Mono<ServerResponse> renderPage(ServerRequest request) {
        return currentProfile()
            .flatMap(profile -> {
                if (!isPhoneRequired(profile)) {
                    return redirectToNextStep(request, profile.username());
                }
                return renderForm(new CompletePhoneProfileForm(null, null, null));
            });
    }

    private Mono<ServerResponse> sendCode(ServerRequest request) {
        return currentProfile()
            .flatMap(profile -> {
                if (!isPhoneRequired(profile)) {
                    return redirectToNextStep(request, profile.username());
                }
                // A missing body becomes a ServerWebInputException, which Spring maps to 400,
                // rather than completing with no response.
                return request.bodyToMono(SendPhoneCodeBody.class)
                    .switchIfEmpty(Mono.error(
                        () -> new ServerWebInputException("Request body is required.")))
                    .flatMap(body -> {
                        var bindingResult =
                            ValidationUtils.validate(body, "body", validator, request.exchange());
                        if (bindingResult.hasErrors()) {
                            return Mono.error(new RequestBodyValidationException(bindingResult));
                        }
                        // The number is refused with an SmsError if another user who isn't being
                        // deleted already has it. The current user's own record is excluded from
                        // that check.
                        return phoneOwnedByOther(body.phone(), profile.username())
                            .flatMap(phoneTaken -> {
                                if (phoneTaken) {
                                    return Mono.error(
                                        new SmsError("The phone number already exists", null,
                                            "problemDetail.sms.phone.has.exists", null)
                                    );
                                }
                                // The limiter wraps a Mono of the username, so a permit is taken
                                // before the code is sent, and transformDeferred builds the
                                // operator per subscription. A denied permit (RequestNotPermitted)
                                // becomes a RateLimitExceededException, and the token
                                // sendVerificationCode emits is answered with 202 Accepted.
                                return Mono.just(profile.username())
                                    .transformDeferred(sendCodeRateLimiter(profile.username(),
                                        request))
                                    .flatMap(ignored -> phoneVerificationService.sendVerificationCode(
                                        body.phone()))
                                    .onErrorMap(RequestNotPermitted.class,
                                        RateLimitExceededException::new);
                            });
                    })
                    .flatMap(token -> ServerResponse.accepted()
                        .bodyValue(new SendPhoneCodeResponse(token)));
            });
    }

    /**
     * Form errors are rendered back onto the page with status 200 instead of failing the request,
     * so the user can correct the input.
     */
    private Mono<ServerResponse> completeProfile(ServerRequest request) {
        return currentProfile()
            .flatMap(profile -> {
                if (!isPhoneRequired(profile)) {
                    return redirectToNextStep(request, profile.username());
                }
                return request.formData().flatMap(formData -> {
                    var form = new CompletePhoneProfileForm(
                        formData.getFirst(PHONE_FIELD),
                        formData.getFirst(PHONE_CODE_FIELD),
                        formData.getFirst(PHONE_TOKEN_FIELD)
                    );
                    var bindingResult =
                        ValidationUtils.validate(form, "form", validator, request.exchange());
                    // Only the first failing field is reported, checked in the order phone, code,
                    // token. A missing token is reported against the code field, with a prompt to
                    // send a code first.
                    if (bindingResult.hasFieldErrors(PHONE_FIELD)) {
                        return renderFormError(form, PHONE_FIELD, "form.error.phoneInvalid",
                            "Enter a valid phone number.");
                    }
                    if (bindingResult.hasFieldErrors(PHONE_CODE_FIELD)) {
                        return renderFormError(form, PHONE_CODE_FIELD, "form.error.codeRequired",
                            "Enter the phone verification code.");
                    }
                    if (bindingResult.hasFieldErrors(PHONE_TOKEN_FIELD)) {
                        return renderFormError(form, PHONE_CODE_FIELD, "form.error.codeInvalid",
                            "Send a verification code before continuing.");
                    }
                    return verifyAndSave(request, profile.username(), form);
                });
            });
    }

    private Mono<ServerResponse> verifyAndSave(ServerRequest request, String username,
        CompletePhoneProfileForm form) {
        // The verify limiter is taken before the token lookup, so every submission counts against
        // it whether or not the code is right. switchIfEmpty catches a token lookup that yields
        // nothing, and also any later empty result, such as a redirect URI that resolves to
        // nothing.
        return Mono.just(username)
            .transformDeferred(verifyCodeRateLimiter(username, request))
            .flatMap(ignored -> phoneVerificationService.getCodeToken(form.phoneToken()))
            .flatMap(codeToken -> validateProof(request, username, form, codeToken))
            .switchIfEmpty(Mono.defer(() -> renderFormError(form, PHONE_CODE_FIELD,
                "form.error.codeInvalid", "The verification code is invalid or expired.")))
            .onErrorResume(RequestNotPermitted.class, error -> renderFormError(form,
                PHONE_CODE_FIELD, "form.error.rateLimitExceeded",
                "Too many attempts. Try again later."))
            .onErrorResume(PhoneAlreadyTakenException.class, error -> renderFormError(form,
                PHONE_FIELD, "form.error.phoneTaken",
                "This phone number is already used by another user."));
    }

    /**
     * Both the phone and the code must match what was stored with the token. For example, if the
     * token was issued for number A and the form now holds B, the phoneChanged error asks for a
     * new code.
     */
    private Mono<ServerResponse> validateProof(ServerRequest request, String username,
        CompletePhoneProfileForm form, PhoneCodeToken codeToken) {
        if (!StringUtils.equals(form.phone(), codeToken.getPhone())) {
            return renderFormError(form, PHONE_FIELD, "form.error.phoneChanged",
                "The phone number changed. Send a new verification code.");
        }
        if (!StringUtils.equals(form.phoneCode(), codeToken.getCode())) {
            return renderFormError(form, PHONE_CODE_FIELD, "form.error.codeInvalid",
                "The verification code is invalid or expired.");
        }
        // The token is removed only after the phone is saved, and defer keeps the removal and
        // redirect calls from starting before then. If the save fails with
        // PhoneAlreadyTakenException, the token remains.
        return updatePhone(username, form.phone())
            .then(Mono.defer(() -> phoneVerificationService.removeCodeToken(form.phoneToken())))
            .then(Mono.defer(() -> redirectToNextStep(request, username)));
    }

    /**
     * defer makes each retry fetch the user again, so a retried update starts from the latest
     * stored version. The backoff retries up to 3 times, starting near 100 ms, only for
     * OptimisticLockingFailureException; other errors pass straight through.
     */
    private Mono<Void> updatePhone(String username, String phone) {
        return Mono.defer(() -> client.get(User.class, username)
            .flatMap(user -> {
                // A user who already has a phone is left unchanged, and the Mono completes empty.
                if (StringUtils.isNotBlank(user.getSpec().getPhone())) {
                    return Mono.empty();
                }
                // Ownership is checked again at save time, because the number may have been taken
                // by another user after the code was sent.
                return phoneOwnedByOther(phone, username)
                    .flatMap(phoneTaken -> {
                        if (phoneTaken) {
                            return Mono.error(new PhoneAlreadyTakenException());
                        }
                        user.getSpec().setPhone(phone);
                        return client.update(user).then();
                    });
            }))
            .retryWhen(Retry.backoff(3, Duration.ofMillis(100))
                .filter(OptimisticLockingFailureException.class::isInstance));
    }

    /**
     * Lists users with this exact spec.phone who aren't being deleted, drops the given username,
     * and emits true if any remain. The same check serves both send-code and the save.
     */
    private Mono<Boolean> phoneOwnedByOther(String phone, String username) {
        var listOptions = ListOptions.builder()
            .andQuery(Queries.equal("spec.phone", phone))
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        return client.listAll(User.class, listOptions, ExtensionUtil.defaultSort())
            .filter(user -> !StringUtils.equals(username, user.getMetadata().getName()))
            .hasElements();
    }

    /**
     * Reads the authenticated name from the reactive security context, then loads the user and the
     * "user" system setting together. It yields nothing without an authentication, and zip yields
     * nothing if either lookup is empty.
     */
    private Mono<CurrentProfile> currentProfile() {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .map(Authentication::getName)
            .flatMap(username -> Mono.zip(
                    userService.getUser(username),
                    systemConfigFetcher.fetch("user", SystemSetting.User.class)
                )
                .map(tuple -> new CurrentProfile(username, tuple.getT1(), tuple.getT2()))
            );
    }

    private Mono<ServerResponse> renderForm(CompletePhoneProfileForm form) {
        var bindingResult = new BeanPropertyBindingResult(form, "form");
        return ServerResponse.ok()
            .render("complete_profile_phone", bindingResult.getModel());
    }

    /**
     * getModel exposes the form under "form" together with its binding result, so the template can
     * show both the entered values and the one rejected field.
     */
    private Mono<ServerResponse> renderFormError(CompletePhoneProfileForm form, String field,
        String code, String defaultMessage) {
        var bindingResult = new BeanPropertyBindingResult(form, "form");
        bindingResult.rejectValue(field, code, defaultMessage);
        return ServerResponse.ok()
            .render("complete_profile_phone", bindingResult.getModel());
    }

    /**
     * Answers 302 with the location ProfileCompletionFlow picks for this user after this step.
     */
    private Mono<ServerResponse> redirectToNextStep(ServerRequest request, String username) {
        return profileCompletionFlow.getRedirectUri(username, request.exchange())
            .flatMap(uri -> ServerResponse.status(HttpStatus.FOUND)
                .location(uri)
                .build());
    }

    private <T> RateLimiterOperator<T> sendCodeRateLimiter(String username,
        ServerRequest request) {
        var key =
            "send-phone-verification-code-" + username + "-" + IpAddressUtils.getIpAddress(request);
        return RateLimiterOperator.of(
            rateLimiterRegistry.rateLimiter(key, "send-phone-verification-code"));
    }

    /**
     * Separate from the send limiter, so verification attempts and code sends are counted
     * independently for the same user and IP.
     */
    private <T> RateLimiterOperator<T> verifyCodeRateLimiter(String username,
        ServerRequest request) {
        var key = "verify-phone-" + username + "-" + IpAddressUtils.getIpAddress(request);
        return RateLimiterOperator.of(rateLimiterRegistry.rateLimiter(key, "verify-phone"));
    }

    /**
     * Required only when the setting is exactly TRUE (null counts as false) and the user's phone
     * is blank. Once a phone is saved, every handler redirects onward.
     */
    private static boolean isPhoneRequired(CurrentProfile profile) {
        return Boolean.TRUE.equals(profile.setting().getMustVerifyPhoneOnRegistration())
            && StringUtils.isBlank(profile.user().getSpec().getPhone());
    }

    /**
     * The body and the form use the same phone pattern, so a number accepted for sending also
     * passes form validation.
     */
    record SendPhoneCodeBody(
        @NotBlank
        @Pattern(regexp = "^(?:(?:\\+|00)86)?1[3-9]\\d{9}$", message = "{problemDetail.sms.phone.formatter.error}")
        String phone
    ) {
    }

    record SendPhoneCodeResponse(String token) {
    }

    /**
     * Built with getFirst from the form data, so a missing field becomes null and fails NotBlank.
     */
    record CompletePhoneProfileForm(
        @NotBlank
        @Pattern(regexp = "^(?:(?:\\+|00)86)?1[3-9]\\d{9}$", message = "{problemDetail.sms.phone.formatter.error}")
        String phone,
        @NotBlank
        String phoneCode,
        @NotBlank
        String phoneToken
    ) {
    }

    /**
     * The signed-in username, the loaded user and the user setting, bundled for use within one
     * request.
     */
    private record CurrentProfile(
        String username,
        User user,
        SystemSetting.User setting
    ) {
    }

    /**
     * Thrown only by updatePhone's ownership check to leave the save chain. verifyAndSave turns it
     * into a phoneTaken form error.
     */
    private static final class PhoneAlreadyTakenException extends RuntimeException {
    }
}
