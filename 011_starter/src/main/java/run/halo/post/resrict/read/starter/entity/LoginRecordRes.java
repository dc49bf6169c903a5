/*
 * Carries a login record with its single page, user and post in a Lombok bean; the all-argument
 * constructor takes them in field order, with singlePage before user and post.
 */
package run.halo.post.resrict.read.starter.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.post.resrict.read.starter.extension.LoginRecord;

/**
 * 登陆验证原数据记录
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LoginRecordRes {
    private LoginRecord record;
    private SinglePage singlePage;
    private User user;
    private Post post;
}
