/*
 * Bundles a metadata name, kind and answer value, with Lombok-generated accessors.
 */
package run.halo.post.resrict.read.starter.request;

import lombok.Data;

@Data
public class AnswerCheckRequest {
    private String objMetadataName;
    private String kind;
    private String answerVal;
}
