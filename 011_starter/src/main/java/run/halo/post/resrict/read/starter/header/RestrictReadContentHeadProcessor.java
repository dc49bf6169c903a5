/*
 * Adds the restricted-reading widget's assets to the head of rendered theme pages as a template
 * head processor. process builds two text fragments and appends them to the head model: a fixed
 * script and stylesheet block from getScripts, and an optional inline style block from getStyle.
 * The shared placeholder helper fills both, the first with the plugin version and the second with
 * the colour values from the "basic" settings group. The style block appears only when those
 * settings carry CSS variables that are enabled.
 */
package run.halo.post.resrict.read.starter.header;

import java.util.Properties;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.PropertyPlaceholderHelper;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.model.IText;
import org.thymeleaf.processor.element.IElementModelStructureHandler;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.plugin.PluginContext;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.app.theme.dialect.TemplateHeadProcessor;
import run.halo.post.resrict.read.starter.entity.setting.PostRestrictConfig;

@Component
@AllArgsConstructor
public class RestrictReadContentHeadProcessor implements TemplateHeadProcessor {


    /**
     * Replaces ${name} markers from a Properties source; with this two-argument constructor Spring
     * leaves any marker that has no matching key untouched instead of failing.
     */
    static final PropertyPlaceholderHelper PROPERTY_PLACEHOLDER_HELPER =
        new PropertyPlaceholderHelper("${", "}");

    private final PluginContext pluginContext;

    private final ReactiveSettingFetcher settingFetcher;

    @Override
    public Mono<Void> process(ITemplateContext context,
        IModel model,
        IElementModelStructureHandler structureHandler) {
        IModelFactory factory = context.getModelFactory();
        // Neither Mono runs until it is subscribed; building them here only describes the work,
        // and each adds its text node to the model as a side effect when it emits.
        Mono<IText> createStyle = getStyle()
            .map(factory::createText)
            .doOnNext(model::add);

        Mono<IText> createScripts = getScripts()
            .map(factory::createText)
            .doOnNext(model::add);
        // Subscribes to the scripts first and the style second, so the script and stylesheet link
        // always precede the inline style in the head; when getStyle completes empty, only the
        // scripts are added and the returned Mono still completes normally.
        return createScripts.then(createStyle).then();
    }

    private Mono<String> getScripts() {
        final var properties = new Properties();
        // The version is appended as a query parameter to both asset URLs, so each plugin version
        // gets distinct URLs and a browser does not reuse assets cached under an older version.
        properties.setProperty("version", pluginContext.getVersion());

        var injectTags =
            PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders("""
                <!-- restricted-reading start -->
                <script src="/plugins/restricted-reading/assets/static/content-restrict-widget.iife.js?version=${version}"></script>
                <link rel="stylesheet" href="/plugins/restricted-reading/assets/static/var.css?version=${version}" />
                <!-- restricted-reading end -->
                """, properties);
        return Mono.just(injectTags);
    }

    private Mono<String> getStyle() {
        // Each step can end the chain without a value: missing settings, a null cssStyle, null
        // cssVars or a disabled flag all complete empty, and process then adds no style element.
        return settingFetcher.fetch("basic", PostRestrictConfig.class)
            .mapNotNull(PostRestrictConfig::getCssStyle)
            .mapNotNull(PostRestrictConfig.CssStyle::getCssVars)
            .filter(PostRestrictConfig.CssVars::isEnabled)
            .map(cssVars -> {
                // Jackson turns the CssVars fields into key-value pairs, so a field such as
                // primaryColor fills the ${primaryColor} marker below; the dark* keys fill both
                // the media-query block and the class-based dark block.
                var properties = JsonUtils.mapper().convertValue(cssVars, Properties.class);
                return PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders("""
                    <style>
                        :root {
                            --halo-restrict-widget-primary-color: ${primaryColor};
                            --halo-restrict-widget-primary-subtle-color: ${primarySubtleColor};
                            --halo-restrict-widget-secondary-color: ${secondaryColor};
                            --halo-restrict-widget-light-color: ${lightColor};
                            --halo-restrict-widget-title-color: ${titleColor};
                            --halo-restrict-widget-title-subtle-color: ${titleSubtleColor};
                            --halo-restrict-widget-modal-bg-color: ${modalBgColor};
                        }
                    
                        @media (prefers-color-scheme: dark) {
                        .color-scheme-auto,
                            [data-color-scheme='auto'] content-restrict-widget {
                                color-scheme: dark;
                                --halo-restrict-widget-primary-color: ${darkPrimaryColor};
                                --halo-restrict-widget-primary-subtle-color: ${darkPrimarySubtleColor};
                                --halo-restrict-widget-secondary-color: ${darkSecondaryColor};
                                --halo-restrict-widget-light-color: ${darkLightColor};
                                --halo-restrict-widget-title-color: ${darkTitleColor};
                                --halo-restrict-widget-title-subtle-color: ${darkTitleSubtleColor};
                                --halo-restrict-widget-modal-bg-color: ${darkModalBgColor};
                            }
                        }
                    
                        .color-scheme-dark,
                        .dark,
                        [data-color-scheme='dark'] content-restrict-widget {
                            color-scheme: dark;
                            --halo-restrict-widget-primary-color: ${darkPrimaryColor};
                            --halo-restrict-widget-primary-subtle-color: ${darkPrimarySubtleColor};
                            --halo-restrict-widget-secondary-color: ${darkSecondaryColor};
                            --halo-restrict-widget-light-color: ${darkLightColor};
                            --halo-restrict-widget-title-color: ${darkTitleColor};
                            --halo-restrict-widget-title-subtle-color: ${darkTitleSubtleColor};
                            --halo-restrict-widget-modal-bg-color: ${darkModalBgColor};
                        }
                    </style>
                    """,
                    properties
                );
            });
    }
}
