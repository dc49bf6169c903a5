package run.halo.app.search;

/**
 * Platform stand-in: the engine behind the site's search.
 */
public interface SearchEngine {

    boolean available();
}
