/*
 * Injects a script into the page head that publishes, as a JSON array in a global variable, the
 * form templates that are set to display on the current request path. process calls
 * autoContactFormHtml, which collects getAutoFormTemplates into a list, serializes it and wraps it
 * in a script tag that is appended to the head model. Templates are filtered in two stages: while
 * listing, a template is kept only if it has a display config, a display form other than "none"
 * and a non-blank route type; then by route, where "all" always passes and any other type needs
 * the request path to match one of its patterns. One routeMatcher is built with the component and
 * shared by every request.
 */
package run.halo.contact.form;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Throwables;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.server.PathContainer;
import org.springframework.stereotype.Component;
import org.springframework.util.RouteMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.util.pattern.PathPatternParser;
import org.springframework.web.util.pattern.PathPatternRouteMatcher;
import org.springframework.web.util.pattern.PatternParseException;
import org.thymeleaf.context.Contexts;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.model.IModel;
import org.thymeleaf.model.IModelFactory;
import org.thymeleaf.processor.element.IElementModelStructureHandler;
import org.thymeleaf.web.IWebRequest;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.theme.dialect.TemplateHeadProcessor;
import run.halo.contact.form.formtemplate.FormTemplate;

@Slf4j
@Component
@RequiredArgsConstructor
public class AutoContactFormWidget implements TemplateHeadProcessor {
    private final ReactiveExtensionClient client;
    /**
     * Created once when the field is initialized and reused for every request and rule.
     */
    private final RouteMatcher routeMatcher = createRouteMatcher();

    @Override
    public Mono<Void> process(ITemplateContext context, IModel model,
        IElementModelStructureHandler structureHandler) {
        // collectList emits a list even when no template qualifies, so the script is always added,
        // holding an empty array in that case.
        return this.autoContactFormHtml(context)
            .doOnNext(html -> {
                IModelFactory modelFactory = context.getModelFactory();
                model.add(modelFactory.createText(html));
            })
            .then();
    }

    private Mono<String> autoContactFormHtml(ITemplateContext context) {
        return getAutoFormTemplates(context)
            .collectList()
            .map(autoFormTemplateConfig -> {
                // The builder class has no getters, so the @JsonProperty fields formId and
                // displayFormConfig form each element of the array.
                var json = JsonUtils.objectToJson(autoFormTemplateConfig);
                return """
                    <script class="pjax">
                        var autoContactFrom = %s
                    </script>
                    """.formatted(json);
            });
    }

    private Flux<AutoFormTemplateConfig> getAutoFormTemplates(ITemplateContext context) {
        return client.list(FormTemplate.class,
                formTemplate -> {
                    FormTemplate.DisplayFormConfig displayFormConfig =
                        formTemplate.getSpec().getDisplayFormConfig();
                    if (Objects.isNull(displayFormConfig)) {
                        return false;
                    }
                    // A missing display form, or the value "none" in any letter case, hides the
                    // template.
                    if (displayFormConfig.getDisplayForm() == null || "none".equalsIgnoreCase(
                        displayFormConfig.getDisplayForm().getValue())) {
                        return false;
                    }
                    // Requiring a non-null route type here is what lets the later filter call
                    // getRouteType() without a null check.
                    return displayFormConfig.getRouteType() != null
                        && StringUtils.hasText(displayFormConfig.getRouteType().getValue());
                },
                null)
            .filter(formTemplate -> {
                FormTemplate.DisplayFormConfig displayFormConfig =
                    formTemplate.getSpec().getDisplayFormConfig();
                // For example, route type "ALL" passes on any path; any other type falls through
                // to the route rules.
                return "all".equalsIgnoreCase(displayFormConfig.getRouteType().getValue())
                    || !mismatchedRoute(context, displayFormConfig.getRoute());
            })
            .map(formTemplate -> {
                FormTemplate.DisplayFormConfig displayFormConfig =
                    formTemplate.getSpec().getDisplayFormConfig();
                return AutoFormTemplateConfig.builder()
                    .formId(formTemplate.getMetadata().getName())
                    .displayFormConfig(displayFormConfig)
                    .build();
            });
    }

    /**
     * Returns true when the request path matches none of the rules; outside a web context it
     * returns false, so the template is shown there.
     */
    public boolean mismatchedRoute(ITemplateContext context, List<String> rules) {
        if (!Contexts.isWebContext(context)) {
            return false;
        }
        final IWebRequest request = Contexts.asWebContext(context).getExchange().getRequest();
        String requestPath = request.getRequestPath();
        final RouteMatcher.Route requestRoute = this.routeMatcher.parseRoute(requestPath);
        // An empty or missing rule list matches nothing, so a template whose route type is not
        // "all" is hidden there.
        return rules == null
            || rules.stream().noneMatch(rule -> isMatchedRoute(requestRoute, rule));
    }

    private boolean isMatchedRoute(RouteMatcher.Route requestRoute, String rule) {
        try {
            // Each rule is parsed as a path pattern on every call, so an invalid pattern surfaces
            // here as a PatternParseException.
            return this.routeMatcher.match(rule, requestRoute);
        } catch (PatternParseException e) {
            log.warn("Parse route pattern [{}] failed", rule, Throwables.getRootCause(e));
            // An unparsable rule counts as a non-match, so the other rules are still tried.
            return false;
        }
    }

    RouteMatcher createRouteMatcher() {
        PathPatternParser parser = new PathPatternParser();
        // HTTP path options use '/' as the separator and URL-decode path segments.
        parser.setPathOptions(PathContainer.Options.HTTP_PATH);
        return new PathPatternRouteMatcher(parser);
    }

    @Builder
    static class AutoFormTemplateConfig {
        @JsonProperty
        String formId;
        @JsonProperty
        FormTemplate.DisplayFormConfig displayFormConfig;
    }
}
