package run.halo.maxkb;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.core.GrantedAuthority;

/**
 * Reads role names from granted authorities.
 */
public final class AuthorityUtils {

    public static final String ROLE_PREFIX = "ROLE_";

    public static final String SUPER_ROLE_NAME = "super-role";

    private AuthorityUtils() {
    }

    /**
     * The role names of the authorities that are roles, e.g. ROLE_editor gives editor.
     */
    public static Set<String> authoritiesToRoles(
        Collection<? extends GrantedAuthority> authorities) {
        return authorities.stream()
            .map(GrantedAuthority::getAuthority)
            .filter(authority -> authority != null && authority.startsWith(ROLE_PREFIX))
            .map(authority -> authority.substring(ROLE_PREFIX.length()))
            .collect(Collectors.toSet());
    }

    public static boolean containsSuperRole(Set<String> roles) {
        return roles.contains(SUPER_ROLE_NAME);
    }
}
