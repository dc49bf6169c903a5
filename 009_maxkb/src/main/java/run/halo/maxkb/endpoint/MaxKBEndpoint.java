package run.halo.maxkb.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.maxkb.MaxKBClient;
import run.halo.maxkb.record.BaseSetting;
import run.halo.maxkb.service.ApplicationService;
import run.halo.maxkb.service.MaxKBService;

/**
 * The console's calls: test a connection, pick applications and datasets of the knowledge-base
 * server, mirror its applications and list their groups.
 */
@Component
@RequiredArgsConstructor
public class MaxKBEndpoint implements CustomEndpoint {

    private final MaxKBClient maxKBClient;

    private final MaxKBService maxKBService;

    private final ApplicationService applicationService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "console.api.maxkb.halo.run/v1alpha1/MaxKB";
        return SpringdocRouteBuilder.route()
            .POST("test-connection", this::testConnection,
                builder -> builder.operationId("TestConnection").tag(tag)
                    .requestBody(requestBodyBuilder().implementation(BaseSetting.class))
                    .response(responseBuilder().implementation(Boolean.class)))
            .GET("applications", request -> ServerResponse.ok().body(
                    maxKBService.listMaxKBApp(new MaxKBListResultQuery(request.queryParams())),
                    ListResult.class),
                builder -> builder.operationId("ListMaxKBApplications").tag(tag)
                    .response(responseBuilder().implementation(ListResult.class)))
            .GET("datasets", request -> ServerResponse.ok().body(
                    maxKBService.listMaxKBDataset(new MaxKBListResultQuery(request.queryParams())),
                    ListResult.class),
                builder -> builder.operationId("ListMaxKBDatasets").tag(tag)
                    .response(responseBuilder().implementation(ListResult.class)))
            .POST("applications/-/sync", request -> applicationService.sync()
                    .then(ServerResponse.noContent().build()),
                builder -> builder.operationId("SyncApplications").tag(tag))
            .GET("application-groups", request -> applicationService.listAllGroups()
                    .collectList()
                    .flatMap(groups -> ServerResponse.ok().bodyValue(groups)),
                builder -> builder.operationId("ListApplicationGroups").tag(tag)
                    .response(responseBuilder().implementationArray(String.class)))
            .build();
    }

    private Mono<ServerResponse> testConnection(ServerRequest request) {
        return request.bodyToMono(BaseSetting.class)
            .flatMap(setting -> maxKBClient.testConnection(setting.host(), setting.username(),
                setting.password(), setting.authType(), setting.apiKey()))
            .flatMap(connected -> ServerResponse.ok().bodyValue(connected));
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.maxkb.halo.run/v1alpha1");
    }

    /**
     * A page of a listing (page, size), a keyword, and field selectors such as value=(a,b) that
     * pick items by id.
     */
    public static class MaxKBListResultQuery {

        private final MultiValueMap<String, String> queryParams;

        public MaxKBListResultQuery(MultiValueMap<String, String> queryParams) {
            this.queryParams = queryParams;
        }

        public Integer getPage() {
            return number("page");
        }

        public Integer getSize() {
            return number("size");
        }

        public Optional<String> getKeyword() {
            return Optional.ofNullable(queryParams.getFirst("keyword"))
                .filter(StringUtils::isNotBlank);
        }

        public List<String> getFieldSelector() {
            return queryParams.getOrDefault("fieldSelector", List.of());
        }

        private Integer number(String name) {
            var value = queryParams.getFirst(name);
            return StringUtils.isNumeric(value) ? Integer.valueOf(value) : null;
        }
    }
}
