package run.halo.app.ecommerce.config;

import io.r2dbc.spi.ConnectionFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.convert.CustomConversions;
import org.springframework.data.r2dbc.convert.R2dbcCustomConversions;
import org.springframework.data.r2dbc.dialect.DialectResolver;
import org.springframework.data.r2dbc.dialect.R2dbcDialect;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.SpecDefinitions;
import run.halo.app.ecommerce.model.SpecValues;
import run.halo.app.ecommerce.model.TemplateValues;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigColumn;
import run.halo.app.ecommerce.model.VirtualDeliveryConfigData;

/**
 * R2DBC configuration for the ecommerce module. Provides JSON-column converters tailored to the
 * current database so that PostgreSQL JSON values and generic JSON strings are mapped to their
 * strongly-typed Java models.
 */
@Configuration
class EcommerceR2dbcConfiguration {

    private final ConnectionFactory connectionFactory;

    private final R2dbcDialect dialect;

    EcommerceR2dbcConfiguration(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        this.dialect = DialectResolver.getDialect(this.connectionFactory);
    }

    @Bean
    R2dbcCustomConversions r2dbcCustomConversions() {
        List<Object> storeConverters = new ArrayList<>(dialect.getConverters());
        storeConverters.addAll(R2dbcCustomConversions.STORE_CONVERTERS);

        return new R2dbcCustomConversions(
            CustomConversions.StoreConversions.of(dialect.getSimpleTypeHolder(), storeConverters),
            getCustomConverters());
    }

    private List<Object> getCustomConverters() {
        // Obtain the database name from database metadata
        var databaseName = connectionFactory.getMetadata().getName();

        if (databaseName.equalsIgnoreCase("postgresql")) {
            return List.of(new PostgresJsonColumnReadingConverter<List<ProductVariant.SpecValue>,
                    SpecValues>(SpecValues.class) {
            }, new PostgresJsonColumnWritingConverter<SpecValues>() {
            }, // SpecDefinitions (List<SpecDefinition>)
                new PostgresJsonColumnReadingConverter<List<Product.SpecDefinition>,
                    SpecDefinitions>(SpecDefinitions.class) {
                }, new PostgresJsonColumnWritingConverter<SpecDefinitions>() {
            }, // TemplateValues (List<SpecDefinitionValue>)
                new PostgresJsonColumnReadingConverter<List<Product.SpecDefinitionValue>,
                    TemplateValues>(TemplateValues.class) {
                }, new PostgresJsonColumnWritingConverter<TemplateValues>() {
            }, // VirtualDelivery config columns
                new PostgresJsonColumnReadingConverter<VirtualDeliveryConfigData,
                    VirtualDeliveryConfigColumn>(VirtualDeliveryConfigColumn.class) {
                }, new PostgresJsonColumnWritingConverter<VirtualDeliveryConfigColumn>() {
            },
                OrderShippingAddressConverters.PostgreSQLWritingConverter.INSTANCE,
                OrderShippingAddressConverters.PostgreSQLReadingConverter.INSTANCE,
                ProductVariantSnapshotConverters.PostgreSQLReadingConverter.INSTANCE,
                ProductVariantSnapshotConverters.PostgreSQLWritingConverter.INSTANCE,
                FulfillmentPayloadConverters.PostgreSQLReadingConverter.INSTANCE,
                FulfillmentPayloadConverters.PostgreSQLWritingConverter.INSTANCE,
                FulfillmentMethodConfigConverters.PostgreSQLReadingConverter.INSTANCE,
                FulfillmentMethodConfigConverters.PostgreSQLWritingConverter.INSTANCE,
                PaymentMethodConfigConverters.PostgreSQLReadingConverter.INSTANCE,
                PaymentMethodConfigConverters.PostgreSQLWritingConverter.INSTANCE,
                ListLongToJsonConverters.PostgreSQLReadingConverter.INSTANCE,
                ListLongToJsonConverters.PostgreSQLWritingConverter.INSTANCE,
                PaymentProviderConverters.Reading.INSTANCE);
        }

        // H2 and other databases fall back to generic JSON converters
        return new ArrayList<>(List.of(
            new JsonColumnReadingConverter<List<ProductVariant.SpecValue>,
                SpecValues>(SpecValues.class) {
                },
            new JsonColumnWritingConverter<SpecValues>() {
            },
            // SpecDefinitions (List<SpecDefinition>)
            new JsonColumnReadingConverter<List<Product.SpecDefinition>, SpecDefinitions>(
                SpecDefinitions.class) {
            },
            new JsonColumnWritingConverter<SpecDefinitions>() {
            },
            // TemplateValues (List<SpecDefinitionValue>)
            new JsonColumnReadingConverter<List<Product.SpecDefinitionValue>,
                TemplateValues>(TemplateValues.class) {
                },
            new JsonColumnWritingConverter<TemplateValues>() {
            },
            // VirtualDelivery config columns
            new JsonColumnReadingConverter<VirtualDeliveryConfigData,
                VirtualDeliveryConfigColumn>(VirtualDeliveryConfigColumn.class) {
                },
            new JsonColumnWritingConverter<VirtualDeliveryConfigColumn>() {
            },
            OrderShippingAddressConverters.H2WritingConverter.INSTANCE,
            OrderShippingAddressConverters.H2ReadingConverter.INSTANCE,
            ProductVariantSnapshotConverters.H2ReadingConverter.INSTANCE,
            ProductVariantSnapshotConverters.H2WritingConverter.INSTANCE,
            FulfillmentPayloadConverters.H2ReadingConverter.INSTANCE,
            FulfillmentPayloadConverters.H2WritingConverter.INSTANCE,
            FulfillmentMethodConfigConverters.H2ReadingConverter.INSTANCE,
            FulfillmentMethodConfigConverters.H2WritingConverter.INSTANCE,
            PaymentMethodConfigConverters.H2ReadingConverter.INSTANCE,
            PaymentMethodConfigConverters.H2WritingConverter.INSTANCE,
            ListLongToJsonConverters.H2ReadingConverter.INSTANCE,
            ListLongToJsonConverters.H2WritingConverter.INSTANCE,
            PaymentProviderConverters.Reading.INSTANCE
        ));
    }
}
