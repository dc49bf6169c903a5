/*
 * Two constants, comment and reply, naming kinds of comment.
 */
package run.halo.post.resrict.read.starter.constant;

public enum CommentType {
    comment,reply
}
