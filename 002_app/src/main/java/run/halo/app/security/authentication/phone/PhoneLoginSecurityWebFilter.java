package run.halo.app.security.authentication.phone;

import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.RedirectServerAuthenticationSuccessHandler;
import org.springframework.security.web.server.context.WebSessionServerSecurityContextRepository;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.PhoneVerificationService;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.security.AuthenticationSecurityWebFilter;

/**
 * Phone sign-in. {@code POST /login/phone/send-code} (form {@code phone}) sends a code and
 * answers 202 with its {@code token}; {@code POST /login/phone} (form {@code phone},
 * {@code code}, {@code token}) signs in the user who owns the phone when the code is right,
 * and redirects to the home page.
 */
@Component
public class PhoneLoginSecurityWebFilter implements AuthenticationSecurityWebFilter {

    private final PhoneVerificationService phoneVerificationService;

    private final AuthenticationWebFilter loginFilter;

    public PhoneLoginSecurityWebFilter(PhoneUserDetailsService phoneUserDetailsService,
        PhoneVerificationService phoneVerificationService) {
        this.phoneVerificationService = phoneVerificationService;
        this.loginFilter = new AuthenticationWebFilter((ReactiveAuthenticationManager) authentication -> {
            var phone = authentication.getName();
            var proof = (PhoneCode) authentication.getCredentials();
            return phoneVerificationService.getCodeToken(proof.token())
                .filter(codeToken -> phone.equals(codeToken.getPhone())
                    && proof.code().equals(codeToken.getCode()))
                .switchIfEmpty(Mono.error(
                    () -> new BadCredentialsException("Invalid verification code")))
                .flatMap(codeToken -> phoneVerificationService.removeCodeToken(proof.token())
                    .then(phoneUserDetailsService.findByPhone(phone)))
                .switchIfEmpty(Mono.error(() -> new BadCredentialsException("Invalid Credentials")))
                .filter(UserDetails::isEnabled)
                .switchIfEmpty(Mono.error(() -> new DisabledException("User is disabled")))
                .map(user -> UsernamePasswordAuthenticationToken.authenticated(user, null,
                    user.getAuthorities()));
        });
        loginFilter.setRequiresAuthenticationMatcher(
            ServerWebExchangeMatchers.pathMatchers(HttpMethod.POST, "/login/phone"));
        loginFilter.setServerAuthenticationConverter(exchange -> exchange.getFormData()
            .filter(form -> form.getFirst("phone") != null)
            .map(form -> UsernamePasswordAuthenticationToken.unauthenticated(
                form.getFirst("phone"),
                new PhoneCode(String.valueOf(form.getFirst("token")),
                    String.valueOf(form.getFirst("code"))))));
        loginFilter.setSecurityContextRepository(new WebSessionServerSecurityContextRepository());
        loginFilter.setAuthenticationSuccessHandler(
            new RedirectServerAuthenticationSuccessHandler("/"));
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        var request = exchange.getRequest();
        if (HttpMethod.POST.equals(request.getMethod())
            && "/login/phone/send-code".equals(request.getPath().value())) {
            return sendCode(exchange);
        }
        return loginFilter.filter(exchange, chain);
    }

    private Mono<Void> sendCode(ServerWebExchange exchange) {
        var response = exchange.getResponse();
        return exchange.getFormData()
            .mapNotNull(form -> form.getFirst("phone"))
            .filter(phone -> !phone.isBlank())
            .flatMap(phoneVerificationService::sendVerificationCode)
            .flatMap(token -> {
                response.setStatusCode(HttpStatus.ACCEPTED);
                response.getHeaders().setContentType(MediaType.APPLICATION_JSON);
                var body = JsonUtils.objectToJson(Map.of("token", token)).getBytes();
                return response.writeWith(Mono.just(response.bufferFactory().wrap(body)));
            })
            .switchIfEmpty(Mono.defer(() -> {
                response.setStatusCode(HttpStatus.BAD_REQUEST);
                return response.setComplete();
            }));
    }

    private record PhoneCode(String token, String code) {
    }
}
