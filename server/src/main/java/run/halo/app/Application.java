package run.halo.app;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import run.halo.app.extension.Extension;
import run.halo.app.extension.router.selector.LabelCriteriaPredicateConverter;

/**
 * The start: the platform stand-in and the commercial modules under run.halo.app; the plugin
 * host then starts the plugins on the classpath.
 */
@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * The converter behind the label selectors of the extension store.
     */
    @Bean
    LabelCriteriaPredicateConverter<Extension> labelCriteriaPredicateConverter() {
        return new LabelCriteriaPredicateConverter<>();
    }
}
