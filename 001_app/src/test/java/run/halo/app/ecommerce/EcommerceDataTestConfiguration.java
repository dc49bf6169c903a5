package run.halo.app.ecommerce;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.data.r2dbc.repository.config.EnableR2dbcRepositories;

/**
 * The shop's repositories with its JSON-column conversions, for the data tests.
 */
@SpringBootConfiguration
@EnableR2dbcRepositories("run.halo.app.ecommerce.repository")
@ComponentScan(basePackages = "run.halo.app.ecommerce.config", useDefaultFilters = false,
    includeFilters = @ComponentScan.Filter(type = FilterType.REGEX,
        pattern = ".*EcommerceR2dbcConfiguration"))
public class EcommerceDataTestConfiguration {
}
