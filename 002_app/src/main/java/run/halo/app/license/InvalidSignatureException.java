package run.halo.app.license;

/**
 * A licence server reply whose signature does not verify.
 */
public class InvalidSignatureException extends RuntimeException {
}
