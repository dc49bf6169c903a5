/*
 * Lombok-generated data holder pairing a ScanCodeRecord with a Post and a SinglePage. It can be
 * built through the generated builder or either constructor, with accessors for all three.
 */
package run.halo.post.resrict.read.starter.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.post.resrict.read.starter.extension.ScanCodeRecord;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class QrRecordRes {
    private ScanCodeRecord record;
    private Post post;
    private SinglePage singlePage;
}
