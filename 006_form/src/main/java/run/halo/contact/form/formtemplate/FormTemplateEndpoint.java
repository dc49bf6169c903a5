/*
 * Serves a paged listing of form templates, each with owner details and a visit count.
 * listFormTemplate reads the request into a FormTemplateQuery and lists matching templates using
 * its filters and paging. toListedFormTemplate then wraps each template with the owning user's
 * name, display name and avatar and with the visit count from its counter. The result keeps the
 * original page, size and total. The route is declared with its OpenAPI operation details and
 * registered under the group version returned by groupVersion.
 */
package run.halo.contact.form.formtemplate;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.Counter;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.contact.form.Contributor;
import run.halo.contact.form.util.MeterUtils;

@Component
@RequiredArgsConstructor
public class FormTemplateEndpoint implements CustomEndpoint {

    private final ReactiveExtensionClient client;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        var tag = "api.form.halo.run/v1alpha1/Form";
        return SpringdocRouteBuilder.route()
            .GET("formTemplates", this::listFormTemplate,
                builder -> {
                    builder.operationId("ListFormTemplates")
                        .description("List formTemplates.")
                        .tag(tag)
                        .response(responseBuilder().implementation(
                            ListResult.generateGenericClass(ListedFormTemplate.class)));
                    // Adds the sort, paging and filter parameters that FormTemplateQuery reads, so
                    // the documented parameters match what the handler parses.
                    FormTemplateQuery.buildParameters(builder);
                }
            )
            .build();
    }

    private Mono<ServerResponse> listFormTemplate(ServerRequest request) {
        // Building the query inside fromSupplier defers reading the exchange until the response is
        // subscribed.
        return Mono.fromSupplier(() -> new FormTemplateQuery(request.exchange()))
            .flatMap(formTemplateQuery -> client.listBy(FormTemplate.class,
                formTemplateQuery.toListOptions(),
                formTemplateQuery.toPageRequest()))
            .flatMap(this::toListedFormTemplate)
            .flatMap(listResult -> ServerResponse.ok().bodyValue(listResult));
    }

    private Mono<ListResult<ListedFormTemplate>> toListedFormTemplate(
        ListResult<FormTemplate> listResult) {
        // concatMap handles the templates one after another, so the items keep the order of the
        // underlying page.
        return Flux.fromStream(listResult.get())
            .concatMap(formTemplate -> Mono.just(ListedFormTemplate.builder()
                    .formTemplate(formTemplate))
                .flatMap(builder -> {
                    var ownerName = formTemplate.getSpec().getOwnerName();
                    // A template with no owner name, or whose owner user is not found, is listed
                    // with owner left unset instead of failing the request.
                    if (!StringUtils.hasText(ownerName)) {
                        return Mono.just(builder);
                    }
                    return client.fetch(User.class, ownerName)
                        .map(user -> {
                            var contributor = new Contributor();
                            contributor.setName(user.getMetadata().getName());
                            contributor.setDisplayName(user.getSpec().getDisplayName());
                            contributor.setAvatar(user.getSpec().getAvatar());
                            return builder.owner(contributor);
                        })
                        .defaultIfEmpty(builder);
                })
                .flatMap(builder -> {
                    // The counter name is derived from the template class and the template's
                    // metadata name through MeterUtils.nameOf.
                    var counterName = MeterUtils.nameOf(FormTemplate.class,
                        formTemplate.getMetadata().getName());
                    // The status is attached before the counter lookup, so a template with no
                    // counter still gets a status whose visitCount stays null.
                    var status = new Status();
                    builder.status(status);
                    return client.fetch(Counter.class, counterName)
                        .map(counter -> {
                            status.setVisitCount(counter.getVisit());
                            return builder.build();
                        })
                        .defaultIfEmpty(builder.build());
                })
            )
            .collectList()
            .map(items -> convertFrom(listResult, items))
            .defaultIfEmpty(convertFrom(listResult, List.of()));
    }

    <T> ListResult<T> convertFrom(ListResult<?> listResult, List<T> items) {
        // Keeps page, size and total from the source result and swaps in the converted items, so
        // the paging metadata still describes the stored templates.
        Assert.notNull(listResult, "listResult must not be null");
        Assert.notNull(items, "items must not be null");
        return new ListResult<>(listResult.getPage(), listResult.getSize(),
            listResult.getTotal(),
            items);
    }

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("api.form.halo.run/v1alpha1");
    }
}
