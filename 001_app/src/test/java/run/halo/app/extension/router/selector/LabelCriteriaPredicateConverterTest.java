package run.halo.app.extension.router.selector;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import run.halo.app.core.extension.MobileApp;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.router.selector.SelectorCriteria.Operator;

class LabelCriteriaPredicateConverterTest {

    private final LabelCriteriaPredicateConverter<MobileApp> converter =
        new LabelCriteriaPredicateConverter<>();

    private static MobileApp app(Map<String, String> labels) {
        MobileApp app = new MobileApp();
        app.setMetadata(new Metadata());
        app.getMetadata().setLabels(labels);
        return app;
    }

    private boolean test(Operator operator, Set<String> values, MobileApp app) {
        return converter.convert(new SelectorCriteria("env", operator, values)).test(app);
    }

    @Test
    void equalsMatchesAnyListedValue() {
        assertThat(test(Operator.Equals, Set.of("prod", "dev"), app(Map.of("env", "dev"))))
            .isTrue();
        assertThat(test(Operator.Equals, Set.of("prod"), app(Map.of("env", "dev")))).isFalse();
        assertThat(test(Operator.Equals, Set.of("prod"), app(null))).isFalse();
    }

    @Test
    void notEqualsNeedsTheKey() {
        assertThat(test(Operator.NotEquals, Set.of("prod"), app(Map.of("env", "dev")))).isTrue();
        assertThat(test(Operator.NotEquals, Set.of("prod"), app(Map.of("tier", "web"))))
            .isFalse();
    }

    @Test
    void existAndNotExist() {
        assertThat(test(Operator.Exist, Set.of(), app(Map.of("env", "x")))).isTrue();
        assertThat(test(Operator.NotExist, Set.of(), app(null))).isTrue();
        assertThat(test(Operator.NotExist, Set.of(), app(Map.of("env", "x")))).isFalse();
    }
}
