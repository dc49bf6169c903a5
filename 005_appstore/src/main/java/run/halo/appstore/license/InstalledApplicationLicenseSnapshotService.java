/*
 * Lists every bound installed application together with a summary of its license state. Two
 * reactive sources are zipped: the bound apps, sorted by kind and then by name, and the
 * activations grouped under store app names. Each app is then turned into an item. The item's
 * summary comes from the app's licenseRequired flag and the activations filed under its
 * storeAppName. The whole sorted result is wrapped in one list object.
 */
package run.halo.appstore.license;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.appstore.update.InstalledApp;
import run.halo.appstore.update.InstalledAppResolver;

/**
 * Builds installed-application license snapshots from the bound installed applications and their
 * activations.
 */
@Service
public class InstalledApplicationLicenseSnapshotService {
  private final InstalledAppResolver installedAppResolver;
  private final ActivationLookupService activationLookupService;

  public InstalledApplicationLicenseSnapshotService(InstalledAppResolver installedAppResolver,
      ActivationLookupService activationLookupService) {
    this.installedAppResolver = installedAppResolver;
    this.activationLookupService = activationLookupService;
  }

  /**
   * Lists all bound installed applications, sorted by kind and name, with their license
   * snapshots.
   */
  public Mono<InstalledApplicationLicenseList> listInstalledApplicationLicenses() {
    // collectList emits an empty list when no apps are bound, so that side of the zip never
    // completes empty. An app whose storeAppName has no entry in the grouped map is summarized
    // against List.of().
    return Mono.zip(installedAppResolver.listBoundApps()
        .sort(Comparator.comparing(InstalledApp::kind)
            .thenComparing(InstalledApp::name))
        .collectList(), activationLookupService.listGroupedByAppName())
        .map(tuple -> new InstalledApplicationLicenseList(tuple.getT1()
            .stream()
            .map(app -> new InstalledApplicationLicenseItem(app.kind(), app.name(),
                app.storeAppName(), activationLookupService.summarize(app.licenseRequired(),
                    tuple.getT2().getOrDefault(app.storeAppName(), List.of()))))
            .toList()));
  }
}
