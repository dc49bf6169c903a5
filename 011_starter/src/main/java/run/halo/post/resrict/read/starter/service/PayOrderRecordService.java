/*
 * Covers payment orders: starting a payment from a provider name, product name and remote address,
 * then creating, reading, searching, cancelling and deleting order records. It also handles the
 * payment callback as a WebFlux handler that maps a ServerRequest to a ServerResponse. Each method
 * returns its result through a Mono.
 */
package run.halo.post.resrict.read.starter.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.post.resrict.read.starter.endpoint.console.PayOrderRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.PayOrderRecordRes;
import run.halo.post.resrict.read.starter.entity.request.PayRecordRequest;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;

public interface PayOrderRecordService {

    /**
     * 支付回调通知
     * @param request
     * @return
     */
    Mono<ServerResponse> paymentNotify(ServerRequest request);

    /**
     * 发起支付
     * @param providerName
     * @param productName
     * @param remoteAddress
     * @return
     */
    Mono<PayOrderResponse> qrCodeByPayment(String providerName, String productName, String remoteAddress);


    /**
     * Lookup here and cancel below both take the order number, while delete takes the record name.
     */
    Mono<PayOrderRecord> get(String orderNo);

    /**
     * 创建订单
     * @param request
     * @return
     */
    Mono<PayOrderRecord> create(PayRecordRequest request);

    Mono<ListResult<PayOrderRecordRes>> search(PayOrderRecordConsoleEndpoint.PayOrderRecordQuery recordQuery);

    Mono<PayOrderRecord> delete(String name);

    Mono<PayOrderRecord> cancel(String orderNo);

}
