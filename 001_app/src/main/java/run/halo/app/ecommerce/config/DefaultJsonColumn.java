package run.halo.app.ecommerce.config;

import tools.jackson.core.type.TypeReference;

/**
 * A value kept in one JSON column: the data and the type it is read back as.
 *
 * @param <T> the type of the data
 */
public class DefaultJsonColumn<T> {

    private final TypeReference<T> typeReference;

    private T data;

    protected DefaultJsonColumn(TypeReference<T> typeReference) {
        this.typeReference = typeReference;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    TypeReference<T> typeReference() {
        return typeReference;
    }
}
