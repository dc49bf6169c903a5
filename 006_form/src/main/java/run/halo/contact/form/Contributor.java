package run.halo.contact.form;

import lombok.Data;

/**
 * The owner of a form template as the listing shows it: the user's name, display name and
 * avatar.
 */
@Data
public class Contributor {

    private String name;

    private String displayName;

    private String avatar;
}
