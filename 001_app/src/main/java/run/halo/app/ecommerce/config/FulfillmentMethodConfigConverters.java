package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.FulfillmentMethodConfig;

import tools.jackson.core.type.TypeReference;

/**
 * JSON-column converters for the settings of a fulfillment method.
 */
class FulfillmentMethodConfigConverters {

    private static final TypeReference<FulfillmentMethodConfig> TYPE = new TypeReference<>() {
    };

    @WritingConverter
    enum H2WritingConverter implements Converter<FulfillmentMethodConfig, String> {
        INSTANCE;

        @Override
        public String convert(FulfillmentMethodConfig source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<FulfillmentMethodConfig, Json> {
        INSTANCE;

        @Override
        public Json convert(FulfillmentMethodConfig source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, FulfillmentMethodConfig> {
        INSTANCE;

        @Override
        public FulfillmentMethodConfig convert(String source) {
            return ConverterHelper.convertFromJson(source, TYPE);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, FulfillmentMethodConfig> {
        INSTANCE;

        @Override
        public FulfillmentMethodConfig convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), TYPE);
        }
    }
}
