/*
 * Unchecked exception, a kind of IllegalStateException, carrying only a message.
 */
package run.halo.post.resrict.read.starter.exception;

public class RetryException extends IllegalStateException {
    public RetryException(String s) {
        super(s);
    }
}
