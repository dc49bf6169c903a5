package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.beans.BeanUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

/**
 * Reads a PostgreSQL JSON column into its {@link DefaultJsonColumn}. Made as an anonymous
 * subclass so that the column type resolves.
 */
@ReadingConverter
abstract class PostgresJsonColumnReadingConverter<T, C extends DefaultJsonColumn<T>>
    implements Converter<Json, C> {

    private final Class<C> columnType;

    PostgresJsonColumnReadingConverter(Class<C> columnType) {
        this.columnType = columnType;
    }

    @Override
    public C convert(Json source) {
        C column = BeanUtils.instantiateClass(columnType);
        column.setData(ConverterHelper.convertFromJson(source.asString(), column.typeReference()));
        return column;
    }
}
