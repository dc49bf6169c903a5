package run.halo.app;

import java.util.Map;
import java.util.function.Predicate;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.convert.converter.Converter;
import run.halo.app.extension.Extension;
import run.halo.app.extension.router.selector.SelectorCriteria;

/**
 * The platform stand-in as a server for the plugins' tests (the server module's start, without
 * the commercial modules).
 */
@SpringBootApplication
public class TestPlatformApplication {

    @Bean
    Converter<SelectorCriteria, Predicate<Extension>> labelConverter() {
        return criteria -> extension -> {
            Map<String, String> labels = extension.getMetadata().getLabels();
            String value = labels == null ? null : labels.get(criteria.key());
            return switch (criteria.operator()) {
                case Equals -> value != null && criteria.values().contains(value);
                case NotEquals -> value != null && !criteria.values().contains(value);
                case Exist -> value != null;
                case NotExist -> value == null;
            };
        };
    }
}
