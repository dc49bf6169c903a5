package run.halo.app.infra.exception;

/**
 * Platform stand-in: a user that does not exist, answered with 404.
 */
public class UserNotFoundException extends NotFoundException {

    public UserNotFoundException(String username) {
        super("User " + username + " was not found");
    }
}
