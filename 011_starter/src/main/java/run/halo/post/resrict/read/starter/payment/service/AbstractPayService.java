/*
 * Base for payment providers, typed by their settings class. Subclasses create an order, look up
 * its status by order id, and parse an asynchronous payment notification, all using the shared
 * request and response types.
 */
package run.halo.post.resrict.read.starter.payment.service;

import org.springframework.web.reactive.function.server.ServerRequest;

import run.halo.post.resrict.read.starter.payment.entity.request.PayOrderRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.payment.entity.response.PayResultResponse;
import run.halo.post.resrict.read.starter.payment.properties.BasePayProperties;

public abstract class AbstractPayService<T extends BasePayProperties> {

    protected T properties;

    /**
     * Runs validate() on the settings before storing them, so a subclass constructor body only
     * runs after validation has passed.
     */
    public AbstractPayService(T properties){
        properties.validate();
        this.properties = properties;
    }

    public abstract PayOrderResponse createPayOrder(PayOrderRequest payOrderRequest);

    public abstract PayResultResponse queryPayResult(String orderId);

    public abstract PayResultResponse payNotify(String body, ServerRequest request);

}
