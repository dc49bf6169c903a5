package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.OrderItem;

import tools.jackson.core.type.TypeReference;

/**
 * JSON-column converters for the product variant snapshot of an order item.
 */
class ProductVariantSnapshotConverters {

    private static final TypeReference<OrderItem.ProductVariantSnapshot> TYPE = new TypeReference<>() {
    };

    @WritingConverter
    enum H2WritingConverter implements Converter<OrderItem.ProductVariantSnapshot, String> {
        INSTANCE;

        @Override
        public String convert(OrderItem.ProductVariantSnapshot source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<OrderItem.ProductVariantSnapshot, Json> {
        INSTANCE;

        @Override
        public Json convert(OrderItem.ProductVariantSnapshot source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, OrderItem.ProductVariantSnapshot> {
        INSTANCE;

        @Override
        public OrderItem.ProductVariantSnapshot convert(String source) {
            return ConverterHelper.convertFromJson(source, TYPE);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, OrderItem.ProductVariantSnapshot> {
        INSTANCE;

        @Override
        public OrderItem.ProductVariantSnapshot convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), TYPE);
        }
    }
}
