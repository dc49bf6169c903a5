/*
 * Holds one listed form template: the stored template, its owner as a contributor, and a status
 * with the visit count, all filled in by the listing endpoint through the generated builder.
 */
package run.halo.contact.form.formtemplate;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import run.halo.contact.form.Contributor;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class ListedFormTemplate {
    @Schema(requiredMode = REQUIRED)
    private FormTemplate formTemplate;

    @Schema(requiredMode = REQUIRED)
    private Contributor owner;

    private Status status;
}
