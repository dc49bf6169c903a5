/*
 * Decides from an application's annotations whether it needs a license.
 */
package run.halo.appstore.license;

import java.util.Map;

import org.springframework.lang.Nullable;
import org.springframework.util.StringUtils;

public final class InstalledPaymentModelPolicy {
  public static final String PAYMENT_MODEL = "store.halo.run/payment-model";

  private InstalledPaymentModelPolicy() {
  }

  public static boolean requiresLicense(@Nullable Map<String, String> annotations) {
    if (annotations == null) {
      return false;
    }
    String paymentModel = annotations.get(PAYMENT_MODEL);
    // Blank, missing or "free" in any case, ignoring surrounding spaces, means no license; for
    // example " Free " gives false and "paid" gives true.
    return StringUtils.hasText(paymentModel) && !"free".equalsIgnoreCase(paymentModel.trim());
  }
}
