/*
 * Named release asset with a nested spec name.
 */
package run.halo.appstore.client;

public record StoreReleaseAsset(
    String name,
    Spec spec
) {

    public record Spec(String name) {
    }
}
