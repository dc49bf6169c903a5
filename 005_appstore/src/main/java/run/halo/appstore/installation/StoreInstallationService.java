package run.halo.appstore.installation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.semver4j.Semver;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemInfoGetter;
import run.halo.appstore.application.ApplicationDetail;
import run.halo.appstore.application.ApplicationRelease;
import run.halo.appstore.application.ApplicationSummary;
import run.halo.appstore.client.StoreAccess;
import run.halo.appstore.client.StoreAccessContext;
import run.halo.appstore.license.InstalledApplicationLicenseService;
import run.halo.appstore.problem.InstallationPreparationException;
import run.halo.appstore.problem.InstallationPreparationException.Code;
import run.halo.appstore.problem.InstalledVersionNotObservedException;
import run.halo.appstore.problem.StoreBindingConflictException;
import run.halo.appstore.update.InstalledApp;
import run.halo.appstore.update.InstalledAppKind;
import run.halo.appstore.update.InstalledAppNotFoundException;
import run.halo.appstore.update.InstalledAppResolver;
import run.halo.appstore.update.InstalledAppUpdatePolicy;

/**
 * Prepares what to install from the Store: the release and asset, the local application it
 * becomes and how (install, upgrade, reinstall, downgrade), asking for a selection when the
 * release has several assets and for a confirmation before adopting an unbound local copy,
 * overwriting one in development or downgrading. Both answers carry a revision of what they were
 * given for, so a changed target is refused. Once installed, the local copy is bound to the
 * Store application and its licence ensured.
 */
@Service
public class StoreInstallationService {

    private final StoreAccess storeAccess;

    private final InstalledAppResolver installedAppResolver;

    private final InstalledAppUpdatePolicy updatePolicy;

    private final SystemInfoGetter systemInfoGetter;

    private final InstalledApplicationLicenseService licenseService;

    public StoreInstallationService(StoreAccess storeAccess,
        InstalledAppResolver installedAppResolver, InstalledAppUpdatePolicy updatePolicy,
        SystemInfoGetter systemInfoGetter, InstalledApplicationLicenseService licenseService) {
        this.storeAccess = storeAccess;
        this.installedAppResolver = installedAppResolver;
        this.updatePolicy = updatePolicy;
        this.systemInfoGetter = systemInfoGetter;
        this.licenseService = licenseService;
    }

    public Mono<InstallationTargetPreparationOutcome> prepare(
        InstallationTargetPreparationRequest request) {
        var intent = request.intent();
        if (intent == null || intent.type() == null) {
            return Mono.error(invalid("An installation intent is required."));
        }
        return storeAccess.inContext(context -> switch (intent.type()) {
            case "store-latest" -> requireText(intent.appName())
                .then(Mono.defer(() -> context.getApplicationDetail(intent.appName())))
                .flatMap(detail -> prepare(context, request, detail,
                    latestReleaseName(detail), null));
            case "store-release" -> requireText(intent.appName(), intent.releaseName())
                .then(Mono.defer(() -> context.getApplicationDetail(intent.appName())))
                .flatMap(detail -> prepare(context, request, detail, intent.releaseName(),
                    null));
            case "installed-update" -> Mono.justOrEmpty(intent.local())
                .filter(local -> local.kind() != null && StringUtils.hasText(local.name()))
                .switchIfEmpty(Mono.error(invalid("The local application is required.")))
                .flatMap(local -> installedAppResolver.get(local.kind(), local.name()))
                .flatMap(local -> {
                    if (!StringUtils.hasText(local.storeAppName())) {
                        return Mono.error(error(Code.LOCAL_STATE_UNVERIFIABLE,
                            "The local application is not bound to the Store."));
                    }
                    if (!Objects.equals(local.currentVersion(),
                        intent.expectedCurrentVersion())) {
                        return Mono.error(changed());
                    }
                    return context.getApplicationDetail(local.storeAppName())
                        .flatMap(detail -> {
                            var latest = detail.application().latestRelease();
                            if (latest == null || !Objects.equals(latest.version(),
                                intent.expectedTargetVersion())) {
                                return Mono.error(changed());
                            }
                            return prepare(context, request, detail, latest.name(), local);
                        });
                });
            default -> Mono.error(invalid("Unknown installation intent type."));
        });
    }

    public Mono<InstallationFinalizeResult> finalizeInstallation(String appName,
        InstallationFinalizeRequest request) {
        if (request.localKind() == null || !StringUtils.hasText(request.localName())
            || !StringUtils.hasText(request.expectedVersion())) {
            return Mono.error(invalid("The local application and its version are required."));
        }
        var kind = request.localKind();
        var name = request.localName();
        return installedAppResolver.get(kind, name)
            .flatMap(local -> {
                if (!Objects.equals(request.expectedVersion(), local.currentVersion())) {
                    return Mono.error(new InstalledVersionNotObservedException(
                        request.expectedVersion(), local.currentVersion()));
                }
                var expected = Boolean.TRUE.equals(request.rebindConfirmed())
                    ? local.storeAppName() : null;
                return installedAppResolver.bind(kind, name, appName, expected)
                    .flatMap(updated -> installedAppResolver.get(kind, name)
                        .flatMap(licenseService::ensure)
                        .map(ensured -> new InstallationFinalizeResult(appName, kind, name,
                            local.currentVersion(), updated, ensured.license())));
            });
    }

    private Mono<InstallationTargetPreparationOutcome> prepare(StoreAccessContext context,
        InstallationTargetPreparationRequest request, ApplicationDetail detail,
        @Nullable String releaseName, @Nullable InstalledApp local) {
        var application = detail.application();
        if (releaseName == null) {
            return Mono.error(error(Code.TARGET_UNAVAILABLE, "The application has no release."));
        }
        var localLookup = local != null ? Mono.just(Optional.of(local)) : findLocal(application);
        return Mono.zip(context.getApplicationRelease(application.name(), releaseName),
                localLookup, getHaloVersion())
            .flatMap(tuple -> target(context, request, application, tuple.getT1(),
                tuple.getT2().orElse(null), tuple.getT3()));
    }

    private Mono<InstallationTargetPreparationOutcome> target(StoreAccessContext context,
        InstallationTargetPreparationRequest request, ApplicationSummary application,
        ApplicationRelease release, @Nullable InstalledApp local, String haloVersion) {
        if (!application.downloadable() || release.assets().isEmpty()) {
            return Mono.error(error(Code.TARGET_UNAVAILABLE,
                "The release cannot be downloaded."));
        }
        if (!updatePolicy.isCompatible(haloVersion, release.requires())) {
            return Mono.error(error(Code.TARGET_INCOMPATIBLE,
                "The release does not support this Halo version."));
        }
        if (local != null && StringUtils.hasText(local.storeAppName())
            && !application.name().equals(local.storeAppName())) {
            return Mono.error(
                new StoreBindingConflictException(local.storeAppName(), application.name()));
        }
        var metadataName = application.artifactIdentity() == null ? null
            : application.artifactIdentity().metadataName();
        if (local == null && !StringUtils.hasText(metadataName)) {
            return Mono.error(error(Code.LOCAL_STATE_UNVERIFIABLE,
                "The Store does not tell the local name of the application."));
        }
        var identity = local != null ? new LocalApplicationIdentity(local.kind(), local.name())
            : new LocalApplicationIdentity(kindOf(application), metadataName);
        var selectionRevision = revision(application.name(), release.name(), release.version(),
            release.assets().stream().map(ApplicationRelease.Asset::name)
                .collect(Collectors.joining(",")));
        ApplicationRelease.Asset asset;
        if (request.selection() != null) {
            if (!selectionRevision.equals(request.selection().selectionRevision())) {
                return Mono.error(changed());
            }
            asset = findAsset(release, request.selection().assetName()).orElse(null);
            if (asset == null) {
                return Mono.error(changed());
            }
        } else {
            asset = findAsset(release, request.intent().preferredAssetName())
                .or(() -> release.assets().size() == 1
                    ? Optional.of(release.assets().getFirst()) : Optional.empty())
                .orElse(null);
            if (asset == null) {
                return Mono.just(new InstallationTargetNeedsSelection(selectionRevision,
                    application.type(), release.assets().stream()
                    .map(candidate -> new InstallationTargetCandidate(candidate.name(),
                        candidate.spec().name(), Objects.requireNonNullElse(
                        candidate.spec().size(), 0L)))
                    .toList()));
            }
        }
        var mode = mode(local, release.version());
        var currentVersion = local == null ? null : local.currentVersion();
        var targetRevision = revision(selectionRevision, asset.name(), identity.kind().name(),
            identity.name(), String.valueOf(currentVersion), mode.name());
        var reasons = new ArrayList<InstallationConfirmationReason>();
        if (local != null && !StringUtils.hasText(local.storeAppName())) {
            reasons.add(InstallationConfirmationReason.ADOPT_EXISTING_LOCAL);
        }
        if (local != null && local.inDevelopment()) {
            reasons.add(InstallationConfirmationReason.DEVELOPMENT_OVERWRITE);
        }
        if (mode == InstallationMode.DOWNGRADE) {
            reasons.add(InstallationConfirmationReason.DOWNGRADE);
        }
        Set<InstallationConfirmationReason> confirmed =
            Optional.ofNullable(request.confirmations()).orElse(List.of()).stream()
                .filter(c -> c != null && targetRevision.equals(c.targetRevision()))
                .map(InstallationTargetConfirmation::reason)
                .collect(Collectors.toSet());
        var unconfirmed = reasons.stream().filter(reason -> !confirmed.contains(reason))
            .findFirst();
        if (unconfirmed.isPresent()) {
            return Mono.just(new InstallationTargetNeedsConfirmation(targetRevision,
                unconfirmed.get(), new InstallationTargetPreview(application.displayName(),
                identity, mode, currentVersion, release.version())));
        }
        return context.getReleaseAssetDownloadUrl(application.name(), release.name(),
                asset.name())
            .map(url -> new InstallationTargetReady(new PreparedApplicationInstallation(
                application.name(), application.displayName(), identity, mode,
                release.version(), url)));
    }

    /**
     * The local copy bound to the Store application, else the one under the name the Store
     * gives its artifact.
     */
    private Mono<Optional<InstalledApp>> findLocal(ApplicationSummary application) {
        var metadataName = application.artifactIdentity() == null ? null
            : application.artifactIdentity().metadataName();
        Mono<InstalledApp> byName = StringUtils.hasText(metadataName)
            ? installedAppResolver.get(kindOf(application), metadataName)
            .onErrorResume(InstalledAppNotFoundException.class, error -> Mono.empty())
            : Mono.empty();
        return installedAppResolver.listBoundApps()
            .filter(app -> application.name().equals(app.storeAppName()))
            .next()
            .switchIfEmpty(byName)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty());
    }

    private InstallationMode mode(@Nullable InstalledApp local, String targetVersion) {
        if (local == null) {
            return InstallationMode.INSTALL;
        }
        if (!Semver.isValid(targetVersion) || local.currentVersion() == null
            || !Semver.isValid(local.currentVersion())) {
            throw error(Code.LOCAL_STATE_UNVERIFIABLE, "The versions cannot be compared.");
        }
        var comparison = Semver.parse(local.currentVersion()).compareTo(Semver.parse(targetVersion));
        return comparison == 0 ? InstallationMode.REINSTALL
            : comparison < 0 ? InstallationMode.UPGRADE : InstallationMode.DOWNGRADE;
    }

    @Nullable
    private static String latestReleaseName(ApplicationDetail detail) {
        var latest = detail.application().latestRelease();
        return latest == null ? null : latest.name();
    }

    private static Optional<ApplicationRelease.Asset> findAsset(ApplicationRelease release,
        @Nullable String assetName) {
        return release.assets().stream().filter(asset -> asset.name().equals(assetName))
            .findFirst();
    }

    private static InstalledAppKind kindOf(ApplicationSummary application) {
        return InstalledAppKind.valueOf(application.type().name());
    }

    private static String revision(String... parts) {
        return DigestUtils.md5DigestAsHex(String.join("\n", parts).getBytes());
    }

    private static Mono<Void> requireText(String... values) {
        for (var value : values) {
            if (!StringUtils.hasText(value)) {
                return Mono.error(invalid("The application and release names are required."));
            }
        }
        return Mono.empty();
    }

    private static InstallationPreparationException changed() {
        return error(Code.TARGET_CHANGED, "The installation target has changed.");
    }

    private static InstallationPreparationException invalid(String message) {
        return error(Code.INVALID_REQUEST, message);
    }

    private static InstallationPreparationException error(Code code, String message) {
        return new InstallationPreparationException(code, message);
    }

    private Mono<String> getHaloVersion() {
        return systemInfoGetter.get()
            .flatMap(systemInfo -> Mono.justOrEmpty(systemInfo.getVersion()))
            .map(Object::toString)
            .defaultIfEmpty("0.0.0")
            .onErrorReturn("0.0.0");
    }
}
