package run.halo.app.core.user.service;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;
import reactor.core.publisher.Mono;

/**
 * Platform stand-in for the SMS service: keeps each code in memory for 10 minutes and logs the
 * code it would have sent by SMS, instead of sending it.
 */
@Slf4j
@Component
public class InMemoryPhoneVerificationService implements PhoneVerificationService {

    private static final Duration CODE_TTL = Duration.ofMinutes(10);

    private final SecureRandom random = new SecureRandom();

    private final Map<String, PhoneCodeToken> tokens = new ConcurrentHashMap<>();

    @Override
    public Mono<String> sendVerificationCode(String phone) {
        return Mono.fromSupplier(() -> {
            tokens.values().removeIf(t -> t.getExpiresAt().isBefore(Instant.now()));
            String code = String.format("%06d", random.nextInt(1_000_000));
            String token = UUID.randomUUID().toString();
            tokens.put(token, new PhoneCodeToken(phone, code, Instant.now().plus(CODE_TTL)));
            log.info("SMS stand-in: verification code {} for phone {}", code, phone);
            return token;
        });
    }

    @Override
    public Mono<PhoneCodeToken> getCodeToken(String token) {
        return Mono.justOrEmpty(token == null ? null : tokens.get(token))
            .filter(t -> t.getExpiresAt().isAfter(Instant.now()));
    }

    @Override
    public Mono<Void> removeCodeToken(String token) {
        return Mono.fromRunnable(() -> tokens.remove(token));
    }
}
