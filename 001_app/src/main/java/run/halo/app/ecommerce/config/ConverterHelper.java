package run.halo.app.ecommerce.config;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * JSON reading and writing for the JSON-column converters.
 */
final class ConverterHelper {

    private ConverterHelper() {
    }

    static String convertToJson(Object source) {
        return JsonMapper.shared().writeValueAsString(source);
    }

    static <T> T convertFromJson(String json, TypeReference<T> type) {
        return JsonMapper.shared().readValue(json, type);
    }
}
