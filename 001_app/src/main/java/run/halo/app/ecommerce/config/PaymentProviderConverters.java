package run.halo.app.ecommerce.config;

import org.springframework.core.convert.converter.Converter;
import org.springframework.data.convert.ReadingConverter;

import run.halo.app.ecommerce.entity.PaymentProvider;

/**
 * Converters for the payment provider column.
 */
class PaymentProviderConverters {

    @ReadingConverter
    enum Reading implements Converter<String, PaymentProvider> {
        INSTANCE;

        @Override
        public PaymentProvider convert(String source) {
            return PaymentProvider.valueOf(source);
        }
    }
}
