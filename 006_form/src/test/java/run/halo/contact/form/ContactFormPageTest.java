package run.halo.contact.form;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.io.File;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openqa.selenium.By;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;
import run.halo.app.plugin.PluginTestHost;
import run.halo.app.test.TestServer;
import run.halo.contact.form.entry.Entry;
import run.halo.contact.form.formtemplate.FormTemplate;

/**
 * The form plugin joined to the server behind its licence check, its form filled in and sent
 * from a themed page by headless Chromium (Debian's chromium and chromium-driver, which .ci/run
 * installs), posing as two visitors' browsers.
 */
@SpringBootTest(classes = TestServer.class,
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {"halo.work-dir=${java.io.tmpdir}/form-page-test", "halo.admin.password=admin"})
@AutoConfigureWebTestClient
class ContactFormPageTest {

    @LocalServerPort
    int port;

    @Autowired
    WebTestClient webClient;

    @BeforeAll
    static void startBehindTheCheck(@Autowired ConfigurableApplicationContext server) {
        PluginTestHost.startBehindTheCheck(server, ContactFormPlugin.class,
            schemeManager -> List.of(FormTemplate.class, Entry.class)
                .forEach(schemeManager::register));
    }

    private void sendFromThePage(String userAgent) {
        var options = new ChromeOptions().setBinary("/usr/bin/chromium").addArguments(
            "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
            "--user-agent=" + userAgent);
        var driver = new ChromeDriver(new ChromeDriverService.Builder()
            .usingDriverExecutable(new File("/usr/bin/chromedriver")).build(), options);
        try {
            driver.get("http://localhost:" + port + "/");
            await().until(() -> !driver.findElements(By.name("email")).isEmpty());
            driver.findElement(By.name("email")).sendKeys("a@b.c");
            driver.findElement(By.cssSelector(".contact-form [type=submit]")).click();
            await().until(() -> driver.findElement(By.className("contact-form-note")).getText()
                .startsWith("Thank you"));
        } finally {
            driver.quit();
        }
    }

    @Test
    void entriesSentFromThePageCarryTheVisitorsDeviceSystemAndBrowser() {
        webClient.mutate().defaultHeaders(h -> h.setBasicAuth("admin", "admin")).build()
            .post().uri("/apis/form.halo.run/v1alpha1/formTemplates")
            .contentType(MediaType.APPLICATION_JSON).bodyValue("""
                {"metadata":{"name":"sales"},"formSchema":[{"$formkit":"email","name":"email"}],
                "spec":{"displayName":"Sales","displayFormConfig":{"displayForm":"page_popup",
                "routeType":"all"}}}""").exchange().expectStatus().isOk();

        sendFromThePage("Mozilla/5.0 (X11; Linux x86_64; rv:140.0) Gecko/20100101 Firefox/140.0");
        sendFromThePage("Mozilla/5.0 (iPhone; CPU iPhone OS 18_5 like Mac OS X) AppleWebKit/605.1"
            + ".15 (KHTML, like Gecko) Version/18.5 Mobile/15E148 Safari/604.1");

        webClient.get().uri("/apis/api.form.halo.run/v1alpha1/analytics/sales").exchange()
            .expectBody()
            .jsonPath("$.deviceTypeStats[*].name").value(names ->
                assertThat((List<Object>) names).containsExactlyInAnyOrder("desktop", "mobile"))
            .jsonPath("$.osStats[*].name").value(names ->
                assertThat((List<Object>) names).containsExactlyInAnyOrder("Linux", "iOS"))
            .jsonPath("$.browserStats[*].name").value(names ->
                assertThat((List<Object>) names).containsExactlyInAnyOrder("Firefox", "Safari"));
    }
}
