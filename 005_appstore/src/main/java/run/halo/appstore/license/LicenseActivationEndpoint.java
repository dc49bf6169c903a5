/*
 * Registers the console license routes under this endpoint's group version and turns each request
 * into a call on the services it holds. Offline proofs and active store licenses come from
 * LicenseService. Installed-app snapshots and ensure requests go to their two services. Activation
 * reads and deletes go straight through the extension client. Create and update requests are
 * turned into an ActivationMutator command that carries exactly one source. The mutator's outcome
 * is then mapped either to the resulting activation or to a bad-request problem.
 */
package run.halo.appstore.license;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.webflux.core.fn.SpringdocRouteBuilder.route;
import static run.halo.appstore.problem.AppStoreExceptions.badRequest;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.springdoc.core.fn.builders.parameter.Builder;
import org.springframework.data.util.Predicates;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.appstore.update.InstalledAppKind;

@Component
public class LicenseActivationEndpoint implements CustomEndpoint {
  /**
   * Used directly for reading, listing, updating and deleting Activation records, bypassing
   * ActivationMutator.
   */
  private final ReactiveExtensionClient client;
  private final LicenseService licenseService;
  private final InstalledApplicationLicenseService installedApplicationLicenseService;
  private final InstalledApplicationLicenseSnapshotService
      installedApplicationLicenseSnapshotService;
  private final ActivationMutator activationMutator;

  public LicenseActivationEndpoint(ReactiveExtensionClient client,
      LicenseService licenseService,
      InstalledApplicationLicenseService installedApplicationLicenseService,
      InstalledApplicationLicenseSnapshotService installedApplicationLicenseSnapshotService,
      ActivationMutator activationMutator) {
    this.client = client;
    this.licenseService = licenseService;
    this.installedApplicationLicenseService = installedApplicationLicenseService;
    this.installedApplicationLicenseSnapshotService =
        installedApplicationLicenseSnapshotService;
    this.activationMutator = activationMutator;
  }

  @Override
  public RouterFunction<ServerResponse> endpoint() {
    // Every operation below is documented under this one tag, built from the group version string.
    final var tag = groupVersion() + "/Activation";

    // Shared path-parameter description for the get, update, delete and force-delete activation
    // routes.
    final var nameParam = Builder.parameterBuilder()
        .name("name")
        .in(ParameterIn.PATH)
        .description("Activation name.")
        .required(true);

    // "/activations/{name}" and "/activations/{name}/force" are both DELETE routes but never
    // collide, because "{name}" matches a single path segment.
    return route()
        .GET("/license-proofs/offline", this::getOfflineLicenseProof, builder -> builder
            .operationId("getOfflineLicenseProof")
            .tag(tag)
            .description("Get offline license proof.")
            .response(responseBuilder().implementation(LicenseData.class)))
        .GET("/apps/{appName}/licenses", this::listLicensesByAppName, builder -> builder
            .operationId("ListActiveLicensesByAppName")
            .description("List active licenses by application name.")
            .tag(tag)
            .parameter(Builder.parameterBuilder()
                .in(ParameterIn.PATH)
                .name("appName")
                .description("Application name.")
                .required(true))
            .response(responseBuilder().implementationArray(StoreLicense.class)))
        .GET("/activations", this::listActivations, builder -> builder
            .operationId("ListActivations")
            .tag(tag)
            .description("List all activations.")
            .parameter(Builder.parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("appName")
                .description("App name in appstore.")
                .required(false))
            .response(responseBuilder().implementationArray(Activation.class)))
        .GET("/installed-apps/licenses", this::listInstalledApplicationLicenses, builder -> builder
            .operationId("ListInstalledApplicationLicenses")
            .tag(tag)
            .description("List local installed-application license snapshots.")
            .response(responseBuilder().implementation(InstalledApplicationLicenseList.class)))
        .POST("/installed-apps/{kind}/{name}/license/ensure",
            this::ensureInstalledApplicationLicense, builder -> builder
                .operationId("EnsureInstalledApplicationLicense")
                .tag(tag)
                .description("Ensure a license for one exact local installed application.")
                .parameter(Builder.parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("kind")
                    .required(true))
                .parameter(Builder.parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("name")
                    .required(true))
                .response(responseBuilder().implementation(LicenseEnsureItemResult.class)))
        .POST("/installed-apps/licenses/ensure", this::ensureInstalledApplicationLicenses,
            builder -> builder
                .operationId("EnsureInstalledApplicationLicenses")
                .tag(tag)
                .description("Ensure licenses for installed applications.")
                .requestBody(requestBodyBuilder()
                    .implementation(LicenseEnsureBatchRequest.class)
                    .required(false))
                .response(responseBuilder().implementation(LicenseEnsureBatchResult.class)))
        .POST("/activations", this::createActivation, builder -> builder
            .operationId("CreateActivation")
            .tag(tag)
            .description("Create an activation. "
                + "Please note that one app can only have one activation.")
            .requestBody(requestBodyBuilder().implementation(Activation.class))
            .response(responseBuilder().implementation(Activation.class)))
        .GET("/activations/{name}", this::getActivation, builder -> builder
            .operationId("GetActivation")
            .tag(tag)
            .description("Get activation.")
            .parameter(nameParam)
            .response(responseBuilder().implementation(Activation.class)))
        .PUT("/activations/{name}", this::updateActivation, builder -> builder
            .operationId("UpdateActivation")
            .tag(tag)
            .description("Update an activation. "
                + "Please note that the app name can not be updated.")
            .parameter(nameParam)
            .requestBody(requestBodyBuilder().implementation(Activation.class))
            .response(responseBuilder().implementation(Activation.class)))
        .DELETE("/activations/{name}", this::deleteActivation, builder -> builder
            .operationId("DeleteActivation")
            .tag(tag)
            .description("Delete activation.")
            .parameter(nameParam)
            .response(responseBuilder().implementationArray(Activation.class)))
        .DELETE("/activations/{name}/force", this::forceDeleteActivation, builder -> builder
            .operationId("ForceDeleteActivation")
            .tag(tag)
            .description("Force delete an activation and bypass remote usage cleanup.")
            .parameter(nameParam)
            .parameter(Builder.parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("confirmed")
                .implementation(Boolean.class)
                .required(true))
            .response(responseBuilder().implementation(ActivationForceDeleteResult.class)))
        .build();
  }

  /**
   * Passes the service's Mono straight into a 200 body; an empty Mono yields an empty body rather
   * than an error.
   */
  private Mono<ServerResponse> getOfflineLicenseProof(ServerRequest serverRequest) {
    final var mute = this.licenseService.getOfflineLicenseProof();
    return ServerResponse.ok().body(mute, LicenseData.class);
  }

  /**
   * Only the kind is validated here; the name path variable is passed to ensure unchanged.
   */
  private Mono<ServerResponse> ensureInstalledApplicationLicense(ServerRequest request) {
    InstalledAppKind kind;
    try {
      // Trimming and upper-casing with Locale.ROOT makes the match ignore case and surrounding
      // spaces independently of the server locale; for example " abc " is looked up as constant
      // "ABC".
      kind = InstalledAppKind.valueOf(
          request.pathVariable("kind").trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException error) {
      // An unknown kind makes valueOf throw IllegalArgumentException, which is reported as a 400
      // problem instead of a server error.
      return Mono.error(badRequest("Invalid installed application kind.",
          "problemDetail.appstore.installedApp.kind.invalid"));
    }
    return ServerResponse.ok()
        .body(installedApplicationLicenseService.ensure(kind, request.pathVariable("name")),
            LicenseEnsureItemResult.class);
  }

  private Mono<ServerResponse> listInstalledApplicationLicenses(ServerRequest request) {
    return installedApplicationLicenseSnapshotService.listInstalledApplicationLicenses()
        .flatMap(licenses -> ServerResponse.ok().bodyValue(licenses));
  }

  /**
   * The request body is optional. A missing body becomes a request whose items are null, and
   * ensureBatch decides what null items means.
   */
  private Mono<ServerResponse> ensureInstalledApplicationLicenses(ServerRequest request) {
    final var body = request.bodyToMono(LicenseEnsureBatchRequest.class)
        .defaultIfEmpty(new LicenseEnsureBatchRequest(null));
    return ServerResponse.ok()
        .body(body.flatMap(installedApplicationLicenseService::ensureBatch),
            LicenseEnsureBatchResult.class);
  }

  /**
   * Uses the normal client delete, so any finalizers on the activation still run before it is
   * removed; the response carries the activation as returned by delete.
   */
  private Mono<ServerResponse> deleteActivation(ServerRequest serverRequest) {
    final var name = serverRequest.pathVariable("name");
    final var mono = this.client.get(Activation.class, name)
        .flatMap(this.client::delete);
    return ServerResponse.ok().body(mono, Activation.class);
  }

  private Mono<ServerResponse> forceDeleteActivation(ServerRequest request) {
    // Boolean.parseBoolean accepts only "true" in any case; "yes", "1", an empty value or a
    // missing parameter all count as unconfirmed.
    var confirmed = request.queryParam("confirmed").map(Boolean::parseBoolean).orElse(false);
    if (!confirmed) {
      return Mono.error(badRequest("Force deletion must be explicitly confirmed.",
          "problemDetail.appstore.license.activation.forceDelete.confirmation.required"));
    }
    var name = request.pathVariable("name");
    var mono = client.get(Activation.class, name)
        .flatMap(activation -> {
          // Finalizers are cleared and saved before deletion, so the delete is not held back by
          // finalizer-driven cleanup. This is the "bypass remote usage cleanup" the route
          // describes.
          activation.getMetadata().setFinalizers(Set.of());
          // The delete that follows runs on the object returned by update, so it uses the latest
          // stored version.
          return client.update(activation);
        })
        .flatMap(client::delete)
        .thenReturn(new ActivationForceDeleteResult(name, true));
    return ServerResponse.ok().body(mono, ActivationForceDeleteResult.class);
  }

  private Mono<ServerResponse> getActivation(ServerRequest serverRequest) {
    final var activationName = serverRequest.pathVariable("name");
    final var mono = this.client.get(Activation.class, activationName);
    return ServerResponse.ok().body(mono, Activation.class);
  }

  /**
   * Without an appName query parameter every activation is listed. With one, only activations
   * whose spec app name equals it exactly (case-sensitive) are kept.
   */
  private Mono<ServerResponse> listActivations(ServerRequest serverRequest) {
    var predicate = Predicates.<Activation>isTrue();
    var appNameOpt = serverRequest.queryParam("appName");
    if (appNameOpt.isPresent()) {
      var appName = appNameOpt.get();
      predicate = predicate
          .and(activation -> Objects.equals(appName, activation.getSpec().getAppName()));
    }
    // No sort is passed, so the list order is whatever the client returns.
    final var activations = this.client.list(Activation.class, predicate, null);
    return ServerResponse.ok().body(activations, Activation.class);
  }

  /**
   * The app name is taken from the stored activation and never from the request body, which is how
   * an update keeps the app name fixed. The body is only read once the existing activation has
   * been fetched.
   */
  private Mono<ServerResponse> updateActivation(ServerRequest serverRequest) {
    final var activationName = serverRequest.pathVariable("name");
    final var activationBody = serverRequest.bodyToMono(Activation.class);
    var mono = this.client.get(Activation.class, activationName)
        .flatMap(oldActivation -> activationBody.map(body -> mutationCommand(
                oldActivation.getSpec().getAppName(), body.getSpec()))
            .flatMap(activationMutator::apply)
            .flatMap(this::requireSuccessfulMutation));
    return ServerResponse.ok().body(mono, Activation.class);
  }

  /**
   * For creation the app name comes from the body's own spec. Exceptions thrown while building the
   * command inside map surface as error signals and become the 400 problems built by
   * invalidMutation.
   */
  private Mono<ServerResponse> createActivation(ServerRequest serverRequest) {
    final var activationBody = serverRequest.bodyToMono(Activation.class)
        .map(this::mutationCommand)
        .flatMap(activationMutator::apply)
        .flatMap(this::requireSuccessfulMutation);
    return ServerResponse.ok().body(activationBody, Activation.class);
  }

  /**
   * A missing spec yields a null app name; the overload below then rejects the null spec before
   * the app name is used.
   */
  private ActivationMutator.Command mutationCommand(Activation body) {
    var spec = body.getSpec();
    return mutationCommand(spec == null ? null : spec.getAppName(), spec);
  }

  /**
   * The source enum selects which single field is kept; the fields that belong to the other two
   * sources must be blank. For example, source account with rawCode "x" is rejected. Any
   * IllegalArgumentException thrown while building the source, including one from
   * rejectOtherFields, becomes the same invalid-input problem.
   */
  private ActivationMutator.Command mutationCommand(String appName, Activation.Spec spec) {
    if (spec == null || spec.getSource() == null) {
      throw invalidMutation("Activation source is required.");
    }
    try {
      ActivationMutator.SourceIntent source = switch (spec.getSource()) {
        case raw -> {
          rejectOtherFields(spec.getLicenseName(), spec.getProActivationName());
          yield new ActivationMutator.Raw(spec.getRawCode());
        }
        case account -> {
          rejectOtherFields(spec.getRawCode(), spec.getProActivationName());
          yield new ActivationMutator.Account(spec.getLicenseName());
        }
        case pro_activation -> {
          rejectOtherFields(spec.getRawCode(), spec.getLicenseName());
          yield new ActivationMutator.ProActivation(spec.getProActivationName());
        }
      };
      return new ActivationMutator.Command(appName, source);
    } catch (IllegalArgumentException error) {
      throw invalidMutation(error.getMessage());
    }
  }

  /**
   * StringUtils.hasText treats null, empty and whitespace-only strings as absent, so such values
   * in foreign fields are tolerated.
   */
  private void rejectOtherFields(String first, String second) {
    if (StringUtils.hasText(first) || StringUtils.hasText(second)) {
      throw new IllegalArgumentException(
          "Only fields belonging to the selected source are allowed.");
    }
  }

  /**
   * CREATED, UPDATED and UNCHANGED all return the activation held by the result. Each other
   * outcome becomes a 400 with its own problem key. As a switch expression without default, it
   * fails to compile if the outcome type gains a constant that is not handled here.
   */
  private reactor.core.publisher.Mono<Activation> requireSuccessfulMutation(
      ActivationMutator.Result result) {
    return switch (result.outcome()) {
      case CREATED, UPDATED, UNCHANGED -> reactor.core.publisher.Mono.just(result.activation());
      case CONFLICT -> reactor.core.publisher.Mono.error(
          badRequest("The application activation conflicts with another record or mutation.",
              "problemDetail.appstore.license.activation.conflict"));
      case DELETING -> reactor.core.publisher.Mono.error(
          badRequest("The application activation is being deleted.",
              "problemDetail.appstore.license.activation.deleting"));
      case CLEANUP_FAILED -> reactor.core.publisher.Mono.error(
          badRequest("The current license usage could not be released.",
              "problemDetail.appstore.license.activation.cleanupFailed"));
    };
  }

  /**
   * Every input-validation failure shares one problem-detail key; only the message differs.
   */
  private RuntimeException invalidMutation(String reason) {
    return badRequest(reason, "problemDetail.appstore.license.activation.input.invalid");
  }

  /**
   * The app name is passed unchecked to the license service, and its licenses are streamed as an
   * array body.
   */
  private Mono<ServerResponse> listLicensesByAppName(ServerRequest serverRequest) {
    final var appName = serverRequest.pathVariable("appName");
    final var licenses = this.licenseService
        .listActiveLicenses(appName);
    return ServerResponse.ok().body(licenses, StoreLicense.class);
  }

  @Override
  public GroupVersion groupVersion() {
    // The same group version also forms the tag prefix used in endpoint().
    return GroupVersion.parseAPIVersion("console.api.license.halo.run/v1alpha1");
  }
}
