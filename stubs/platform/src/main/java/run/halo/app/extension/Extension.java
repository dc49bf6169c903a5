package run.halo.app.extension;

/**
 * Platform stand-in: an object of a registered kind, kept in the extension store.
 */
public interface Extension {

    String getApiVersion();

    void setApiVersion(String apiVersion);

    String getKind();

    void setKind(String kind);

    MetadataOperator getMetadata();
}
