/*
 * Runs paid-read orders: creating or refreshing a pending PayOrderRecord for a post or single
 * page, asking a provider's pay service for a payment order, applying the provider's notification,
 * and console listing, cancel and delete. A PayProviderSetting feeds PayMentFactory. When it names
 * a secret, the secret's string data becomes its settings map, and a notifyUrl ending in the
 * setting's own name is added before the pay service is built. initKindInfo reads the order's
 * amount and permalink from the target's annotations and status. Orders move from pending to paid
 * on a successful notify. cancel acts only on pending orders and delete only on canceled ones.
 */
package run.halo.post.resrict.read.starter.service.impl;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.reactor.ratelimiter.operator.RateLimiterOperator;

import java.security.Principal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.content.Post;
import run.halo.app.core.extension.content.SinglePage;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.Secret;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.app.plugin.ReactiveSettingFetcher;
import run.halo.post.resrict.read.starter.constant.RestrictType;
import run.halo.post.resrict.read.starter.endpoint.console.PayOrderRecordConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.PayOrderRecordRes;
import run.halo.post.resrict.read.starter.entity.request.PayRecordRequest;
import run.halo.post.resrict.read.starter.entity.setting.PostRestrictConfig;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.payment.entity.request.PayOrderRequest;
import run.halo.post.resrict.read.starter.payment.entity.response.NotifyResponse;
import run.halo.post.resrict.read.starter.payment.entity.response.PayOrderResponse;
import run.halo.post.resrict.read.starter.payment.factory.PayMentFactory;
import run.halo.post.resrict.read.starter.service.PayOrderRecordService;
import run.halo.post.resrict.read.starter.utils.ListResultUtils;
import run.halo.post.resrict.read.starter.utils.UserUtils;

@Service
@RequiredArgsConstructor
public class PayOrderRecordServiceImpl implements PayOrderRecordService {
    private final ReactiveExtensionClient client;
    private final ExternalLinkProcessor externalLinkProcessor;
    /**
     * Reads the plugin's "basic" settings group as PostRestrictConfig: allowPay, pay subject and
     * pay cancel duration.
     */
    private final ReactiveSettingFetcher settingFetcher;
    /**
     * Supplies one resilience4j rate limiter per user name for create.
     */
    private final RateLimiterRegistry rateLimiterRegistry;

    @Override
    public Mono<ServerResponse> paymentNotify(ServerRequest request) {
        // The path variable is the PayProviderSetting name, the same name appended to the
        // notifyUrl built below.
        var name = request.pathVariable("name");
        // An unknown or disabled provider empties the chain, which ends in the BAD_REQUEST at the
        // bottom.
        return client.fetch(PayProviderSetting.class, name)
            .filter(setting -> setting.getSpec().isEnable())
            .flatMap(setting -> {
                var secretName = setting.getSpec().getSecretName();
                if (StringUtils.hasText(secretName)) {
                    return client.fetch(Secret.class, secretName)
                        .doOnNext(secret -> {
                            // The secret's string data replaces the settings map first, so the
                            // notifyUrl put afterwards lands in the map the pay service will use.
                            setting.getSpec().setSetting(secret.getStringData());
                            var url = externalLinkProcessor.processLink(
                                "/apis/anonymous.post.restrict.halo.run/v1alpha1/payment/-/" + setting.getMetadata().getName());
                            setting.getSpec().getSetting().put("notifyUrl", url);
                        }).then(Mono.just(setting));
                }
                return Mono.just(setting);
            })
            .flatMap(setting -> {
                var payService = PayMentFactory.getService(setting);
                // The raw body text and the request itself are handed to the provider's payNotify,
                // which yields the result checked below.
                return request.bodyToMono(String.class)
                    .map(body -> payService.payNotify(body, request))
                    .flatMap(payResultResponse -> {
                        if (payResultResponse.isSuccess()) {
                            // outTradeNo is trimmed and used as the PayOrderRecord name, the
                            // orderId given to createPayOrder in qrCodeByPayment.
                            var orderName = payResultResponse.getOutTradeNo().trim();
                            // If no record has that name the fetch is empty, yet thenReturn still
                            // emits the result and the provider gets a success reply.
                            return client.fetch(PayOrderRecord.class, orderName)
                                .flatMap(record -> {
                                    var spec = record.getSpec();
                                    // The paid status and a PaymentInfo holding provider,
                                    // transaction id and success instant are written with one
                                    // update.
                                    spec.setStatus(PayOrderRecord.Status.paid);
                                    var paymentInfo = new PayOrderRecord.PaymentInfo();
                                    paymentInfo.setProvider(setting.getSpec().getProvider());
                                    paymentInfo.setOid(payResultResponse.getTransactionId());
                                    paymentInfo.setPayInstant(payResultResponse.getSuccessInstant());
                                    record.setPaymentInfo(paymentInfo);
                                    return client.update(record);
                                }).thenReturn(payResultResponse);
                        }
                        // A non-success status becomes an error, which onErrorResume turns into
                        // the provider's failure reply.
                        return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "支付状态[" + payResultResponse.getStatus() + "]不对"));
                    }).flatMap(payResultResponse -> {
                        // wechat is answered with a NotifyResponse object carrying code SUCCESS;
                        // every other provider gets the plain text "success".
                        switch (setting.getSpec().getProvider()) {
                            case wechat -> {
                                return ServerResponse.ok().bodyValue(NotifyResponse.builder().code("SUCCESS").message("回调成功").build());
                            }
                            default -> {
                                return ServerResponse.ok().bodyValue("success");
                            }
                        }
                    })
                    .onErrorResume(ex -> {
                        switch (setting.getSpec().getProvider()) {
                            case wechat -> {
                                return ServerResponse.ok().bodyValue(NotifyResponse.builder().code("FAIL").message(ex.getMessage()).build());
                            }
                            default -> {
                                return ServerResponse.ok().bodyValue("fail");
                            }
                        }
                    });
            }).switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "不支持当前支付")));
    }

    @Override
    public Mono<PayOrderResponse> qrCodeByPayment(String orderName, String provider, String userAgent) {
        // An unknown order name or provider name yields an empty Mono rather than an error.
        return client.fetch(PayOrderRecord.class, orderName)
            .flatMap(record -> {
                // Only pending orders can be paid; paid or canceled ones get BAD_REQUEST.
                if (!unpaid(record)) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "当前订单状态无法支付"));
                }
                return client.fetch(PayProviderSetting.class, provider)
                    .flatMap(setting -> {
                        var secretName = setting.getSpec().getSecretName();
                        if (StringUtils.hasText(secretName)) {
                            return client.fetch(Secret.class, secretName)
                                .doOnNext(secret -> {
                                    setting.getSpec().setSetting(secret.getStringData());
                                    var url = externalLinkProcessor.processLink(
                                        "/apis/anonymous.post.restrict.halo.run/v1alpha1/payment/-/" + setting.getMetadata().getName());
                                    setting.getSpec().getSetting().put("notifyUrl", url);
                                }).then(Mono.just(setting));
                        }
                        return Mono.just(setting);
                    })
                    .flatMap(setting -> {
                        var payService = PayMentFactory.getService(setting);
                        // The return URL is the record's permalink made external, or the site root
                        // "/" when the record has no permalink.
                        var uri = externalLinkProcessor.processLink(
                            StringUtils.hasText(record.getSpec().getPermalink())
                                ? record.getSpec().getPermalink()
                                : "/"
                        );
                        // The pay-read subject from the basic settings becomes the order
                        // description; if that settings group is absent the result is BAD_REQUEST.
                        return settingFetcher.fetch("basic", PostRestrictConfig.class)
                            .map(c -> {
                                var subject = c.getPayReadSetting().getSubject();
                                PayOrderRequest request = PayOrderRequest.builder()
                                    .orderId(orderName)
                                    .expiredAt(record.getSpec().getExpiredAt())
                                    .description(subject)
                                    .amount(record.getSpec().getAmount())
                                    .returnUrl(uri)
                                    .userAgent(userAgent)
                                    .build();
                                return payService.createPayOrder(request);
                            })
                            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "无法支付")))
                            ;
                    });
            });
    }

    /**
     * True only for status pending; the status must be non-null, since equals is called on it.
     */
    boolean unpaid(PayOrderRecord record) {
        return record.getSpec().getStatus().equals(PayOrderRecord.Status.pending);
    }

    @Override
    public Mono<PayOrderRecord> get(String name) {
        return client.fetch(PayOrderRecord.class, name);
    }

    /**
     * Needs allowPay on and a non-anonymous caller, and is rate limited per user. It reuses a
     * pending order for the same owner, kind and object, or builds a new one. Each call sets
     * expiry to now plus payCancelDuration minutes, e.g. 15 at 10:00 gives 10:15.
     */
    @Override
    public Mono<PayOrderRecord> create(PayRecordRequest request) {
        return settingFetcher.fetch("basic", PostRestrictConfig.class)
            .filter(PostRestrictConfig::isAllowPay)
            .flatMap(c -> {
                return ReactiveSecurityContextHolder.getContext()
                    .map(SecurityContext::getAuthentication)
                    .filter(authentication -> authentication != null && !(authentication instanceof AnonymousAuthenticationToken))
                    .map(Principal::getName)
                    .flatMap(username -> {
                        // The registry returns the limiter registered under this per-user name,
                        // creating it on first use; transformDeferred below wraps the whole lookup
                        // and write, so calls over the limit fail before touching records.
                        var rateLimiter = rateLimiterRegistry.rateLimiter("post-pay-record-" + username);
                        // Scans all PayOrderRecords with a predicate: same owner, same kind, same
                        // object id and still pending.
                        return client.list(PayOrderRecord.class, record -> {
                            if (!record.getSpec().getOwner().equals(username)) {
                                return false;
                            }
                            if (!record.getSpec().getKind().equals(request.getKind())) {
                                return false;
                            }
                            if (!record.getSpec().getObjId().equals(request.getOid())) {
                                return false;
                            }
                            if (!record.getSpec().getStatus().equals(PayOrderRecord.Status.pending)) {
                                return false;
                            }
                            return true;
                        }, null).collectList().flatMap(rs -> {
                            if (CollectionUtils.isEmpty(rs)) {
                                var record = new PayOrderRecord();
                                record.setKind("PayOrderRecord");
                                record.setApiVersion("post.restrict.halo.run/v1alpha1");
                                var m = new Metadata();
                                // Only generateName is set, so the client assigns a unique name
                                // with the "pay-order-" prefix on create.
                                m.setGenerateName("pay-order-");
                                record.setMetadata(m);
                                var spec = new PayOrderRecord.Spec();
                                spec.setKind(request.getKind());
                                spec.setObjId(request.getOid());
                                spec.setStatus(PayOrderRecord.Status.pending);
                                spec.setOwner(username);
                                spec.setExpiredAt(Instant.now().plus(c.getPayReadSetting().getPayCancelDuration(), ChronoUnit.MINUTES));
                                record.setSpec(spec);
                                // initKindInfo fills amount and permalink before the first save
                                // and errors if the target is not pay-restricted.
                                return initKindInfo(record)
                                    .flatMap(client::create);
                            }
                            // With several matches only the first is refreshed; the others are
                            // left as they are.
                            var record = rs.get(0);
                            // The old amount is captured before initKindInfo overwrites the same
                            // spec, so the two can be compared.
                            int amount = record.getSpec().getAmount();
                            record.getSpec().setExpiredAt(Instant.now().plus(c.getPayReadSetting().getPayCancelDuration(), ChronoUnit.MINUTES));
                            return initKindInfo(record)
                                .flatMap(r -> {
                                    // A changed price means delete and recreate under a new
                                    // generated name; e.g. stored 100 against an annotation now
                                    // reading 200 gives a new order with amount 200.
                                    if (r.getSpec().getAmount() != amount) {
                                        return client.delete(r).flatMap(r1 -> {
                                            var m = new Metadata();
                                            m.setGenerateName("pay-order-");
                                            // The deleted record's metadata is swapped for a fresh
                                            // one with only generateName, so create assigns a new
                                            // name instead of reusing the old name and version.
                                            r1.setMetadata(m);
                                            return client.create(r1);
                                        });
                                    }
                                    // Same price: the existing order is updated in place with its
                                    // new expiry and permalink.
                                    return client.update(r);
                                })
                                ;
                        }).transformDeferred(RateLimiterOperator.of(rateLimiter));
                    }).switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.UNAUTHORIZED, "没有权限")));
            }).switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "未开启付费可见")));
    }

    /**
     * Kind "Post" reads a Post and any other kind a SinglePage. The record is accepted only when
     * the target's restrict_type annotation equals RestrictType.pay's name; its "amount"
     * annotation is parsed as an integer and its status permalink is copied. E.g.
     * restrict_type=pay and amount=500 gives amount 500. Integer.valueOf throws
     * NumberFormatException on a missing or non-numeric amount.
     */
    Mono<PayOrderRecord> initKindInfo(PayOrderRecord record) {
        var objId = record.getSpec().getObjId();
        if (record.getSpec().getKind().equals("Post")) {
            return client.fetch(Post.class, objId)
                .mapNotNull(post -> {
                    var annotations = MetadataUtil.nullSafeAnnotations(post);
                    var restrictType = annotations.get("restrict_type");
                    if (RestrictType.pay.name().equals(restrictType)) {
                        var amount = annotations.get("amount");
                        record.getSpec().setAmount(Integer.valueOf(amount));
                        record.getSpec().setPermalink(post.getStatus().getPermalink());
                        return record;
                    }
                    // mapNotNull drops the null, so a target that is not pay-restricted, like a
                    // missing one, ends in the BAD_REQUEST below.
                    return null;
                })
                .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "未开启付费阅读")));
        }
        return client.fetch(SinglePage.class, objId)
            .mapNotNull(page -> {
                var annotations = MetadataUtil.nullSafeAnnotations(page);
                var restrictType = annotations.get("restrict_type");
                if (RestrictType.pay.name().equals(restrictType)) {
                    var amount = annotations.get("amount");
                    record.getSpec().setAmount(Integer.valueOf(amount));
                    record.getSpec().setPermalink(page.getStatus().getPermalink());
                    return record;
                }
                return null;
            })
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "未开启付费阅读")));
    }

    @Override
    public Mono<ListResult<PayOrderRecordRes>> search(PayOrderRecordConsoleEndpoint.PayOrderRecordQuery query) {
        // Unlike the login-record search, the query supplies a predicate as well as order and
        // paging.
        return client.list(PayOrderRecord.class, query.toPredicate(), query.toComparator(),
            query.getPage(), query.getSize()
        ).flatMap(this::toListRecords);
    }

    /**
     * concatMap handles one record at a time, so rows keep page order. The owner is resolved to a
     * User, or a ghost user when none exists. The Post or SinglePage is looked up by objId and,
     * when missing, left unset.
     */
    Mono<ListResult<PayOrderRecordRes>> toListRecords(ListResult<PayOrderRecord> listResult) {
        return Flux.fromStream(listResult.get())
            .concatMap(record -> {
                var owner = record.getSpec().getOwner();
                return client.fetch(User.class, owner)
                    .switchIfEmpty(UserUtils.ghostUser())
                    .map(user ->
                        PayOrderRecordRes.builder()
                            .user(user)
                            .record(record)
                            .build()
                    );
            })
            .concatMap(res -> {
                var record = res.getRecord();
                if ("Post".equals(record.getSpec().getKind())) {
                    return client.fetch(Post.class, record.getSpec().getObjId())
                        .doOnNext(post -> {
                            res.setPost(post);
                        })
                        .thenReturn(res);
                }
                if ("SinglePage".equals(record.getSpec().getKind())) {
                    return client.fetch(SinglePage.class, record.getSpec().getObjId())
                        .doOnNext(page -> {
                            res.setSinglePage(page);
                        })
                        .thenReturn(res);
                }
                return Mono.just(res);
            }).collectList()
            .map(items -> ListResultUtils.convertFrom(listResult, items))
            .defaultIfEmpty(ListResultUtils.convertFrom(listResult, List.of()));
    }

    @Override
    public Mono<PayOrderRecord> delete(String name) {
        // Only canceled orders can be deleted; an unknown name or any other status gives
        // BAD_REQUEST.
        return client.fetch(PayOrderRecord.class, name)
            .filter(record -> record.getSpec().getStatus().equals(PayOrderRecord.Status.canceled))
            .flatMap(client::delete)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "无法删除付费记录")));
    }

    @Override
    public Mono<PayOrderRecord> cancel(String name) {
        // Only a pending order can be canceled: its status is set to canceled and the record is
        // then deleted, so the emitted record carries status canceled; anything else gives
        // BAD_REQUEST.
        return client.fetch(PayOrderRecord.class, name)
            .filter(record -> record.getSpec().getStatus().equals(PayOrderRecord.Status.pending))
            .doOnNext(record -> {
                record.getSpec().setStatus(PayOrderRecord.Status.canceled);
            })
            .flatMap(client::delete)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "无法取消付费记录")));
    }
}
