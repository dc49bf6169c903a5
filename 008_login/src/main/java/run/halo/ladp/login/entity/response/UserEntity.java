package run.halo.ladp.login.entity.response;

import java.util.List;
import lombok.Builder;
import lombok.Data;
import run.halo.app.core.extension.Role;
import run.halo.app.core.extension.User;

/**
 * A user synchronized from an LDAP source, with the roles it holds.
 */
@Data
@Builder
public class UserEntity {
    private User user;
    private List<Role> roles;
}
