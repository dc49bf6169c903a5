/*
 * Request body holding two strings, kind and oid, with Lombok accessors.
 */
package run.halo.post.resrict.read.starter.entity.request;

import lombok.Data;

@Data
public class PayRecordRequest {
    private String kind;
    private String oid;
}
