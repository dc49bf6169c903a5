package run.halo.appstore.client;

import java.util.List;

import org.springframework.lang.Nullable;

import run.halo.appstore.application.ApplicationPriceMode;
import run.halo.appstore.application.ApplicationSort;
import run.halo.appstore.application.ApplicationType;

/**
 * Application search and listing filters accepted by the configured Store.
 */
public record StoreApplicationQuery(
    @Nullable String keyword,
    int page,
    int size,
    ApplicationSort sort,
    @Nullable ApplicationType type,
    @Nullable ApplicationPriceMode priceMode,
    @Nullable String tag,
    boolean hideExternal,
    List<String> names
) {

    public StoreApplicationQuery {
        // Stores an unmodifiable copy of names; a null list or a null entry throws
        // NullPointerException, so callers pass an empty list when they have no names.
        names = List.copyOf(names);
    }
}
