package run.halo.app.notification;

import lombok.Data;

import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessagePreparator;

/**
 * Platform stand-in: builds mail senders and messages from a notifier's sender settings.
 */
public interface EmailSenderHelper {

    JavaMailSender createJavaMailSender(EmailSenderConfig config);

    MimeMessagePreparator createMimeMessagePreparator(EmailSenderConfig config, String to,
        String subject, String rawBody, String htmlBody);

    /**
     * Platform stand-in: the settings of the mail notifier. Encryption is NONE, SSL or TLS
     * (STARTTLS).
     */
    @Data
    class EmailSenderConfig {
        private boolean enable;
        private String host;
        private Integer port;
        private String username;
        private String password;
        private String sender;
        private String displayName;
        private String encryption;
    }
}
