package run.halo.app.license;

/**
 * A licence code that does not have its three parts.
 */
public class MalformedLicenseCodeException extends RuntimeException {
}
