/*
 * Seven restriction kinds: none, login, mp, answer, comment, pay and vip.
 */
package run.halo.post.resrict.read.starter.constant;

public enum RestrictType {
    none,login,mp,answer,comment,pay,vip
}
