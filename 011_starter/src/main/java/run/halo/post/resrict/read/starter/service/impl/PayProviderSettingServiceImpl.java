/*
 * Console CRUD for PayProviderSetting objects. create and update reject a provider type another
 * setting already uses. search pages settings by the query's predicate and order. list turns the
 * enabled settings into label and name pairs for the front end to choose from.
 */
package run.halo.post.resrict.read.starter.service.impl;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.post.resrict.read.starter.endpoint.console.PayProviderSettingConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.response.PayProviderResponse;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;
import run.halo.post.resrict.read.starter.service.PayProviderSettingService;

@Service
@RequiredArgsConstructor
public class PayProviderSettingServiceImpl implements PayProviderSettingService {
    private final ReactiveExtensionClient client;

    @Override
    public Mono<ListResult<PayProviderSetting>> search(PayProviderSettingConsoleEndpoint.PayProviderSettingQuery query) {
        return client.list(PayProviderSetting.class, query.toPredicate(), query.toComparator(),
            query.getPage(), query.getSize()
        );
    }

    @Override
    public Mono<PayProviderSetting> get(String name) {
        return client.fetch(PayProviderSetting.class, name);
    }

    @Override
    public Mono<PayProviderSetting> create(PayProviderSetting setting) {
        var p = setting.getSpec().getProvider();
        // Every setting is scanned for the same provider; e.g. with an alipay setting present, a
        // second alipay create gets BAD_REQUEST.
        return client.list(PayProviderSetting.class,
                s -> s.getSpec().getProvider().equals(p),
                null
            ).hasElements()
            .flatMap(has -> {
                if (has) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "已经存在相同类型的供应商"));
                }
                return client.create(setting);
            });
    }

    @Override
    public Mono<PayProviderSetting> update(PayProviderSetting setting) {
        var p = setting.getSpec().getProvider();
        var name = setting.getMetadata().getName();
        return client.list(PayProviderSetting.class,
                s -> s.getSpec().getProvider().equals(p) && !s.getMetadata().getName().equals(name),
                null
            ).hasElements()
            .flatMap(has -> {
                if (has) {
                    return Mono.error(new ResponseStatusException(HttpStatus.BAD_REQUEST, "已经存在相同类型的供应商"));
                }
                return client.update(setting);
            });
    }

    @Override
    public Mono<PayProviderSetting> delete(String name) {
        // An unknown name yields an empty Mono.
        return client.fetch(PayProviderSetting.class, name)
            .flatMap(client::delete);
    }

    @Override
    public Mono<List<PayProviderResponse>> list() {
        // Only enabled settings are listed. The label is the provider's description, and the name
        // is the value qrCodeByPayment takes as its provider argument.
        return client.list(PayProviderSetting.class,
                setting -> setting.getSpec().isEnable(),
                null
            ).map(setting -> PayProviderResponse.builder()
                .label(setting.getSpec().getProvider().getDesc())
                .name(setting.getMetadata().getName())
                .build()
            ).collectList();
    }
}
