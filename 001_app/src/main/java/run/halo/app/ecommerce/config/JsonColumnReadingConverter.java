package run.halo.app.ecommerce.config;

import org.springframework.beans.BeanUtils;
import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

/**
 * Reads a JSON column stored as text into its {@link DefaultJsonColumn}. Made as an anonymous
 * subclass so that the column type resolves.
 */
@ReadingConverter
abstract class JsonColumnReadingConverter<T, C extends DefaultJsonColumn<T>>
    implements Converter<String, C> {

    private final Class<C> columnType;

    JsonColumnReadingConverter(Class<C> columnType) {
        this.columnType = columnType;
    }

    @Override
    public C convert(String source) {
        C column = BeanUtils.instantiateClass(columnType);
        column.setData(ConverterHelper.convertFromJson(source, column.typeReference()));
        return column;
    }
}
