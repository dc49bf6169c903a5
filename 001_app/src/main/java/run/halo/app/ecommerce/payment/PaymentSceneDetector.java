package run.halo.app.ecommerce.payment;

import org.springframework.http.HttpHeaders;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.ecommerce.entity.PaymentScene;

/**
 * Tells where a request comes from: a mini program (its user agent names it) or a web page.
 */
public enum PaymentSceneDetector {
    ;

    public static PaymentScene detect(ServerWebExchange exchange) {
        var userAgent = exchange.getRequest().getHeaders().getFirst(HttpHeaders.USER_AGENT);
        return userAgent != null && userAgent.toLowerCase().contains("miniprogram")
            ? PaymentScene.MINI_PROGRAM : PaymentScene.PC_WEB;
    }
}
