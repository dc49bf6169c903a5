package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import java.util.List;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import tools.jackson.core.type.TypeReference;

class ListLongToJsonConverters {

    private static final TypeReference<List<Long>> TYPE = new TypeReference<>() {
    };

    @WritingConverter
    enum H2WritingConverter implements Converter<List<Long>, String> {
        INSTANCE;

        @Override
        public String convert(List<Long> source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<List<Long>, Json> {
        INSTANCE;

        @Override
        public Json convert(List<Long> source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, List<Long>> {
        INSTANCE;

        @Override
        public List<Long> convert(String source) {
            return ConverterHelper.convertFromJson(source, TYPE);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, List<Long>> {
        INSTANCE;

        @Override
        public List<Long> convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), TYPE);
        }
    }
}
