/*
 * Declares WebFlux handler functions, each taking a ServerRequest and producing a single
 * ServerResponse through a Mono, for connection checks, message replies, QR settings and keyword
 * verification.
 */
package run.halo.post.resrict.read.starter.service;

import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

public interface AnonymousService {


    Mono<ServerResponse> verifyMpConnect(ServerRequest request);


    Mono<ServerResponse> replyMpMessage(ServerRequest request);

    Mono<ServerResponse> getQrSetting(ServerRequest request);

    /**
     * 验证公众号消息关键词
     * @param request
     * @return
     */
    Mono<ServerResponse> verifyMpWord(ServerRequest request);

    Mono<ServerResponse> verifyWord(ServerRequest request);
}
