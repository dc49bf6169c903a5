/*
 * HTTP 409 error that StoreAccountService raises when saving a token hits a conflict. It carries a
 * fixed problem type URI and a message code that it passes to its localized base class together
 * with a default message.
 */
package run.halo.appstore.account;

import java.net.URI;

import org.springframework.http.HttpStatus;

import run.halo.appstore.problem.LocalizedResponseStatusException;

public class StoreCredentialConflictException extends LocalizedResponseStatusException {

    public static final URI TYPE = URI.create("https://www.halo.run/probs/store-credential-conflict");
    private static final String MESSAGE_CODE = "problemDetail.appstore.account.credential.conflict";

    public StoreCredentialConflictException() {
        super(HttpStatus.CONFLICT, "The Store credential was changed concurrently.", MESSAGE_CODE);
        setType(TYPE);
    }
}
