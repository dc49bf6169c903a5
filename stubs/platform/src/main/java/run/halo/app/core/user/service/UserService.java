package run.halo.app.core.user.service;

import java.util.Set;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.User;

/**
 * Platform stand-in: reads and writes users.
 */
public interface UserService {

    /**
     * The user, or empty when there is none of that name.
     */
    Mono<User> getUser(String username);

    /**
     * Creates the user with its password encoded, bound to the given roles.
     */
    Mono<User> createUser(User user, Set<String> roleNames);

    Mono<User> updateWithRawPassword(String username, String rawPassword);
}
