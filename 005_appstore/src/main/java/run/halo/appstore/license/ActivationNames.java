package run.halo.appstore.license;

import java.util.Locale;

/**
 * Names the one Activation of each Store application.
 */
public final class ActivationNames {

    private ActivationNames() {
    }

    /**
     * The same name for the same application, distinct for names that differ only in case: for
     * example "app-vrSqF" gives "activation-app-vrsqf-" and the hex hash of "app-vrSqF".
     */
    public static String forApp(String appName) {
        return "activation-" + appName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-")
            + "-" + Integer.toHexString(appName.hashCode());
    }
}
