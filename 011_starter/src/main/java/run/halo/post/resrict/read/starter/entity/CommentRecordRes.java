/*
 * Groups a comment record with its user, post and single page in a Lombok data bean, built
 * fluently or through the all-argument constructor.
 */
package run.halo.post.resrict.read.starter.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.post.resrict.read.starter.extension.CommentRecord;

/**
 * 评论验证原数据记录
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CommentRecordRes {
    private CommentRecord record;
    private User user;
    private Post post;
    private SinglePage singlePage;
}
