/*
 * Manages payment provider settings through console search, lookup, create, update and delete of
 * PayProviderSetting objects, plus a list of PayProviderResponse views.
 */
package run.halo.post.resrict.read.starter.service;

import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.extension.ListResult;
import run.halo.post.resrict.read.starter.endpoint.console.PayProviderSettingConsoleEndpoint;
import run.halo.post.resrict.read.starter.entity.response.PayProviderResponse;
import run.halo.post.resrict.read.starter.extension.PayProviderSetting;

public interface PayProviderSettingService {

    Mono<ListResult<PayProviderSetting>> search(
            PayProviderSettingConsoleEndpoint.PayProviderSettingQuery providerSettingQuery
    );

    /**
     * Get and delete take the provider name, while create and update take a whole setting object.
     */
    Mono<PayProviderSetting> get(String providerName);

    Mono<PayProviderSetting> create(PayProviderSetting providerSetting);

    Mono<PayProviderSetting> update(PayProviderSetting providerSetting);

    Mono<PayProviderSetting> delete(String providerName);

    Mono<List<PayProviderResponse>> list();
}
