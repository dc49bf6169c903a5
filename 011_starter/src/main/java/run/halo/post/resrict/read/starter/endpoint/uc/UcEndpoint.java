/*
 * Registers user-center routes that create and read pay order records, list pay provider settings
 * and fetch payment details for a record. Each handler takes path variables or the request body,
 * hands them to the record or setting service, and sends the emitted value as a 200 response. The
 * route builder also attaches springdoc operation metadata to each route. On the payment route, a
 * result carrying HTML is turned into a link to the anonymous payment route, built from the
 * request's own scheme, host and port.
 */
package run.halo.post.resrict.read.starter.endpoint.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springframework.web.reactive.function.server.ServerResponse.ok;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URI;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.post.resrict.read.starter.entity.request.PayRecordRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.service.PayOrderRecordService;
import run.halo.post.resrict.read.starter.service.PayProviderSettingService;

/**
 * 用户端接口
 *
 */
@Component
@AllArgsConstructor
public class UcEndpoint implements CustomEndpoint {
    private final PayOrderRecordService recordService;
    private final PayProviderSettingService settingService;
    /**
     * Shared springdoc tag, so all four operations appear under one group in the generated API
     * docs.
     */
    private static final String tag =
        "uc.post.restrict.halo.run/v1alpha1/RestrictedReading";

    @Override
    public GroupVersion groupVersion() {
        // The group and version parsed here are the ones Halo uses to mount these routes, so the
        // paths below sit under this API group.
        return GroupVersion.parseAPIVersion("uc.post.restrict.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .POST("/payorderrecords", request -> request
                .bodyToMono(PayRecordRequest.class)
                .flatMap(recordService::create)
                .flatMap(resp -> ok().bodyValue(resp)), builder -> {
                // The create handler decodes the whole body as PayRecordRequest and sends whatever
                // the record service emits as the body.
                builder.operationId("CreateV1alpha1PayOrderRecord")
                    .tag(tag)
                    .description("创建付费阅读记录")
                    .requestBody(requestBodyBuilder().required(true)
                        .implementation(PayRecordRequest.class))
                    .response(responseBuilder().implementation(PayRecordRequest.class));
            })
            .GET("/payorderrecords/{name}", request -> {
                // The name path segment goes to the service unchanged as the record identifier.
                String name = request.pathVariable("name");
                return recordService.get(name).flatMap(resp -> ok().bodyValue(resp));
            }, builder -> {
                builder.operationId("GetV1alpha1PayOrderRecord")
                    .tag(tag)
                    .description("查询付费记录")
                    .parameter(parameterBuilder().description("记录ID").required(true).name("name"))
                    .response(responseBuilder().implementation(PayRecordRequest.class))
                ;
            })
            .GET("/payprovidersettings", request -> settingService.list().flatMap(resp -> ServerResponse.ok().bodyValue(resp)), builder -> {
                // The handler has no parameters: it lists settings from the setting service
                // without filtering.
                builder.operationId("SearchV1alpha1PayProviderSetting")
                    .tag(tag)
                    .description("获取可用的支付提供商");
            })
            .GET("/payorderrecords/{name}/payment/{provider}", request -> {
                final String name = request.pathVariable("name");
                final String provider = request.pathVariable("provider");
                // firstHeader returns null when the User-Agent header is absent, and that null is
                // passed on to the service.
                final String userAgent = request.headers().firstHeader(HttpHeaders.USER_AGENT);
                return recordService.qrCodeByPayment(name, provider, userAgent).flatMap(resp -> {
                    if(StringUtils.hasText(resp.getHtmlContent())){
                        final String url = getBaseUrl(request);
                        resp.setQrCode( url + "/apis/anonymous.post.restrict.halo.run/v1alpha1/payorderrecords/" + name + "/payment/"+ provider);
                        resp.setHtmlContent(null);
                        return ok().bodyValue(resp);
                    }
                    return ok().bodyValue(resp);
                });
            }, builder -> {
                builder.operationId("GetV1alpha1PayOrderRecordPayment")
                    .tag(tag)
                    .description("获取支付信息")
                    .parameter(parameterBuilder().description("记录ID").in(ParameterIn.PATH).required(true).name("name"))
                    .parameter(parameterBuilder().description("支付提供商").in(ParameterIn.PATH).required(true).name("provider"))
                    .response(responseBuilder().implementation(PayOrderResponse.class))
                ;
            }).build();
    }

    static String getBaseUrl(ServerRequest request){
        URI uri = request.uri();
        String scheme = uri.getScheme();
        String host = uri.getHost();
        int port = uri.getPort();
        if(port == 80 || port == 443 || port == -1){
            return scheme + "://" + host;
        }
        return scheme + "://" + host+":"+port;
    }
}
