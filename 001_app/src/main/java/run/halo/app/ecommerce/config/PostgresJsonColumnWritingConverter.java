package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.WritingConverter;

/**
 * Writes a {@link DefaultJsonColumn} as a PostgreSQL JSON value. Made as an anonymous subclass
 * so that the column type resolves.
 */
@WritingConverter
abstract class PostgresJsonColumnWritingConverter<C extends DefaultJsonColumn<?>>
    implements Converter<C, Json> {

    @Override
    public Json convert(C source) {
        return Json.of(ConverterHelper.convertToJson(source.getData()));
    }
}
