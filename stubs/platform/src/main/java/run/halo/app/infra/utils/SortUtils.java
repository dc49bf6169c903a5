package run.halo.app.infra.utils;

import java.util.List;
import org.springframework.data.domain.Sort;

/**
 * Platform stand-in: turns sort parameters ({@code property[,asc|desc]}) into a Sort.
 */
public final class SortUtils {

    private SortUtils() {
    }

    public static Sort resolve(List<String> sorts) {
        return sorts.stream()
            .filter(sort -> sort != null && !sort.isBlank())
            .map(sort -> {
                var parts = sort.split(",");
                var direction = parts.length > 1 && "desc".equalsIgnoreCase(parts[1].trim())
                    ? Sort.Direction.DESC : Sort.Direction.ASC;
                return Sort.by(direction, parts[0].trim());
            })
            .reduce(Sort::and)
            .orElse(Sort.unsorted());
    }
}
