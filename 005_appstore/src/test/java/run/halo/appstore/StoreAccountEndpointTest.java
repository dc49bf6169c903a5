package run.halo.appstore;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import org.junit.jupiter.api.Test;
import run.halo.app.extension.Secret;
import run.halo.appstore.credential.StoreCredentialService;

class StoreAccountEndpointTest extends AppStoreTestSupport {

    private void accountStatus(String status) {
        web.get().uri(API + "/accounts/-").exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.status").isEqualTo(status);
    }

    @Test
    void bindsAValidTokenAndUnbindsIt() {
        accountStatus("unbound");
        web.put().uri(API + "/accounts/-/token").bodyValue(Map.of("token", " " + TOKEN + " "))
            .exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.status").isEqualTo("bound")
            .jsonPath("$.account.name").isEqualTo("demo");
        assertThat(client.fetch(Secret.class, StoreCredentialService.SECRET_NAME).orElseThrow()
            .getStringData()).containsEntry("token", TOKEN);
        accountStatus("bound");

        web.delete().uri(API + "/accounts/-/token").exchange().expectStatus().isNoContent();
        accountStatus("unbound");
    }

    @Test
    void refusesTokensTheStoreRejectsOrThatSpanLinesAndSavesNone() {
        web.put().uri(API + "/accounts/-/token").bodyValue(Map.of("token", "pat-unknown"))
            .exchange().expectStatus().value(status -> assertThat(status).isEqualTo(422));
        web.put().uri(API + "/accounts/-/token").bodyValue(Map.of("token", TOKEN + "\nx"))
            .exchange().expectStatus().isBadRequest();
        assertThat(client.fetch(Secret.class, StoreCredentialService.SECRET_NAME)).isEmpty();
        accountStatus("unbound");
    }

    @Test
    void showsAStoredTokenTheStoreNoLongerTakesAsInvalid() {
        bindToken();
        var secret = client.fetch(Secret.class, StoreCredentialService.SECRET_NAME).orElseThrow();
        secret.setStringData(Map.of("token", "pat-revoked"));
        client.update(secret);
        accountStatus("invalid");
    }
}
