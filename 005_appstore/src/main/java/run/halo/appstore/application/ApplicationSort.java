package run.halo.appstore.application;

/**
 * Sort options for the public application repository.
 */
public enum ApplicationSort {
    RECENTLY_UPDATED, NEWLY_CREATED
}
