package run.halo.app.ecommerce.config;

import io.r2dbc.postgresql.codec.Json;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;
import org.springframework.data.convert.WritingConverter;

import run.halo.app.ecommerce.entity.Order;

import tools.jackson.core.type.TypeReference;

/**
 * JSON-column converters for the shipping address of an order.
 */
class OrderShippingAddressConverters {

    private static final TypeReference<Order.OrderShippingAddress> TYPE = new TypeReference<>() {
    };

    @WritingConverter
    enum H2WritingConverter implements Converter<Order.OrderShippingAddress, String> {
        INSTANCE;

        @Override
        public String convert(Order.OrderShippingAddress source) {
            return ConverterHelper.convertToJson(source);
        }
    }

    @WritingConverter
    enum PostgreSQLWritingConverter implements Converter<Order.OrderShippingAddress, Json> {
        INSTANCE;

        @Override
        public Json convert(Order.OrderShippingAddress source) {
            return Json.of(ConverterHelper.convertToJson(source));
        }
    }

    @ReadingConverter
    enum H2ReadingConverter implements Converter<String, Order.OrderShippingAddress> {
        INSTANCE;

        @Override
        public Order.OrderShippingAddress convert(String source) {
            return ConverterHelper.convertFromJson(source, TYPE);
        }
    }

    @ReadingConverter
    enum PostgreSQLReadingConverter implements Converter<Json, Order.OrderShippingAddress> {
        INSTANCE;

        @Override
        public Order.OrderShippingAddress convert(Json source) {
            return ConverterHelper.convertFromJson(source.asString(), TYPE);
        }
    }
}
