/*
 * Binding states of the Store account. @JsonValue serializes each one as its lowercase string, for
 * example BOUND as "bound".
 */
package run.halo.appstore.account;

import com.fasterxml.jackson.annotation.JsonValue;

public enum StoreAccountStatus {
    UNBOUND("unbound"),
    BOUND("bound"),
    INVALID("invalid");

    private final String value;

    StoreAccountStatus(String value) {
        this.value = value;
    }

    @JsonValue
    public String value() {
        return value;
    }
}
