package run.halo.app.core.user.service;

import java.time.Instant;
import lombok.Value;

/**
 * Platform stand-in: a code sent to a phone, and when it stops counting.
 */
@Value
public class PhoneCodeToken {
    String phone;
    String code;
    Instant expiresAt;
}
