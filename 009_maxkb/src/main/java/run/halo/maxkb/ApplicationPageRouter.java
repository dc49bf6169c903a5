/*
 * Serves two public pages under /maxkb-apps: a grouped list of applications and a single
 * application's chat page. Both handlers load Application extensions through the reactive
 * extension client. They keep only those ApplicationService allows for the caller, whose name and
 * roles come from the reactive security context. Each then renders a theme template, using the
 * theme's resolved name or a fixed default. A request with no security context counts as lacking
 * permission, so such callers see an empty list and get FORBIDDEN on a single app.
 */
package run.halo.maxkb;

import java.util.HashMap;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.theme.TemplateNameResolver;
import run.halo.maxkb.extension.Application;
import run.halo.maxkb.record.GroupListedApplication;
import run.halo.maxkb.service.ApplicationService;

@Component
@AllArgsConstructor
public class ApplicationPageRouter {

    private final MaxKBConfigGetter maxKBConfigGetter;
    private final TemplateNameResolver templateNameResolver;
    private final ReactiveExtensionClient client;
    private final ApplicationService applicationService;


    /**
     * Exposes both routes as a Spring bean. The {id} path segment is used as the Application's
     * metadata name in the fetch below.
     */
    @Bean
    RouterFunction<ServerResponse> maxKBRouterFunction() {
        return RouterFunctions.route()
            .GET("/maxkb-apps/{id}", this::renderMaxKBAppPage)
            .GET("/maxkb-apps", this::renderMaxKBAppListPage)
            .build();
    }

    /**
     * Loads every Application in the default sort and checks permission per item asynchronously
     * with filterWhen. It collects the survivors and groups them with ApplicationService before
     * rendering. If nothing passes, an empty grouped list is still rendered rather than an error.
     */
    private Mono<ServerResponse> renderMaxKBAppListPage(ServerRequest request) {
        return client.listAll(Application.class, new ListOptions(), ExtensionUtil.defaultSort())
            .filterWhen(this::hasPermission)
            .collectList()
            .map(applicationService::convertToGroupList)
            .flatMap(apps -> renderAppListTemplate(request, apps));
    }

    private Mono<ServerResponse> renderMaxKBAppPage(ServerRequest request) {
        var id = request.pathVariable("id");
        // fetch completes empty when no Application has this name, and filterWhen also empties the
        // stream on denial. switchIfEmpty therefore turns both a missing app and a forbidden one
        // into the same FORBIDDEN error.
        return client.fetch(Application.class, id)
            .filterWhen(this::hasPermission)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.FORBIDDEN, "没有权限")))
            .flatMap(app -> renderAppTemplate(request, app));
    }


    /**
     * Converts the caller's granted authorities into role names and asks ApplicationService
     * whether that user name and those roles may see the application. defaultIfEmpty(false) makes
     * an absent security context a denial instead of an empty result, which filterWhen would
     * otherwise also treat as false.
     */
    private Mono<Boolean> hasPermission(Application application) {
        return getCurrentUser()
            .map(auth -> {
                var roles = AuthorityUtils.authoritiesToRoles(auth.getAuthorities());
                return applicationService.hasPermission(auth.getName(), roles, application);
            })
            .defaultIfEmpty(false);
    }


    private Mono<Authentication> getCurrentUser() {
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication);
    }

    /**
     * The external MaxKB URL is read when the handler runs, before the template name resolves.
     * "maxkb-chat" is used when the theme provides no template of its own.
     */
    private Mono<ServerResponse> renderAppTemplate(ServerRequest request, Application application) {
        var externalUrl = maxKBConfigGetter.getExternalUrl();
        return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), "maxkb-chat")
            .flatMap(templateName -> {
                var model = new HashMap<String, Object>();
                model.put("chatApp", application);
                model.put("maxkbBaseUrl", externalUrl);
                // Built from the application's metadata name, so an app named "demo" yields
                // "/ui/chat/demo". It is meant to be joined to maxkbBaseUrl in the template.
                model.put("chatAppUri",
                    "/ui/chat/" + application.getMetadata().getName());
                return ServerResponse.ok().render(templateName, model);
            });
    }

    private Mono<ServerResponse> renderAppListTemplate(ServerRequest request,
        List<GroupListedApplication> applications) {
        // Falls back to the "maxkb-apps" template, exposing the grouped applications under the
        // model key "apps".
        return templateNameResolver.resolveTemplateNameOrDefault(request.exchange(), "maxkb-apps")
            .flatMap(templateName -> {
                var model = new HashMap<String, Object>();
                model.put("apps", applications);
                return ServerResponse.ok().render(templateName, model);
            });
    }
}
