package run.halo.seo.tools.push;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

/**
 * IndexNow 验证路由。
 * <p>
 * 通过 /{key}.txt 提供 IndexNow 密钥文件，用于验证密钥的所有权。
 */
@Configuration
public class IndexNowVerificationRouter {

    /**
     * 提供 {key}.txt 验证路由。
     * <p>
     * 请求的 key 与 PushConfig 中的 IndexNow 密钥一致时返回该 key，否则返回 404。
     *
     * @param pushConfigStore PushConfig 存储
     * @return 路由函数
     */
    @Bean
    public RouterFunction<ServerResponse> indexNowKeyRoute(PushConfigStore pushConfigStore) {
        return RouterFunctions.route()
            // 匹配 /{key}.txt 路径
            .GET("/{key}.txt", req -> {
                var key = req.pathVariable("key");
                var config = pushConfigStore.getConfig();
                // Comparing the path value against the configured key means that with no key
                // configured, every such request gets 404.
                if (config.getIndexNow() != null
                    && key.equals(config.getIndexNow().getKey())) {
                    return ServerResponse.ok()
                        .contentType(MediaType.TEXT_PLAIN)
                        .bodyValue(key);
                }
                return ServerResponse.notFound().build();
            })
            .build();
    }
}
