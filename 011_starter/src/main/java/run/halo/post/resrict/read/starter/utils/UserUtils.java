/*
 * Builds a placeholder user with metadata name "ghost" and a display name that marks it as a
 * deleted user, wrapped in a Mono.
 */
package run.halo.post.resrict.read.starter.utils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.Metadata;

public class UserUtils {

    public static Mono<User> ghostUser() {
        // Each call creates a new instance, so changes made by one caller don't affect another.
        User user = new User();
        User.UserSpec userSpec = new User.UserSpec();
        userSpec.setDisplayName("已删除用户");
        Metadata m = new Metadata();
        m.setName("ghost");
        user.setMetadata(m);
        user.setSpec(userSpec);
        return Mono.just(user);
    }
}
