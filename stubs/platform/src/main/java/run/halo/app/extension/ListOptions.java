package run.halo.app.extension;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import run.halo.app.extension.index.query.Query;
import run.halo.app.extension.index.query.QueryFactory;
import run.halo.app.extension.router.selector.FieldSelector;
import run.halo.app.extension.router.selector.LabelSelector;
import run.halo.app.extension.router.selector.SelectorCriteria;

/**
 * Platform stand-in: the label and field conditions of a listing.
 */
@Data
public class ListOptions {
    private LabelSelector labelSelector;
    private FieldSelector fieldSelector;

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(ListOptions base) {
        Builder builder = new Builder();
        if (base.getLabelSelector() != null) {
            builder.labels.addAll(base.getLabelSelector().matchers());
        }
        if (base.getFieldSelector() != null) {
            builder.query = base.getFieldSelector().query();
        }
        return builder;
    }

    /**
     * Builds list options; every query added must hold.
     */
    public static class Builder {
        private final List<SelectorCriteria> labels = new ArrayList<>();
        private Query query;

        public Builder andQuery(Query query) {
            this.query = this.query == null ? query : QueryFactory.and(this.query, query);
            return this;
        }

        public Builder fieldQuery(Query query) {
            return andQuery(query);
        }

        public LabelSelectorBuilder labelSelector() {
            return new LabelSelectorBuilder(this);
        }

        public ListOptions build() {
            ListOptions options = new ListOptions();
            options.setLabelSelector(new LabelSelector(List.copyOf(labels)));
            if (query != null) {
                options.setFieldSelector(FieldSelector.of(query));
            }
            return options;
        }
    }

    /**
     * Adds label conditions, then returns to the list options builder.
     */
    public record LabelSelectorBuilder(Builder parent) {

        public LabelSelectorBuilder eq(String key, String value) {
            parent.labels.addAll(LabelSelector.builder().eq(key, value).build().matchers());
            return this;
        }

        public Builder end() {
            return parent;
        }
    }
}
