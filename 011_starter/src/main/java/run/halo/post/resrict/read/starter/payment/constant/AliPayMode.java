/*
 * Names the two Alipay modes, publicKey and certificate, as enum constants.
 */
package run.halo.post.resrict.read.starter.payment.constant;

public enum AliPayMode {

    publicKey,
    certificate;
}
