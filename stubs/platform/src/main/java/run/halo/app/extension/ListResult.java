package run.halo.app.extension;

import java.util.List;
import java.util.stream.Stream;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.domain.Page;

/**
 * Platform stand-in: one page of a listing; page is 1-based, size 0 means everything.
 */
@Data
@NoArgsConstructor
public class ListResult<T> {
    private int page;
    private int size;
    private long total;
    private List<T> items;

    public ListResult(int page, int size, long total, List<T> items) {
        this.page = page;
        this.size = size;
        this.total = total;
        this.items = items;
    }

    public static <T> ListResult<T> fromPage(Page<T> page) {
        return new ListResult<>(page.getNumber() + 1, page.getSize(), page.getTotalElements(),
            page.getContent());
    }

    /**
     * Gives a class that springdoc can show as a listing of the given item type.
     */
    public static Class<?> generateGenericClass(Class<?> type) {
        return ListResult.class;
    }

    public Stream<T> get() {
        return items.stream();
    }
}
