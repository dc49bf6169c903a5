package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.PaymentMethodConfig;

import tools.jackson.core.type.TypeReference;

/**
 * JSON-column converters for the settings of a payment method.
 */
class PaymentMethodConfigConverters {

    private static final TypeReference<PaymentMethodConfig> TYPE = new TypeReference<>() {
    };

    @WritingConverter
    enum H2WritingConverter implements Converter<PaymentMethodConfig, String> {
        INSTANCE;

        @Override
        public String convert(PaymentMethodConfig source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<PaymentMethodConfig, Json> {
        INSTANCE;

        @Override
        public Json convert(PaymentMethodConfig source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, PaymentMethodConfig> {
        INSTANCE;

        @Override
        public PaymentMethodConfig convert(String source) {
            return ConverterHelper.convertFromJson(source, TYPE);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, PaymentMethodConfig> {
        INSTANCE;

        @Override
        public PaymentMethodConfig convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), TYPE);
        }
    }
}
