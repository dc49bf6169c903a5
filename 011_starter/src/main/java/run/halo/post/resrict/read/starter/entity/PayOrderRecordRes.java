/*
 * Joins a pay order record with its single page, user and post in one Lombok bean; positional
 * construction follows field order: record, singlePage, user, post.
 */
package run.halo.post.resrict.read.starter.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;

/**
 * 支付记录原始信息
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PayOrderRecordRes {
    private PayOrderRecord record;
    private SinglePage singlePage;
    private User user;
    private Post post;
}
