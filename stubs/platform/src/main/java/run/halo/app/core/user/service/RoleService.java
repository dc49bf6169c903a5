package run.halo.app.core.user.service;

import reactor.core.publisher.Flux;

/**
 * Platform stand-in: the roles of users.
 */
public interface RoleService {

    Flux<String> getRolesByUsername(String username);
}
