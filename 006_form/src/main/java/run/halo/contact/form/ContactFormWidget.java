/*
 * Adds a script tag and a stylesheet link for the contact form's assets to the head of theme pages
 * rendered through Halo's head processing. contactFormHtml fills the placeholders of a fixed
 * snippet with the plugin's version and static path. process then appends the result to the head
 * model as one text node.
 */
package run.halo.contact.form;

import java.util.Properties;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.plugin.PluginContext;
import run.halo.app.theme.dialect.TemplateHeadProcessor;

@Component
@AllArgsConstructor
public class ContactFormWidget implements TemplateHeadProcessor {

    /**
     * Replaces ${name} placeholders with the values found in a Properties object.
     */
    private final PropertyPlaceholderHelper PROPERTY_PLACEHOLDER_HELPER = new PropertyPlaceholderHelper("${", "}");

    private static final String CONTACT_STATIC_SOURCE_PATH = "/plugins/PluginContactForm/assets/static";
    private final PluginContext pluginContext;

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
        IElementModelStructureHandler structureHandler) {
        // inject the contact form script and stylesheet into the page head
        return Mono.just(contactFormHtml())
            .doOnNext(html -> {
                IModelFactory modelFactory = context.getModelFactory();
                model.add(modelFactory.createText(html));
            })
            .then();
    }

    private String contactFormHtml() {
        var properties = new Properties();
        // The version goes into each asset URL as a query parameter, so a new plugin version
        // yields new URLs and browsers load fresh files instead of cached copies.
        properties.setProperty("version", pluginContext.getVersion());
        properties.setProperty("pluginStaticPath", CONTACT_STATIC_SOURCE_PATH);

        var template = """
            <script src="${pluginStaticPath}/contact-form.iife.js?version=${version}"></script>
            <link rel="stylesheet" href="${pluginStaticPath}/style.css?version=${version}" />
            """;

        return PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders(template, properties);
    }

}
