package run.halo.app.extension.router;

import org.springframework.util.MultiValueMap;

/**
 * Platform stand-in: the paging parameters of a list request.
 */
public interface IListRequest {

    Integer getPage();

    Integer getSize();

    /**
     * Platform stand-in: paging read from the query parameters ("page", 1-based, and "size", 0
     * for everything); both default to 0.
     */
    class QueryListRequest implements IListRequest {

        protected final MultiValueMap<String, String> queryParams;

        public QueryListRequest(MultiValueMap<String, String> queryParams) {
            this.queryParams = queryParams;
        }

        @Override
        public Integer getPage() {
            return intParam("page");
        }

        @Override
        public Integer getSize() {
            return intParam("size");
        }

        private Integer intParam(String name) {
            String value = queryParams.getFirst(name);
            return value == null || value.isBlank() ? 0 : Integer.parseInt(value.trim());
        }
    }
}
