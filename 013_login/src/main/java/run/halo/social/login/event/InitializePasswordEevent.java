package run.halo.social.login.event;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;
import run.halo.app.core.extension.User;

/**
 * Published when a user created at a social sign-in gets its first, generated password.
 */
@Getter
public class InitializePasswordEevent extends ApplicationEvent {

    private final User user;

    private final String password;

    public InitializePasswordEevent(Object source, User user, String password) {
        super(source);
        this.user = user;
        this.password = password;
    }
}
