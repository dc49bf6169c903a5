/*
 * Exposes application lookups to theme templates under the name maxKBFinder. A single lookup goes
 * straight to the extension client. The per-user list first resolves the user's roles, then scans
 * every Application in default sort order. It keeps those that ApplicationService lets that user
 * and role set use, and hands the survivors to ApplicationService to be grouped.
 */
package run.halo.maxkb.finders;

import java.util.HashSet;
import java.util.List;

import lombok.AllArgsConstructor;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.RoleService;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.theme.finders.Finder;
import run.halo.maxkb.extension.Application;
import run.halo.maxkb.record.GroupListedApplication;
import run.halo.maxkb.service.ApplicationService;

@Finder("maxKBFinder")
@AllArgsConstructor
public class MaxKBFinderImpl implements MaxKBFinder {

    private final ApplicationService applicationService;

    private final ReactiveExtensionClient client;

    private final RoleService roleService;

    public Mono<Application> getById(String id) {
        return client.fetch(Application.class, id);
    }

    @Override
    public Mono<List<GroupListedApplication>> listGrantedForUser(String username) {
        // Roles are collected once, before the scan, and each permission check gets its own
        // HashSet copy of that list; a user with no roles still reaches every check, with an empty
        // set.
        return roleService.getRolesByUsername(username)
            .collectList()
            .flatMap(roles -> client.listAll(Application.class, new ListOptions(), ExtensionUtil.defaultSort())
                .filter(app -> applicationService.hasPermission(username, new HashSet<>(roles), app))
                .collectList()
                .map(applicationService::convertToGroupList));
    }

}
