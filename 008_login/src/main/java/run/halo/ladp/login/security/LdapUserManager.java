/*
 * Authenticates form logins against the enabled LDAP sources and maps the result to a Halo user.
 * authenticate first finds the entry by searching each enabled source with that source's bind
 * account. It then proves the password by binding as the entry's DN. After that it reuses or
 * creates the local user, loads its UserDetails and returns an authenticated token. A single Mono
 * carries the User through every step, and a missing or disabled source makes the whole result
 * empty rather than an error.
 */
package run.halo.ladp.login.security;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.naming.directory.SearchControls;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.query.SearchScope;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderNotFoundException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.ladp.login.constant.LdapSearchScope;
import run.halo.ladp.login.extension.LdapSource;
import run.halo.ladp.login.ldap.context.MyLdapContextSource;
import run.halo.ladp.login.ldap.handle.MyNameClassPairCallbackHandle;

@Slf4j
@RequiredArgsConstructor
public class LdapUserManager implements ReactiveAuthenticationManager {

    private final ReactiveExtensionClient client;

    private final UserService userService;

    private final ReactiveUserDetailsService userDetailsService;

    @Override
    public Mono<Authentication> authenticate(Authentication authentication) {
        String userName = authentication.getName();
        // A null or empty password is rejected before any LDAP call.
        if (authentication.getCredentials() == null
                || !StringUtils.hasLength(String.valueOf(authentication.getCredentials()))) {
            return Mono.error(new BadCredentialsException("Invalid credentials"));
        }
        String password = String.valueOf(authentication.getCredentials());
        return findUserByLdap(authentication)
            .switchIfEmpty(Mono.error(() -> new BadCredentialsException("Invalid credentials")))
            .flatMap(user -> {
                // The source name and DN come from labels set by MyNameClassPairCallbackHandle
                // during the search.
                final Optional<String> sourceIdOpt = Optional.ofNullable(user.getMetadata().getLabels())
                        .map(labels -> labels.get("plugin-ldap-login/ldap-source-metadata-name"))
                        .filter(StringUtils::hasText);
                if (sourceIdOpt.isEmpty()) {
                    return Mono.error(new BadCredentialsException("User not bind to LDAP"));
                }
                final String sourceId = sourceIdOpt.get();
                final String dn = user.getMetadata().getLabels().get("plugin-ldap-login/ldap-user-dn");
                if (!StringUtils.hasText(dn)) {
                    return Mono.error(new ProviderNotFoundException("User DN not found"));
                }
                // A missing or disabled source makes this Mono empty, so authenticate completes
                // without a token instead of with an error.
                return client
                        .fetch(LdapSource.class, sourceId)
                        .filter(LdapSource::isEnable)
                        .switchIfEmpty(Mono.empty())
                        .flatMap(source -> Mono.fromCallable(
                                () -> {
                                    // A plain context source that binds as the found DN with the
                                    // submitted password; the base is the user's own DN, so the
                                    // search stays under that entry.
                                    LdapContextSource contextSource = new LdapContextSource();
                                    contextSource.setUrl(source.getSpec().getUri());
                                    contextSource.setBase(dn);
                                    contextSource.setUserDn(dn);
                                    contextSource.setPassword(password);
                                    contextSource.afterPropertiesSet();

                                    final LdapTemplate ldapTemplate = new LdapTemplate(contextSource);
                                    // Spring LDAP then ignores PartialResultException, which can
                                    // be raised when referrals come back.
                                    ldapTemplate.setIgnorePartialResultException(true);
                                    EqualsFilter filter = new EqualsFilter(source.getSpec().getUserNameAttribute(), userName);
                                    // The search results are never read. The call matters because
                                    // opening the context binds as the DN, and a wrong password
                                    // throws, which is mapped to BadCredentialsException below.
                                    ldapTemplate.search(
                                            "",
                                            filter.encode(),
                                            new MyNameClassPairCallbackHandle(source)
                                    );
                                    return user;
                                }).subscribeOn(Schedulers.boundedElastic())
                        )
                        .doOnError(t -> {
                            log.error(
                                    "failed to authenticate with {}, fallback to default username password authentication.",
                                            sourceId, t
                            );
                        })
                        .onErrorResume(t -> {
                            // Any failure in the bind step, LDAP or otherwise, becomes a
                            // BadCredentialsException carrying the original message.
                            return Mono.error(new BadCredentialsException(t.getMessage()));
                        });
            })
            .flatMap(this::createUserIfAbsent)
            .flatMap(this::getUserDetails)
            .map(this::createUsernamePasswordAuthenticationToken);
    }

    /**
     * Looks up the local user by name. An existing user labelled with an LDAP source is reused. An
     * existing unlabelled user is refused, so a local account of the same name is not signed in
     * through LDAP. Only when no user exists is the LDAP user created.
     */
    private Mono<User> createUserIfAbsent(User user) {
        return client.fetch(User.class, user.getMetadata().getName())
            .flatMap(existing -> isBoundToLdap(existing) ? Mono.just(existing)
                : Mono.<User>error(new BadCredentialsException("User not bind to LDAP")))
            .switchIfEmpty(Mono.defer(() -> createUser(user)));
    }

    /**
     * True when the labels carry a non-blank source name.
     */
    private boolean isBoundToLdap(User user) {
        return Optional.ofNullable(user.getMetadata().getLabels())
            .map(labels -> labels.get("plugin-ldap-login/ldap-source-metadata-name"))
            .filter(StringUtils::hasText)
            .isPresent();
    }

    /**
     * Searches every enabled source, filtered by the indexed enabled field, for an entry that
     * matches the username and one of the configured object classes.
     */
    private Mono<User> findUserByLdap(Authentication authentication) {
        String userName = authentication.getName();
        ListOptions listOptions = ListOptions.builder()
                .andQuery(QueryFactory.equal("enabled", Boolean.TRUE.toString()))
                .build();
        // flatMap runs the per-source searches concurrently on boundedElastic. So next() takes
        // whichever source first finds a single match, not necessarily the first in sort order,
        // and cancels the rest. The Mono is empty if no source matches.
        return client.listAll(LdapSource.class, listOptions, ExtensionUtil.defaultSort())
                .flatMap(source -> Mono.fromCallable(
                    () -> {
                        final LdapSource.LdapSourceSpec spec = source.getSpec();
                        LdapContextSource contextSource = new MyLdapContextSource(source);
                        LdapTemplate ldapTemplate = new LdapTemplate(contextSource);
                        OrFilter orFilter = new OrFilter();
                        // Example: the list person,inetOrgPerson with username attribute uid and
                        // user alice gives the filter
                        // (&(|(objectClass=person)(objectClass=inetOrgPerson))(uid=alice)).
                        final Set<String> objectClassSet = StringUtils.commaDelimitedListToSet(spec.getUserObjectClass());
                        for (String s : objectClassSet) {
                            orFilter.or(new EqualsFilter("objectClass", s));
                        }
                        EqualsFilter equalsFilter = new EqualsFilter(spec.getUserNameAttribute(), userName);
                        AndFilter andFilter = new AndFilter();
                        andFilter.and(orFilter).and(equalsFilter);
                        SearchControls searchControls = new SearchControls();
                        searchControls.setSearchScope(getScope(spec.getSearchScope()).getId());
                        MyNameClassPairCallbackHandle handle = new MyNameClassPairCallbackHandle(source);
                        ldapTemplate.search("",
                                andFilter.encode(),
                                searchControls,
                                handle
                        );
                        // Zero matches, or several, give no user for this source. Returning null
                        // makes fromCallable complete empty, so this source is skipped.
                        if (handle.getList().size() == 1) {
                            return handle.getList().get(0);
                        }
                        return null;
                    }).subscribeOn(Schedulers.boundedElastic()))
                    .next();
    }

    /**
     * Creates the local user with an empty password, because this manager checks passwords only by
     * LDAP bind. Roles are parsed from the role annotation: ["editor"] gives the role editor, and
     * an empty array gives no roles.
     */
    private Mono<User> createUser(User user) {
        user.getSpec().setPassword("");
        final String role = user.getMetadata().getAnnotations().get("rbac.authorization.halo.run/role-names");
        List<String> roleNames = JsonUtils.jsonToObject(role, new TypeReference<List<String>>() {});
        if (!roleNames.isEmpty()){
            return userService.createUser(user, new HashSet<>(roleNames));
        }
        return userService.createUser(user, Set.of());
    }

    /**
     * Maps the configured scope: subtree becomes SUBTREE and every other value becomes ONELEVEL,
     * whose id is the matching SearchControls constant.
     */
    private SearchScope getScope (LdapSearchScope scope){
        return switch (scope){
            case subtree -> SearchScope.SUBTREE;
            default -> SearchScope.ONELEVEL;
        };
    }

    /**
     * Loads the UserDetails for the local user's name; an empty result leaves authenticate empty.
     */
    private Mono<UserDetails> getUserDetails(User user) {
        return userDetailsService.findByUsername(user.getMetadata().getName());
    }

    /**
     * The token is marked authenticated and carries the loaded details with their stored password
     * and authorities, not the submitted credentials.
     */
    private UsernamePasswordAuthenticationToken createUsernamePasswordAuthenticationToken(UserDetails userDetails) {
        return UsernamePasswordAuthenticationToken.authenticated(
            userDetails, userDetails.getPassword(), userDetails.getAuthorities()
        );
    }

}
