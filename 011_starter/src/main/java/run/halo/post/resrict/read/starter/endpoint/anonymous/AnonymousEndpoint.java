/*
 * Routes requests in the anonymous.post.restrict.halo.run/v1alpha1 group. They cover the WeChat
 * official-account connection, the mp scan settings, verification-code checks for the mp and
 * answer flows, payment provider callbacks and the payment page lookup. Six of the seven routes
 * hand the request straight to a method of AnonymousService or PayOrderRecordService. The payment
 * page route instead reads its path variables and User-Agent itself and turns the returned HTML
 * fragment into a page. Each route also gets an operationId and the shared tag for the generated
 * OpenAPI document.
 */
package run.halo.post.resrict.read.starter.endpoint.anonymous;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.springdoc.core.fn.builders.parameter.Builder;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.service.AnonymousService;
import run.halo.post.resrict.read.starter.service.PayOrderRecordService;

@Component
public class AnonymousEndpoint implements CustomEndpoint {

    private final AnonymousService service;
    private final PayOrderRecordService recordService;
    /**
     * Shared OpenAPI tag, so every route here is listed under one heading in the generated docs.
     */
    private static final String tag = "anonymous.post.restrict.halo.run/v1alpha1/RestrictedReading";

    @Override
    public GroupVersion groupVersion() {
        // Halo serves the routes below under this group and version, which the tag string repeats.
        return GroupVersion.parseAPIVersion("anonymous.post.restrict.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
                .GET("/wechat/mp/connect", service::verifyMpConnect, builder -> {
                    builder.operationId("VerifyWechatMpConnect")
                            .tag(tag)
                            .description("校验微信公众号链接");
                })
                .POST("/wechat/mp/connect", service::replyMpMessage, builder -> {
                    builder.operationId("ReplyWechatMpMessage")
                            .tag(tag)
                            .description("回复微信公众号消息");
                })
                .GET("/wechat/mp/setting", service::getQrSetting, builder -> {
                    builder.operationId("GetWechatMpSetting")
                            .tag(tag)
                            .description("获取微信公众号扫码配置信息");
                })
                .POST("/wechat/mp/verify", service::verifyMpWord, builder -> {
                    builder.operationId("VerifyWechatMpWord")
                            .tag(tag).description("校验公众号验证码");
                })
                .POST("/answer/-/verify", service::verifyWord, builder -> {
                    builder.operationId("VerifyAnswerWord")
                            .tag(tag).description("校验口令验证码");
                })
                .POST("/payment/-/{name}",recordService::paymentNotify,builder ->{
                    builder.operationId("NotifyByPayProvider")
                            .tag(tag).description("支付提供商回调")
                            .parameter(Builder.parameterBuilder().required(true).name("name")
                                    .in(ParameterIn.PATH).description("支付方式"));
                })
                .GET("/payorderrecords/{name}/payment/{provider}", request -> {
                    String name = request.pathVariable("name");
                    String provider = request.pathVariable("provider");
                    // firstHeader returns null when the client sends no User-Agent, and that null
                    // is passed on to qrCodeByPayment unchanged.
                    String userAgent = request.headers().firstHeader(HttpHeaders.USER_AGENT);

                    return recordService.qrCodeByPayment(name,provider,userAgent)
                            .flatMap((resp)->{
                                // hasText rejects null, empty and whitespace-only content, so any
                                // of those yields a 400 with a fixed error text rather than a
                                // blank page.
                                if(StringUtils.hasText(resp.getHtmlContent())){
                                    // The provider fragment is wrapped in bare html and body tags
                                    // and sent with no-cache, so a reload asks for the payment
                                    // content again instead of reusing a stored copy.
                                    String html = "<html><body>" + resp.getHtmlContent() + "</body></html>";
                                    return ServerResponse.ok()
                                            .contentType(MediaType.TEXT_HTML)
                                            .cacheControl(CacheControl.noCache())
                                            .bodyValue(html);
                                }
                                return ServerResponse.badRequest().bodyValue("支付信息异常");
                            });

                },builder ->{
                    builder.operationId("GetV1alpha1PayOrderRecordPayment")
                            .tag(tag).description("获取支付信息")
                            .parameter(Builder.parameterBuilder().description("记录ID")
                                    .in(ParameterIn.PATH).required(true).name("name"))
                            .parameter(Builder.parameterBuilder().description("支付提供商")
                                    .in(ParameterIn.PATH).required(true).name("provider"))
                            .response(responseBuilder().implementation(PayOrderResponse.class));
                })
                .build();
    }

    /**
     * Spring injects both services here because the class is a component.
     */
    public AnonymousEndpoint(AnonymousService service, PayOrderRecordService recordService) {
        this.service = service;
        this.recordService = recordService;
    }
}
