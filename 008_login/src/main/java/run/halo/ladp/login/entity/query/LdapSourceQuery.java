/*
 * Turns a list request's query string into an in-memory filter and ordering for LdapSource
 * resources. A keyword matches a name or display name, ignoring case. The sort parameter may
 * reorder by creationTimestamp, with fixed tie-breakers applied after it. The constructor keeps
 * the exchange because sorting is resolved from it, not from the raw parameters.
 */
package run.halo.ladp.login.entity.query;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.data.domain.Sort;
import org.springframework.data.util.Predicates;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.core.extension.endpoint.SortResolver;
import run.halo.app.extension.router.IListRequest;
import run.halo.ladp.login.extension.LdapSource;
import run.halo.ladp.login.utils.ExtensionUtil;

public class LdapSourceQuery extends IListRequest.QueryListRequest {

    /**
     * Needed by getSort(), which resolves the sort through SortResolver.
     */
    private final ServerWebExchange exchange;

    public LdapSourceQuery(ServerRequest serverRequest) {
        super(serverRequest.queryParams());
        this.exchange = serverRequest.exchange();
    }

    @Schema
    public String getKeyword() {
        // First keyword value, or null when the parameter is absent.
        return queryParams.getFirst("keyword");
    }

    @ArraySchema(uniqueItems = true, arraySchema = @Schema(name = "sort",
        description = "Sort property and direction of the list result."
            + " Supported fields: creationTimestamp"),
        schema = @Schema(description = "like field,asc or field,desc",
            implementation = String.class,
            example = "creationTimestamp,desc"))
    public Sort getSort() {
        // Resolves the sort from the exchange, so the sort parameter is read there rather than
        // from queryParams.
        return SortResolver.defaultInstance.resolve(exchange);
    }

    public Predicate<LdapSource> toPredicate() {
        // The keyword is read once, outside the lambda, so every element is tested against the
        // same value.
        String keyword = getKeyword();
        Predicate<LdapSource> keywordPredicate = ldapSource -> {
            // A null or blank keyword lets every source through. A keyword like "corp" matches a
            // name "Corp-AD". A null display name simply fails its half of the test.
            if (StringUtils.hasText(keyword)) {
                return org.apache.commons.lang3.StringUtils.containsIgnoreCase(ldapSource.getMetadata().getName(), keyword)
                    || org.apache.commons.lang3.StringUtils.containsIgnoreCase(ldapSource.getSpec().getDisplayName(), keyword);
            }
            return true;
        };

        // Predicates.isTrue() accepts everything, so after the and() the result behaves exactly
        // like the keyword predicate.
        Predicate<LdapSource> p = Predicates.isTrue();
        p = p.and(keywordPredicate);
        return p;
    }

    public Comparator<LdapSource> toComparator() {
        var sort = getSort();
        // Yields an order only when the request sorted by creationTimestamp; any other field is
        // ignored.
        var ctOrder = sort.getOrderFor("creationTimestamp");
        List<Comparator<LdapSource>> comparators = new ArrayList<>();

        if (ctOrder != null) {
            Comparator<LdapSource> comparator =
                Comparator.comparing(source -> source.getMetadata().getCreationTimestamp());

            // Example: sort=creationTimestamp,desc reverses the comparator so newer sources come
            // first.
            if (ctOrder.isDescending()) {
                comparator = comparator.reversed();
            }
            comparators.add(comparator);
        }

        // These tie-breakers are always appended after any requested order, so with no sort
        // parameter they alone decide the order.
        comparators.add(ExtensionUtil.cmpCreationTimestamp(false));
        // 按照在创建时间相同的情况下，按照 name 的字典序排列，保证始终有值
        comparators.add(ExtensionUtil.cmpName(true));

        // The list always holds at least two comparators, so reduce always yields a chain and the
        // null fallback is never returned.
        return comparators.stream()
            .reduce(Comparator::thenComparing)
            .orElse(null);
    }
}
