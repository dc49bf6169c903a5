/*
 * Manages LDAP data sources stored through Halo's reactive extension client and copies directory
 * users into local User extensions. Synchronization fetches every matching directory entry page by
 * page over one LDAP connection, persists the source with status doing, upserts each user, then
 * refetches the source and marks it ok or error while removing the mask-as-sync label. Create and
 * update first run checkLdap and, for enabled sources, set status ok and add the mask-as-sync
 * label; update, delete and disable refuse a source whose status is doing. Listing users and
 * deleting a source's users rely on the role-names annotation and the ldap-source-metadata-name
 * label attached to synced users.
 */
package run.halo.ladp.login.service.impl;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.SearchControls;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.LdapOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.core.support.LdapOperationsCallback;
import org.springframework.ldap.core.support.SingleContextSource;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.query.SearchScope;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Role;
import run.halo.app.core.extension.RoleBinding;
import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.ladp.login.constant.LdapSearchScope;
import run.halo.ladp.login.constant.LdapStatus;
import run.halo.ladp.login.entity.query.LdapSourceQuery;
import run.halo.ladp.login.entity.query.UserQuery;
import run.halo.ladp.login.entity.response.UserEntity;
import run.halo.ladp.login.extension.LdapSource;
import run.halo.ladp.login.ldap.context.MyLdapContextSource;
import run.halo.ladp.login.ldap.handle.MyNameClassPairCallbackHandle;
import run.halo.ladp.login.service.LdapService;

@Service
@RequiredArgsConstructor
@Slf4j
public class LdapServiceImpl implements LdapService {

    private final ReactiveExtensionClient client;

    private final UserService userService;

    /**
     * Page size for LDAP paged results; the paging loop in getLdapUserList also uses it to detect
     * a short, final page.
     */
    private final static int pageSize = 100;

    @Override
    public Mono<LdapSource> sync(String ldapMetaName) {
        // The name is trimmed before lookup; an unknown source ends the chain with a plain
        // RuntimeException rather than a 400.
        return client.fetch(LdapSource.class, ldapMetaName.trim())
                .switchIfEmpty(Mono.error(new RuntimeException("source not found!")))
                .flatMap(this::syncOne);
    }

    @Override
    public Mono<LdapSource> syncOne(LdapSource ldapSource) {
        log.info("******************ldap sync start******************");
        // getLdapUserList runs its blocking LDAP search as soon as syncOne is called, not on
        // subscription; its failures come back as Mono.error, so the onErrorResume below still
        // marks the source error.
        return getLdapUserList(ldapSource).flatMap(arr -> {
            log.info("******************user length:" + arr.size() + "******************");
            // Persisting status doing before any user is written is what makes update, delete and
            // disable reject this source while the sync runs.
            ldapSource.setStatus(LdapStatus.doing);
            // The updated source is discarded and the fetched list is re-emitted so that each
            // entry is upserted concurrently by syncUser.
            return client.update(ldapSource)
                    .map(ls -> arr)
                    .flatMapMany(Flux::fromIterable)
                    .flatMap(this::syncUser)
                    .collectList()
                    .flatMap(userList -> client.fetch(LdapSource.class, ldapSource.getMetadata().getName())
                            .flatMap(ls -> {
                                log.info("同步完成，修改状态");
                                ls.getSpec().setLastSynInstant(Instant.now());
                                ls.setStatus(LdapStatus.ok);
                                // The label is removed from the map returned by nullSafeLabels,
                                // the same way create and update add it, so the update below
                                // writes the source without it.
                                Map<String, String> lables = MetadataUtil.nullSafeLabels(ls);
                                if (lables.containsKey("plugin-ldap-login/mask-as-sync")) {
                                    lables.remove("plugin-ldap-login/mask-as-sync");
                                }
                                return client.update(ls);
                            }));
        })
                .onErrorResume(err -> client.fetch(LdapSource.class, ldapSource.getMetadata().getName())
                        .flatMap(ls -> {
                            ls.getSpec().setLastSynInstant(Instant.now());
                            ls.setStatus(LdapStatus.error);
                            Map<String, String> lables = MetadataUtil.nullSafeLabels(ls);
                            if (lables.containsKey("plugin-ldap-login/mask-as-sync")) {
                                lables.remove("plugin-ldap-login/mask-as-sync");
                            }
                            return client.update(ls);
                        })
                        .then(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, err.getMessage()))));
    }

    /**
     * Reads every entry of the configured object classes under the source's base and returns the
     * users built by the callback handler, or Mono.error on any exception.
     */
    Mono<List<User>> getLdapUserList(LdapSource ldapSource) {
        try {
            LdapSource.LdapSourceSpec spec = ldapSource.getSpec();

            // 创建 LdapContextSource
            LdapContextSource contextSource = new MyLdapContextSource(ldapSource);

            // 构建查询过滤条件
            OrFilter orFilter = new OrFilter();
            // Builds one equality test per comma-separated class, e.g. "person,inetOrgPerson"
            // encodes as (|(objectClass=person)(objectClass=inetOrgPerson)); duplicates collapse
            // because the values go into a set.
            Set<String> objectClassSet = StringUtils.commaDelimitedListToSet(spec.getUserObjectClass());
            for (String objectClass : objectClassSet) {
                orFilter.or(new EqualsFilter("objectClass", objectClass));
            }

            // 分页搜索
            PagedResultsDirContextProcessor processor = new PagedResultsDirContextProcessor(pageSize);

            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(getScope(spec.getSearchScope()).getId());

            // One handler is reused for every page, so its list accumulates users across pages.
            MyNameClassPairCallbackHandle handle = new MyNameClassPairCallbackHandle(ldapSource);
            List<User> userList = SingleContextSource.doWithSingleContext(contextSource,
                    new LdapOperationsCallback<List<User>>() {
                        @Override
                        public List<User> doWithLdapOperations(LdapOperations operations) {
                            // Loops while the server reports more results and the list has grown
                            // by a full page each time: after page one holds 100 entries, 100 ==
                            // 100*1 continues; if page two adds 40, 140 != 200 stops.
                            int page = 0;
                            do {
                                // The empty name searches from the base configured on the context
                                // source.
                                operations.search("", orFilter.encode(), searchControls, handle, processor);
                                ++page;
                            } while (processor.hasMore() && handle.getList().size() == pageSize * page);
                            return handle.getList();
                        }
                    });
            return Mono.just(userList);
        } catch (Exception e) {
            // Exceptions are turned into Mono.error rather than thrown, so callers handle them
            // inside the reactive chain.
            log.error("ldap get user error:", e);
            return Mono.error(e);
        }
    }

    /**
     * Synchronize to local database.
     */
    private Mono<User> syncUser(User userTemp) {
        // Updates the local user with the same metadata name as the directory entry, or creates
        // one when none exists.
        return client.fetch(User.class, userTemp.getMetadata().getName()).flatMap(local -> {
            // Directory labels are merged into the local ones; same keys take the directory value
            // and other local labels stay.
            Map<String, String> lalbels = local.getMetadata().getLabels();
            if (lalbels == null) {
                lalbels = new HashMap<>();
            }
            lalbels.putAll(userTemp.getMetadata().getLabels());
            local.getMetadata().setLabels(lalbels);

            // Email, display name and email-verified always follow the directory; phone changes
            // only when the directory value is non-blank.
            User.UserSpec spec = local.getSpec();
            spec.setEmail(userTemp.getSpec().getEmail());
            spec.setDisplayName(userTemp.getSpec().getDisplayName());
            spec.setEmailVerified(userTemp.getSpec().isEmailVerified());

            if (StringUtils.hasText(userTemp.getSpec().getPhone())) {
                spec.setPhone(userTemp.getSpec().getPhone());
            }
            // Bio keeps the local value and falls back to the directory one only when the local
            // bio is null.
            spec.setBio(spec.getBio() != null ? spec.getBio() : userTemp.getSpec().getBio());
            local.setSpec(spec);
            // A null password is replaced with an empty string before the update.
            if (local.getSpec().getPassword() == null) {
                local.getSpec().setPassword("");
            }
            return client.update(local);
        }).switchIfEmpty(createUser(userTemp));
    }

    /**
     * Creates the user with an empty password and the roles listed as a JSON array in its
     * role-names annotation, e.g. ["editor","guest"] gives {"editor","guest"}; an empty array
     * gives no roles.
     */
    private Mono<User> createUser(User user) {
        user.getSpec().setPassword("");
        String role = user.getMetadata().getAnnotations().get("rbac.authorization.halo.run/role-names");
        List<String> roleNames = JsonUtils.jsonToObject(role, new TypeReference<List<String>>() {
        });
        if (!roleNames.isEmpty()) {
            return userService.createUser(user, new HashSet<>(roleNames));
        }
        return userService.createUser(user, Set.of());
    }

    /**
     * Reconciles role bindings to the given list: with roles [a,b] and existing bindings for a and
     * c, a is kept, the user is removed from c (deleting c if no subject remains, else updating
     * it), and a binding for b is created.
     */
    private Mono<User> createRoleBind(String username, List<String> roles) {
        return client.get(User.class, username).flatMap(user -> {
            Set<RoleBinding> bindingsToUpdate = new HashSet<>();
            Set<RoleBinding> bindingsToDelete = new HashSet<>();
            Set<String> existingRoles = new HashSet<>();
            return client.list(RoleBinding.class, RoleBinding.containsUser(username), null)
                    .doOnNext(roleBinding -> {
                        String roleName = roleBinding.getRoleRef().getName();
                        if (roles.contains(roleName)) {
                            // no need to update, the role is existing
                            existingRoles.add(roleName);
                            return;
                        }
                        // remove role
                        roleBinding.getSubjects().removeIf(RoleBinding.Subject.isUser(username));
                        if (CollectionUtils.isEmpty(roleBinding.getSubjects())) {
                            bindingsToDelete.add(roleBinding);
                        } else {
                            bindingsToUpdate.add(roleBinding);
                        }
                    })
                    .thenMany(Flux.fromIterable(bindingsToUpdate)
                            .flatMap(client::update))
                    // delete
                    .thenMany(Flux.fromIterable(bindingsToDelete)
                            .flatMap(client::delete))
                    // create role
                    .thenMany(Flux.fromStream(() -> {
                                var mutableRoles = new HashSet<>(roles);
                                mutableRoles.removeAll(existingRoles);
                                return mutableRoles.stream()
                                        .map(roleName -> RoleBinding.create(username, roleName));
                            })
                            .flatMap(client::create))
                    .then(Mono.just(user));
        });
    }

    /**
     * Only subtree maps to SUBTREE; every other configured scope searches one level below the
     * base.
     */
    private SearchScope getScope(LdapSearchScope ldapSearchScope) {
        switch (ldapSearchScope) {
            case subtree:
                return SearchScope.SUBTREE;
            default:
                return SearchScope.ONELEVEL;
        }
    }

    /**
     * Tests connectivity with the same filter and scope as a sync but a count limit of 1; it emits
     * true or a 400 error, never false.
     */
    @Override
    public Mono<Boolean> checkLdap(LdapSource ldapSource) {
        try {
            LdapSource.LdapSourceSpec spec = ldapSource.getSpec();

            // 创建 LdapContextSource
            LdapContextSource contextSource = new MyLdapContextSource(ldapSource);

            // 创建 LdapTemplate
            LdapTemplate ldapTemplate = new LdapTemplate(contextSource);

            // 构建查询过滤条件
            OrFilter orFilter = new OrFilter();
            Set<String> objectClassSet = StringUtils.commaDelimitedListToSet(spec.getUserObjectClass());
            for (String objectClass : objectClassSet) {
                orFilter.or(new EqualsFilter("objectClass", objectClass));
            }

            SearchControls searchControls = new SearchControls();
            searchControls.setCountLimit(1);
            searchControls.setSearchScope(getScope(spec.getSearchScope()).getId());

            MyNameClassPairCallbackHandle handle = new MyNameClassPairCallbackHandle(ldapSource);
            ldapTemplate.search("", orFilter.encode(), searchControls, handle);
        } catch (Exception e) {
            return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "连接异常"));
        }
        return Mono.just(true);
    }

    @Override
    public Mono<ListResult<LdapSource>> search(LdapSourceQuery sourceQuery) {
        // Delegates filtering, ordering and paging of stored sources to the query object.
        return client.list(LdapSource.class, sourceQuery.toPredicate(),
                sourceQuery.toComparator(), sourceQuery.getPage(), sourceQuery.getSize());
    }

    @Override
    public Mono<LdapSource> create(LdapSource ldapSource) {
        // The filter on the check result only passes true, so the switchIfEmpty below reports an
        // empty result as a connection error.
        return this.checkLdap(ldapSource).filter(Boolean::booleanValue)
                .flatMap(verify -> {
                    // Only enabled sources get status ok and the mask-as-sync label; disabled ones
                    // are stored as given.
                    if (ldapSource.isEnable()) {
                        Map<String, String> labels = MetadataUtil.nullSafeLabels(ldapSource);
                        ldapSource.setStatus(LdapStatus.ok);
                        labels.put("plugin-ldap-login/mask-as-sync", "true");
                    }
                    return client.create(ldapSource);
                }).switchIfEmpty(Mono.error(
                        new ResponseStatusException(HttpStatus.BAD_REQUEST, "连接异常")));
    }

    @Override
    public Mono<LdapSource> update(String name, LdapSource ldapSource) {
        // The connection check uses the incoming spec, while the stored record is found by the
        // name argument, so the body's metadata is not written.
        return this.checkLdap(ldapSource).filter(Boolean::booleanValue)
                .flatMap(verify -> client.fetch(LdapSource.class, name)
                        .flatMap(old -> {
                            if (LdapStatus.doing.equals(old.getStatus())) {
                                return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "同步中不能编辑"));
                            }
                            // Spec, enable flag, auto-create flag and setting are copied onto the
                            // stored object; its metadata and status are kept apart from the
                            // status set below.
                            old.setSpec(ldapSource.getSpec());
                            old.setEnable(ldapSource.isEnable());
                            old.setAutoCreate(ldapSource.isAutoCreate());
                            old.setSetting(ldapSource.getSetting());
                            // An enabled source is reset to ok and labelled mask-as-sync, the same
                            // marking create applies.
                            if (!old.getStatus().equals(LdapStatus.doing) && old.isEnable()) {
                                old.setStatus(LdapStatus.ok);
                                Map<String, String> labels = MetadataUtil.nullSafeLabels(old);
                                labels.put("plugin-ldap-login/mask-as-sync", "true");
                            }
                            return client.update(old);
                        }).switchIfEmpty(
                                Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "没有找到数据源"))
                        )).switchIfEmpty(
                        Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "连接异常")));
    }

    @Override
    public Mono<LdapSource> delete(String name) {
        // A missing source and one with status doing both end in the same 400 error.
        return client.fetch(LdapSource.class, name)
                .filter(ldapSource -> !ldapSource.getStatus().equals(LdapStatus.doing))
                .flatMap(client::delete)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "无法移除")));
    }

    @Override
    public Mono<LdapSource> disable(String name) {
        // Disabling has the same doing guard as delete and reports a missing source as a 400.
        return client.fetch(LdapSource.class, name)
                .filter(ldapSource -> !LdapStatus.doing.equals(ldapSource.getStatus()))
                .doOnNext(ldapSource -> {
                    ldapSource.setEnable(false);
                })
                .flatMap(client::update)
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "无法禁用")));
    }

    @Override
    public Mono<LdapSource> enable(String name) {
        // Enabling has no status guard and completes empty when the source does not exist.
        return client.fetch(LdapSource.class, name)
                .doOnNext(ldapSource -> {
                    ldapSource.setEnable(true);
                })
                .flatMap(client::update);
    }

    @Override
    public Mono<LdapSource> get(String name) {
        // Completes empty when no source has this name.
        return client.fetch(LdapSource.class, name);
    }

    @Override
    public Mono<ListResult<UserEntity>> searchUsers(UserQuery userQuery) {
        // Loads one page of users, then resolves each user's role names into Role objects.
        return client.list(User.class, userQuery.toPredicate(),
                userQuery.toComparator(), userQuery.getPage(), userQuery.getSize())
                .flatMap(list -> {
                    return Flux.fromIterable(list.getItems())
                            .flatMapSequential(user -> {
                                UserEntity userEntity = UserEntity.builder().user(user).build();
                                // get roles detail
                                Set<String> roleNames = roleNames(user);

                                return Flux.fromIterable(roleNames)
                                        .flatMapSequential(roleName -> client.fetch(Role.class, roleName))
                                        .collectList()
                                        .doOnNext(roles -> {
                                            userEntity.setRoles(roles);
                                        })
                                        .then(Mono.just(userEntity));
                            })
                            .collectList()
                            .map(userEntities -> new ListResult<>(list.getPage(), list.getSize(),
                                    list.getTotal(), userEntities));
                });
    }

    /**
     * Reads the role-names annotation as a JSON array into a set, returning an empty set when it
     * is missing or blank.
     */
    Set<String> roleNames(User user) {
        Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(user);
        String roleNamesJson = annotations.get("rbac.authorization.halo.run/role-names");
        if (!StringUtils.hasText(roleNamesJson)) {
            return Set.of();
        }
        return JsonUtils.jsonToObject(roleNamesJson, new TypeReference<Set<String>>() {
        });
    }

    @Override
    public Mono<LdapSource> deleteUser(String name) {
        // Completes empty for an unknown source; otherwise deletes the matching users and emits
        // the source.
        return client.fetch(LdapSource.class, name)
                .flatMap(source -> {
                    return client.list(User.class, user -> {
                                Map<String, String> labels = MetadataUtil.nullSafeLabels(user);
                                Map<String, String> annotations = MetadataUtil.nullSafeAnnotations(user);
                                // Users whose role-names text contains "super-role" anywhere, as a
                                // substring of any listed name, are never deleted, even if they
                                // belong to this source.
                                if (annotations.containsKey("rbac.authorization.halo.run/role-names")) {
                                    String roles = annotations.get("rbac.authorization.halo.run/role-names");
                                    if (StringUtils.hasText(roles) && roles.contains("super-role")) {
                                        return false;
                                    }
                                }
                                // A user matches only when its ldap-source-metadata-name label
                                // equals this source's metadata name.
                                if (labels.containsKey("plugin-ldap-login/ldap-source-metadata-name")) {
                                    if (source.getMetadata().getName()
                                            .equals(labels.get("plugin-ldap-login/ldap-source-metadata-name"))) {
                                        return true;
                                    }
                                }
                                return false;
                            }, null)
                            .flatMap(client::delete)
                            .collectList()
                            .then(Mono.just(source));
                });
    }
}
