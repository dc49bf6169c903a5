package run.halo.maxkb.service;

import java.util.List;
import java.util.Set;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.maxkb.extension.Application;
import run.halo.maxkb.record.GroupListedApplication;

/**
 * <p>Application Service.</p>
 */
public interface ApplicationService {

    /**
     * <p>Synchronize all applications.</p>
     *
     * @return A Mono object for the result.
     */
    Mono<Void> sync();

    /**
     * <p>Check if user has permission on application.</p>
     *
     * @param username The current user's name.
     * @param roles The current user's roles.
     * @param application The application to check.
     * @return Whether the user has permission.
     */
    boolean hasPermission(String username, Set<String> roles, Application application);

    /**
     * <p>Get an application by its ID.</p>
     *
     * @param id The ID of the application.
     * @return A Mono object containing the application, if found.
     */
    Mono<Application> getById(String id);

    /**
     * <p>Converts a list of Application objects to a list of GroupListedApplication objects.</p>
     *
     * @param applications The list of Application objects to be converted.
     * @return A list of GroupListedApplication objects.
     */
    List<GroupListedApplication> convertToGroupList(List<Application> applications);

    /**
     * <p>List all groups in applications.</p>
     *
     * @return List of groups.
     */
    Flux<String> listAllGroups();
}
