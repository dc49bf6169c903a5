/*
 * An immutable value that names a doc tree node by name, type, version, language flag and an
 * optional doc name; the builder creates it and all five fields decide equality.
 */
package run.halo.doc.model;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.springframework.lang.Nullable;

@EqualsAndHashCode
@ToString
@Builder
@Getter
public final class DocTreeIdentity {

    private final String name;

    private final String type;

    private final String versionName;

    private final boolean markedAsLanguage;

    @Nullable
    private final String docName;
}
