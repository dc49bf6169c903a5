/*
 * Three encryption mode constants: none, compatibility and safe.
 */
package run.halo.post.resrict.read.starter.constant;

public enum EncryptMode {
    none,compatibility,safe
}
