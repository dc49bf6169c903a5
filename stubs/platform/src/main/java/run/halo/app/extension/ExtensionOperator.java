package run.halo.app.extension;

/**
 * Platform stand-in: the older home of the deleted check.
 */
public final class ExtensionOperator {

    private ExtensionOperator() {
    }

    public static boolean isDeleted(Extension extension) {
        return ExtensionUtil.isDeleted(extension);
    }
}
