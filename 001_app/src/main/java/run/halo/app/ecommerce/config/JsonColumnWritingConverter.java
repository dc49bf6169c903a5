package run.halo.app.ecommerce.config;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.WritingConverter;

/**
 * Writes a {@link DefaultJsonColumn} as JSON text. Made as an anonymous subclass so that the
 * column type resolves.
 */
@WritingConverter
abstract class JsonColumnWritingConverter<C extends DefaultJsonColumn<?>>
    implements Converter<C, String> {

    @Override
    public String convert(C source) {
        return ConverterHelper.convertToJson(source.getData());
    }
}
