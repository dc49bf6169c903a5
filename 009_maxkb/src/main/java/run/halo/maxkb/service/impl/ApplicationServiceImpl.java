/*
 * Mirrors the MaxKB application list into Halo Application resources and answers permission,
 * lookup and grouping queries over them. sync fetches each remote application and attaches its
 * access token. It then creates or updates the matching resource, keeping the locally set access
 * rules and group. Once those writes finish, it deletes stored applications whose names were not
 * seen. The visited map is the state shared by these two steps, so deletion must start only after
 * every update has completed.
 */
package run.halo.maxkb.service.impl;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.infra.utils.PathUtils;
import run.halo.maxkb.AuthorityUtils;
import run.halo.maxkb.MaxKBClient;
import run.halo.maxkb.MaxKBConfigGetter;
import run.halo.maxkb.extension.Application;
import run.halo.maxkb.record.ApplicationListVo;
import run.halo.maxkb.record.GroupListedApplication;
import run.halo.maxkb.service.ApplicationService;

@Component
@RequiredArgsConstructor
public class ApplicationServiceImpl implements ApplicationService {

    private final MaxKBClient maxKBClient;

    private final MaxKBConfigGetter maxKBConfigGetter;

    private final ReactiveExtensionClient client;

    @Override
    public Mono<Void> sync() {
        // A concurrent map because flatMap may record names from several threads; its keys are the
        // names seen in this run.
        ConcurrentHashMap<String, String> visited = new ConcurrentHashMap<>();
        Mono<Void> updateMono = maxKBClient.getApplicationList()
            .map(item -> {
                Application app = new Application();
                app.setMetadata(new Metadata());
                // The MaxKB id becomes the resource name, so each remote application maps to one
                // resource across runs.
                app.getMetadata().setName(item.id());
                app.setSpec(new Application.Spec());
                app.getSpec()
                    .setId(item.id())
                    .setName(item.name())
                    .setIcon(processIcon(item.icon()))
                    .setUserId(item.user_id())
                    .setCreateTime(item.create_time())
                    .setUpdateTime(item.update_time())
                    .setDesc(item.desc());
                return app;
            })
            .flatMap(app -> maxKBClient.getApplicationAccessToken(app.getMetadata().getName())
                .doOnNext(token -> app.getSpec().setToken(token.access_token()))
                .thenReturn(app))
            .doOnNext(app -> visited.put(app.getMetadata().getName(), app.getMetadata().getName()))
            .flatMap(app -> client.fetch(Application.class, app.getMetadata().getName())
                .flatMap(existing -> {
                    // Reuses the stored metadata. Access rules and group exist only on the Halo
                    // side, so they are copied from the stored resource instead of being cleared
                    // by the fresh remote data.
                    app.setMetadata(existing.getMetadata());
                    app.getSpec().setApplicationAccess(existing.getSpec().getApplicationAccess())
                            .setGroup(existing.getSpec().getGroup());
                    return client.update(app);
                }).switchIfEmpty(Mono.defer(() -> client.create(app))))
            .then();

        // Deferred so the query sees the names visited by the update step.
        Mono<Void> deleteMono = Mono.defer(() -> client.listAll(Application.class, ListOptions.builder()
                    .fieldQuery(QueryFactory.not(QueryFactory.in("metadata.name", visited.keySet())))
                    .build(), ExtensionUtil.defaultSort())
            .flatMap(client::delete)
            .doOnNext(app -> visited.remove(app.getMetadata().getName()))
            .then());

        // For example, if the remote side returns a and b while a, b and c are stored, only c is
        // deleted.
        return updateMono.then(deleteMono);
    }

    @Override
    public boolean hasPermission(String username, Set<String> roles, Application application) {
        Application.ApplicationAccess access = application.getSpec().getApplicationAccess();
        // Public access grants everyone before any user or role check.
        if (access.isPublicAccess()) {
            return true;
        }

        return evaluateUserPermissions(username, roles, access);
    }

    public Mono<Application> getById(String id) {
        return client.get(Application.class, id);
    }

    @Override
    public List<GroupListedApplication> convertToGroupList(List<Application> applications) {
        // A null or blank group falls under a fixed default label. groupingBy builds a HashMap, so
        // the order of groups is not fixed.
        return applications.stream()
            .collect(Collectors.groupingBy(app -> StringUtils.defaultIfBlank(app.getSpec().getGroup(), "\u672a\u5206\u7ec4")))
            .entrySet()
            .stream().map(entry -> {
                String group = entry.getKey();
                List<ApplicationListVo> apps = entry.getValue().stream()
                    .map(ApplicationListVo::of)
                    .toList();
                return new GroupListedApplication(group, apps);
            })
            .toList();
    }

    @Override
    public Flux<String> listAllGroups() {
        // mapNotNull drops null groups, the filter drops blank ones, and distinct leaves each
        // group once.
        return client
            .listAll(Application.class, new ListOptions(), ExtensionUtil.defaultSort())
                .mapNotNull(application -> application.getSpec().getGroup())
                    .filter(StringUtils::isNotBlank)
                        .distinct();
    }

    /**
     * Grants access on the super role, on a listed username or "*" user, or on a "*" role or any
     * shared role. For example, roles {editor} against access roles {admin, editor} is true. Null
     * lists count as empty.
     */
    private boolean evaluateUserPermissions(String username, Set<String> roles,
        Application.ApplicationAccess props) {
        // Check if the roles contain the super role name.
        if (AuthorityUtils.containsSuperRole(roles)) {
            return true;
        }

        Set<String> users = Optional.ofNullable(props.getUsers()).orElse(Set.of());
        if (users.contains(username) || users.contains("*")) {
            return true;
        }

        Set<String> accessRoles = Optional.ofNullable(props.getRoles()).orElse(Set.of());
        return accessRoles.contains("*")
               || accessRoles.stream().anyMatch(roles::contains);
    }

    /**
     * Absolute icon URIs are returned unchanged. A relative path is appended to the configured
     * external URL.
     */
    private String processIcon(String icon) {
        String externalUrl = maxKBConfigGetter.getExternalUrl();
        if (PathUtils.isAbsoluteUri(icon)) {
            return icon;
        }

        return UriComponentsBuilder.fromUriString(externalUrl)
            .path(icon)
            .build()
            .toString();
    }
}
