package run.halo.app.notification;

/**
 * Platform stand-in: the user name a notification reason is attributed to.
 */
public record UserIdentity(String name) {

    public static UserIdentity of(String name) {
        return new UserIdentity(name);
    }
}
