package run.halo.app.infra.utils;

import java.net.URI;

/**
 * Platform stand-in: helpers for paths and URIs.
 */
public final class PathUtils {

    private PathUtils() {
    }

    /**
     * Tells whether the text is a URI with a scheme, such as https://host/icon.png.
     */
    public static boolean isAbsoluteUri(String uri) {
        if (uri == null || uri.isBlank()) {
            return false;
        }
        try {
            return URI.create(uri).isAbsolute();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
