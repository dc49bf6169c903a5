/*
 * Sends ecommerce HTML emails using the stored settings of the site's default email notifier. A
 * call to send fetches the sender config and stops quietly when it is absent or disabled.
 * Otherwise it builds a site map (url, title, logo) from system settings, merges it into the
 * caller's variables under "site", and renders a classpath Thymeleaf template with the result.
 * Rendering and SMTP delivery run together in one callable on a dedicated scheduler, and any
 * failure there is logged and becomes an empty completion.
 */
package run.halo.app.ecommerce.notification;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.dialect.SpringStandardDialect;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.StringTemplateResolver;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.infra.ExternalUrlSupplier;
import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.EmailSenderHelper;
import run.halo.app.notification.NotifierConfigStore;

@Slf4j
@Component
@RequiredArgsConstructor
public class EcommerceEmailSender {

    /**
     * The notifier whose stored sender settings are reused here; the warning in send also names it
     * as the JSON key of the settings secret.
     */
    private static final String NOTIFIER_NAME = "default-email-notifier";
    /**
     * Combined with the suffix in renderTemplate, the template name "order-paid" resolves to
     * classpath:mail-templates/ecommerce/order-paid.html.
     */
    private static final String TEMPLATE_PATH_PREFIX = "mail-templates/ecommerce/";
    private static final String TEMPLATE_SUFFIX = ".html";

    private final NotifierConfigStore notifierConfigStore;
    private final EmailSenderHelper emailSenderHelper;
    private final ExternalUrlSupplier externalUrlSupplier;
    private final ExternalLinkProcessor externalLinkProcessor;
    private final SystemConfigFetcher systemConfigFetcher;
    private final ResourceLoader resourceLoader;
    /**
     * The scheduler that doSend subscribes on, so blocking template rendering and SMTP calls run
     * there rather than on the subscribing thread.
     */
    @Qualifier("ecommerceEmailScheduler")
    private final Scheduler emailScheduler;

    /**
     * Built once per instance. The string resolver treats the text passed to process as the
     * template itself, which is why renderTemplate reads the file and hands over its content
     * instead of a name.
     */
    private final TemplateEngine templateEngine = createTemplateEngine();

    private static TemplateEngine createTemplateEngine() {
        var engine = new TemplateEngine();
        var resolver = new StringTemplateResolver();
        resolver.setTemplateMode(TemplateMode.HTML);
        engine.setTemplateResolver(resolver);
        engine.setDialect(new SpringStandardDialect());
        return engine;
    }

    /**
     * Completes empty without sending when the config node is empty or enable is false. The
     * context map must not be null, because enrichContext copies it; the caller's map itself is
     * never modified.
     */
    public Mono<Void> send(String toEmail, String subject, String templateName,
                           Map<String, Object> context) {
        if (log.isDebugEnabled()) {
            log.debug("Preparing ecommerce email: template='{}', to='{}', subject='{}', contextKeys={}",
                templateName, toEmail, subject, context.keySet());
        }

        // If this Mono is empty, the lambda never runs and send completes empty. An error here is
        // not swallowed, unlike failures inside doSend.
        return notifierConfigStore.fetchSenderConfig(NOTIFIER_NAME)
            .flatMap(configNode -> {
                if (configNode.isEmpty()) {
                    log.warn("No email sender config found for '{}' (notifier-setting-secret key='{}.json'), "
                            + "skipping ecommerce email send.",
                        NOTIFIER_NAME, NOTIFIER_NAME);
                    return Mono.empty();
                }
                // Maps the raw JSON node onto the helper's config type with the shared mapper, so
                // the field names in the stored JSON must match that type.
                var config = JsonUtils.DEFAULT_JSON_MAPPER.convertValue(
                    configNode, EmailSenderHelper.EmailSenderConfig.class);
                if (!config.isEnable()) {
                    log.debug("Email notifier '{}' is disabled (enable=false), skipping ecommerce email send.",
                        NOTIFIER_NAME);
                    return Mono.empty();
                }
                log.debug("Fetched email sender config: host={}, port={}, sender={}, encryption={}",
                    config.getHost(), config.getPort(), config.getSender(), config.getEncryption());

                // The site values are fetched on every send, so changes to the title, logo or URL
                // show up in the next email without a restart.
                return buildSiteContext()
                    .flatMap(site -> doSend(toEmail, subject, templateName,
                        enrichContext(context, site), config));
            });
    }

    /**
     * Yields nothing, and so no email is sent, if getBasic is empty. The url becomes "" when no
     * external URL is available, and the logo goes through processLink before it reaches the
     * template.
     */
    private Mono<Map<String, Object>> buildSiteContext() {
        return systemConfigFetcher.getBasic()
            .map(basic -> {
                var site = new HashMap<String, Object>();
                var siteUrl =
                    Optional.ofNullable(externalUrlSupplier.getRaw()).map(URL::toString).orElse("");
                site.put("url", siteUrl);
                site.put("title", basic.getTitle());
                site.put("logo", externalLinkProcessor.processLink(basic.getLogo()));
                if (log.isDebugEnabled()) {
                    log.debug("Built site context: url={}, title={}", site.get("url"), site.get("title"));
                }
                return site;
            });
    }

    private Map<String, Object> enrichContext(Map<String, Object> context,
                                              Map<String, Object> site) {
        // Copies the map so the caller's map stays untouched; a caller-supplied "site" key is
        // replaced by the site map.
        var enriched = new HashMap<>(context);
        enriched.put("site", site);
        return enriched;
    }

    private Mono<Void> doSend(String toEmail, String subject, String templateName,
                              Map<String, Object> context,
                              EmailSenderHelper.EmailSenderConfig config) {
        // fromCallable defers all work until subscription. The HTML is returned only so that
        // doOnSuccess can log its length, and a new mail sender is created from config on every
        // send.
        return Mono.fromCallable(() -> {
                log.debug("Rendering template '{}'", templateName);
                var htmlBody = renderTemplate(templateName, context);
                log.debug("Template '{}' rendered, length={} chars", templateName, htmlBody.length());

                log.debug("Building MIME message for '{}' via {}:{}",
                    toEmail, config.getHost(), config.getPort());
                var preparator = emailSenderHelper.createMimeMessagePreparator(
                    config, toEmail, subject,
                    "", htmlBody);
                log.debug("Creating JavaMailSender for {}:{}", config.getHost(), config.getPort());
                var mailSender = emailSenderHelper.createJavaMailSender(config);
                log.debug("Sending email '{}' to {} via SMTP {}:{}", templateName, toEmail,
                    config.getHost(), config.getPort());
                mailSender.send(preparator);
                return htmlBody;
            })
            .subscribeOn(emailScheduler)
            .doOnSuccess(html -> log.info(
                "Successfully sent ecommerce email '{}' to {} (subject='{}', htmlLength={})",
                templateName, toEmail, subject, html.length()))
            .doOnError(e -> log.error(
                "Failed to send ecommerce email '{}' to {} (subject='{}'): {}",
                templateName, toEmail, subject, e.getMessage(), e))
            // Send failures are logged and swallowed so callers are not affected
            .onErrorComplete()
            .then();
    }

    /**
     * A missing resource is reported by the first throw, which sits before the try block and so is
     * not wrapped again. Read and Thymeleaf errors are wrapped by the catch. Inside doSend, either
     * exception ends up in onErrorComplete.
     */
    private String renderTemplate(String templateName, Map<String, Object> context) {
        var resourcePath = TEMPLATE_PATH_PREFIX + templateName + TEMPLATE_SUFFIX;
        var classpathLocation = "classpath:" + resourcePath;
        log.debug("Loading template from: {}", classpathLocation);

        var resource = resourceLoader.getResource(classpathLocation);
        if (!resource.exists()) {
            throw new RuntimeException(
                "Template not found: " + classpathLocation
                    + ". Check that " + TEMPLATE_PATH_PREFIX + templateName + TEMPLATE_SUFFIX
                    + " exists in src/main/resources/");
        }

        try (var inputStream = resource.getInputStream()) {
            // Decodes as UTF-8 regardless of the platform's default charset.
            var templateContent = new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
            log.debug("Loaded template '{}': {} chars", resourcePath, templateContent.length());
            var thymeleafContext = new Context();
            // Each map key becomes a top-level template variable; for example, the site title is
            // reachable as ${site.title}.
            thymeleafContext.setVariables(context);
            var result = templateEngine.process(templateContent, thymeleafContext);
            log.debug("Rendered template '{}': {} chars", resourcePath, result.length());
            return result;
        } catch (Exception e) {
            log.error("Failed to load or render template: {}. ClassLoader: {}",
                classpathLocation, getClass().getClassLoader(), e);
            throw new RuntimeException(
                "Failed to load or render template: " + classpathLocation, e);
        }
    }
}
