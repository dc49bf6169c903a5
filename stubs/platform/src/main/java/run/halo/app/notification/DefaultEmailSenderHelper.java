package run.halo.app.notification;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Platform stand-in: sends through the SMTP server of the settings; where no host is set, the
 * sender logs each mail instead of sending it.
 */
@Slf4j
@Component
public class DefaultEmailSenderHelper implements EmailSenderHelper {

    @Override
    public JavaMailSender createJavaMailSender(EmailSenderConfig config) {
        var sender = StringUtils.hasText(config.getHost()) ? new JavaMailSenderImpl()
            : new LoggingMailSender();
        sender.setHost(config.getHost());
        if (config.getPort() != null) {
            sender.setPort(config.getPort());
        }
        sender.setUsername(config.getUsername());
        sender.setPassword(config.getPassword());
        var props = new Properties();
        props.put("mail.smtp.auth", String.valueOf(StringUtils.hasText(config.getUsername())));
        if ("SSL".equalsIgnoreCase(config.getEncryption())) {
            props.put("mail.smtp.ssl.enable", "true");
        } else if ("TLS".equalsIgnoreCase(config.getEncryption())) {
            props.put("mail.smtp.starttls.enable", "true");
        }
        sender.setJavaMailProperties(props);
        return sender;
    }

    @Override
    public MimeMessagePreparator createMimeMessagePreparator(EmailSenderConfig config, String to,
        String subject, String rawBody, String htmlBody) {
        return message -> {
            var helper = new MimeMessageHelper(message, true, "UTF-8");
            if (StringUtils.hasText(config.getSender())) {
                helper.setFrom(config.getSender(), config.getDisplayName());
            }
            helper.setTo(to);
            helper.setSubject(subject);
            helper.setText(rawBody, htmlBody);
        };
    }

    /**
     * Logs the mails it is given instead of sending them.
     */
    static class LoggingMailSender extends JavaMailSenderImpl {

        @Override
        protected void doSend(MimeMessage[] messages, Object[] originalMessages) {
            for (var message : messages) {
                try {
                    log.info("Mail stand-in (no SMTP host set), not sent: to {}, subject {}:\n{}",
                        List.of(message.getAllRecipients()), message.getSubject(),
                        text(message.getContent()));
                } catch (MessagingException | IOException e) {
                    throw new MailSendException("Failed to read the mail", e);
                }
            }
        }

        private static String text(Object content) throws MessagingException, IOException {
            if (content instanceof Multipart multipart) {
                var text = new StringBuilder();
                for (int i = 0; i < multipart.getCount(); i++) {
                    text.append(text(multipart.getBodyPart(i).getContent()));
                }
                return text.toString();
            }
            return String.valueOf(content);
        }
    }
}
