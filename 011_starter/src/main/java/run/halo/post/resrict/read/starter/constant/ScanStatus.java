/*
 * Three scan states: init, timeout and completed.
 */
package run.halo.post.resrict.read.starter.constant;

public enum ScanStatus {
    init,timeout,completed
}
