package run.halo.post.resrict.read.starter.utils;

import java.util.List;

import run.halo.app.extension.ListResult;

/**
 * Turns a page of one item type into the same page of another.
 */
public class ListResultUtils {

    /**
     * Keeps the page, size and total of the source and takes the given items.
     */
    public static <T> ListResult<T> convertFrom(ListResult<?> source, List<T> items) {
        return new ListResult<>(source.getPage(), source.getSize(), source.getTotal(), items);
    }
}
