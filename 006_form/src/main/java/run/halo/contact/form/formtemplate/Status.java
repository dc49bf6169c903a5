package run.halo.contact.form.formtemplate;

import lombok.Data;

/**
 * visitCount stays null when the template has no visit counter.
 */
@Data
public class Status {

    /**
     * Visit count of the form template.
     */
    private Integer visitCount;
}
