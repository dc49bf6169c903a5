/*
 * Bundles an answer record with the post and single page it relates to in one Lombok bean, with
 * accessors, a builder and both constructors.
 */
package run.halo.post.resrict.read.starter.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.post.resrict.read.starter.extension.AnswerRecord;

/**
 * 回答验证原数据记录
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AnswerRecordRes {
    private AnswerRecord record;
    private Post post;
    private SinglePage singlePage;
}
