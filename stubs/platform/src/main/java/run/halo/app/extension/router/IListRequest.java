package run.halo.app.extension.router;

import org.springframework.util.MultiValueMap;

/**
 * Platform stand-in: the paging of a list request.
 */
public interface IListRequest {

    /**
     * Reads page (1-based, default 1) and size (default 0: everything) from the query.
     */
    class QueryListRequest implements IListRequest {

        protected final MultiValueMap<String, String> queryParams;

        public QueryListRequest(MultiValueMap<String, String> queryParams) {
            this.queryParams = queryParams;
        }

        public Integer getPage() {
            String page = queryParams.getFirst("page");
            return page == null ? 1 : Integer.valueOf(page);
        }

        public Integer getSize() {
            String size = queryParams.getFirst("size");
            return size == null ? 0 : Integer.valueOf(size);
        }
    }
}
