/*
 * Watches PayOrderRecord resources and, for each one still pending, asks the enabled payment
 * providers in turn whether the order has been paid. The first provider that reports success marks
 * the record paid and stores its transaction details. If none does, a record past its expiry is
 * canceled, and one with a future expiry is requeued to be checked again at that time. Each
 * provider setting gets its secret data and a notify URL before the payment service is built from
 * it.
 */
package run.halo.post.resrict.read.starter.reconciler;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import run.halo.app.extension.ExtensionClient;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.Secret;
import run.halo.app.extension.controller.Controller;
import run.halo.app.extension.controller.ControllerBuilder;
import run.halo.app.extension.controller.Reconciler;
import run.halo.app.infra.ExternalLinkProcessor;
import run.halo.post.resrict.read.starter.extension.PayOrderRecord;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.payment.entity.response.PayResultResponse;
import run.halo.post.resrict.read.starter.payment.factory.PayMentFactory;
import run.halo.post.resrict.read.starter.payment.service.AbstractPayService;

@Slf4j
@Component
@AllArgsConstructor
public class PayOrderRecordReconciler implements Reconciler<Reconciler.Request> {

    private final ExtensionClient client;

    private final ExternalLinkProcessor externalLinkProcessor;

    @Override
    public Result reconcile(Request request) {
        return client.fetch(PayOrderRecord.class, request.name())
                .map(record -> {
                    // Every exit returns this same no-retry result except the timed requeue at the
                    // end, so deleted and non-pending records are left untouched.
                    Result result = Result.doNotRetry();
                    if (ExtensionUtil.isDeleted(record)) {
                        return result;
                    }

                    if (!isPending(record)) {
                        return result;
                    }

                    // Only enabled settings are listed; an empty list goes straight to the expiry
                    // check.
                    List<PayProviderSetting> settingList =
                            client.list(PayProviderSetting.class,
                                    providerSetting -> providerSetting.getSpec().isEnable(),
                                    null);

                    for (PayProviderSetting setting : settingList) {
                        // 处理密钥配置
                        String secretName = setting.getSpec().getSecretName();
                        // With no secret name, or no Secret of that name, the setting is used as
                        // listed and gets no notifyUrl.
                        if (StringUtils.hasText(secretName)) {
                            client.fetch(Secret.class, secretName)
                                    .ifPresent(secret -> {
                                        // The secret's string data replaces the setting map, so
                                        // the notifyUrl has to be put after this line to survive.
                                        setting.getSpec().setSetting(secret.getStringData());

                                        // 设置notifyUrl
                                        String url = externalLinkProcessor.processLink("/apis/anonymous.post.restrict.halo.run/v1alpha1/payment/-/" +
                                                setting.getMetadata().getName());
                                        // The path ends with this setting's own name, so each
                                        // provider has its own callback path.
                                        setting.getSpec().getSetting().put("notifyUrl", url);
                                    });
                        }

                        try {
                            AbstractPayService payService =
                                    PayMentFactory.getService(setting);
                            // The record's name serves as the order id in the query.
                            PayResultResponse response =  payService.queryPayResult(request.name());

                            // A missing or unsuccessful answer moves on to the next provider
                            // instead of failing the order.
                            if (response == null
                                    || !response.isSuccess()) {
                                continue;
                            }
                            // The first successful provider wins: status, transaction id, success
                            // time and provider name are all set before one update.
                            record.getSpec().setStatus(PayOrderRecord.Status.paid);

                            record.getPaymentInfo().setOid(response.getTransactionId());
                            record.getPaymentInfo().setPayInstant(response.getSuccessInstant());
                            record.getPaymentInfo().setProvider(setting.getSpec().getProvider());

                            client.update(record);
                            return result;
                        } catch (Exception e) {
                            // Errors from building the service, querying or the update are logged,
                            // and the loop tries the next provider.
                            log.error("支付查询错误:", e);
                        }
                    }

                    Instant now = Instant.now();
                    if (record.getSpec().getExpiredAt() != null &&
                            now.isAfter(record.getSpec().getExpiredAt())) {
                        // 如果超过则关闭订单
                        record.getSpec().setStatus(PayOrderRecord.Status.canceled);
                        client.update(record);
                        return result;
                    }

                    // A null expiredAt skips the check above; with no expiry to wake for, only
                    // the payment notice marks the order paid.
                    if (record.getSpec().getExpiredAt() == null) {
                        return result;
                    }

                    // Reached only when expiredAt is set and not yet past.
                    long millis = record.getSpec().getExpiredAt().toEpochMilli() - now.toEpochMilli();
                    // For example, an expiredAt 90 seconds after now gives millis 90000; on that
                    // run providers are queried again, then the order is canceled if still unpaid.
                    return Result.requeue(Duration.ofMillis(millis));
                })
                .orElseGet(Result::doNotRetry);
    }

    /**
     * Only the pending status counts, so once a record is marked paid or canceled this reconciler
     * leaves it alone.
     */
    boolean isPending(PayOrderRecord record) {
        return record.getSpec().getStatus().equals(PayOrderRecord.Status.pending);
    }

    @Override
    public Controller setupWith(ControllerBuilder builder) {
        // Registers for PayOrderRecord, so each change to a record, and each requeue, calls
        // reconcile with the record's name.
        return builder
                .extension(new PayOrderRecord())
                .build();
    }
}
