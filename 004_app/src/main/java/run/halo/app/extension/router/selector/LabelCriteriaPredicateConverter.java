/*
 * Turns one label selector criterion into a predicate that checks an extension's metadata labels
 * against the criterion's key, operator and values.
 */
package run.halo.app.extension.router.selector;

import java.util.Map;
import java.util.function.Predicate;

import org.springframework.core.convert.converter.Converter;
import org.springframework.lang.NonNull;

import run.halo.app.extension.Extension;

/**
 * {@code LabelCriteriaPredicateConverter} implements a converter of label selector
 * criteria to predicate.
 *
 * @param <E> the type of {@link Extension}
 */
@Deprecated(since = "2.12.0")
public class LabelCriteriaPredicateConverter<E extends Extension>
    implements Converter<SelectorCriteria, Predicate<E>> {

    @Override
    @NonNull
    public Predicate<E> convert(SelectorCriteria criteria) {
        // Labels are read each time the predicate runs, not when the criterion is converted.
        return ext -> {
            Map<String, String> labels = ext.getMetadata().getLabels();
            return switch (criteria.operator()) {
                // Matches only when the key is present and its value is one of the values. For
                // example, values {a, b} and label value b give true, and a missing key gives
                // false.
                case Equals -> {
                    if (labels != null && labels.containsKey(criteria.key())) {
                        yield criteria.values().contains(labels.get(criteria.key()));
                    }
                    yield false;
                }
                // A missing key or null labels also yields false here, so for an absent key both
                // Equals and NotEquals reject the extension.
                case NotEquals -> {
                    if (labels != null && labels.containsKey(criteria.key())) {
                        yield !criteria.values().contains(labels.get(criteria.key()));
                    }
                    yield false;
                }
                // Null labels count as having no key, so NotExist accepts them.
                case NotExist -> labels == null
                    || !labels.containsKey(criteria.key());
                case Exist -> labels != null
                    && labels.containsKey(criteria.key());
                // Any other operator rejects every extension.
                default -> false;
            };
        };
    }

}
