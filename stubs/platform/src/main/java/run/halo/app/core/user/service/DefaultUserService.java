package run.halo.app.core.user.service;

import java.time.Instant;
import java.util.Set;
import lombok.RequiredArgsConstructor;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import run.halo.app.core.extension.RoleBinding;
import run.halo.app.core.extension.User;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Platform stand-in: users and their roles over the extension store.
 */
@Component
@RequiredArgsConstructor
public class DefaultUserService implements UserService, RoleService {

    private final ReactiveExtensionClient client;

    private final PasswordEncoder passwordEncoder;

    @Override
    public Mono<User> getUser(String username) {
        return client.fetch(User.class, username);
    }

    @Override
    public Mono<User> createUser(User user, Set<String> roleNames) {
        var spec = user.getSpec();
        if (StringUtils.hasText(spec.getPassword())) {
            spec.setPassword(passwordEncoder.encode(spec.getPassword()));
        }
        if (spec.getRegisteredAt() == null) {
            spec.setRegisteredAt(Instant.now());
        }
        return client.create(user)
            .flatMap(created -> Flux.fromIterable(roleNames)
                .concatMap(role -> client.create(
                    RoleBinding.create(created.getMetadata().getName(), role)))
                .then(Mono.just(created)));
    }

    @Override
    public Mono<User> updateWithRawPassword(String username, String rawPassword) {
        return client.fetch(User.class, username)
            .flatMap(user -> {
                user.getSpec().setPassword(passwordEncoder.encode(rawPassword));
                return client.update(user);
            });
    }

    @Override
    public Flux<String> getRolesByUsername(String username) {
        return client.list(RoleBinding.class, RoleBinding.containsUser(username), null)
            .map(binding -> binding.getRoleRef().getName());
    }
}
