package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.Fulfillment;

import tools.jackson.core.type.TypeReference;

/**
 * JSON-column converters for the payload of a fulfillment.
 */
class FulfillmentPayloadConverters {

    private static final TypeReference<Fulfillment.FulfillmentPayload> TYPE = new TypeReference<>() {
    };

    @WritingConverter
    enum H2WritingConverter implements Converter<Fulfillment.FulfillmentPayload, String> {
        INSTANCE;

        @Override
        public String convert(Fulfillment.FulfillmentPayload source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<Fulfillment.FulfillmentPayload, Json> {
        INSTANCE;

        @Override
        public Json convert(Fulfillment.FulfillmentPayload source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, Fulfillment.FulfillmentPayload> {
        INSTANCE;

        @Override
        public Fulfillment.FulfillmentPayload convert(String source) {
            return ConverterHelper.convertFromJson(source, TYPE);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, Fulfillment.FulfillmentPayload> {
        INSTANCE;

        @Override
        public Fulfillment.FulfillmentPayload convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), TYPE);
        }
    }
}
