/*
 * Lists the reasons an installation needs the user's consent; each is written to and read from
 * JSON as its hyphenated value string.
 */
package run.halo.appstore.installation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum InstallationConfirmationReason {
    ADOPT_EXISTING_LOCAL("adopt-existing-local"),
    DEVELOPMENT_OVERWRITE("development-overwrite"),
    DOWNGRADE("downgrade");

    private final String value;

    InstallationConfirmationReason(String value) {
        this.value = value;
    }

    @JsonValue
    public String value() {
        return value;
    }

    @JsonCreator
    public static InstallationConfirmationReason fromValue(String value) {
        for (var reason : values()) {
            if (reason.value.equals(value)) {
                return reason;
            }
        }
        throw new IllegalArgumentException("Unknown confirmation reason: " + value);
    }
}
