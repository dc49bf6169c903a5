/*
 * Decides whether the plugin holds a valid license by checking a token obtained from the app store
 * license manager. The token is split on dashes into three Base64 fields: license data, a
 * signature and a certificate. The certificate must first chain to the embedded root certificate
 * through a PKIX build and validation. Its public key must then verify a SHA256withRSA signature
 * over the license data. Any missing manager, blank token, short token or checked crypto failure
 * makes hasLicensed return false. The enum has no constants and serves only as a holder for static
 * methods.
 */
package run.halo.maxkb;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import run.halo.appstore.license.LicenseManager;
import run.halo.appstore.license.Licenses;

@Slf4j
public enum CheckLicense {
    ;

    /**
     * Key under which the license manager stores this plugin's license code.
     */
    private static final String APP_STORE_ID = "app-aWHcE";

    /**
     * Returns true only when the license token's signature verifies against a certificate that
     * chains to ROOT_CERT. Every other path returns false, or propagates an unchecked exception
     * from decoding or certificate building.
     */
    public static boolean hasLicensed() {
        LicenseManager licenseManager = Licenses.getLicenseManager();
        // The manager may not be available yet, for example early in startup; this is treated as
        // unlicensed rather than as an error.
        if (licenseManager == null) {
            log.debug("License manager was not ready.");
            return false;
        }
        String licenseCode = licenseManager.getLicenseCode(APP_STORE_ID).orElse(null);
        // isBlank covers a missing code, which orElse turns into null, as well as empty or
        // whitespace-only strings.
        if (StringUtils.isBlank(licenseCode)) {
            log.debug("License token is blank");
            return false;
        }
        // The standard Base64 alphabet has no '-', so the dash separates fields without clashing
        // with their content. For example "AAA-BBB-CCC" gives three parts, and any parts after the
        // third are ignored.
        String[] parts = licenseCode.split("-");
        if (parts.length < 3) {
            log.error("The format of license token was invalid");
            return false;
        }
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] licenseDataBytes = decoder.decode(parts[0]);
        byte[] signatureBytes = decoder.decode(parts[1]);
        byte[] certBytes = decoder.decode(parts[2]);
        try {
            // The certificate is returned only after its chain to the root has been built and
            // validated. This means the key below comes from a certificate issued under ROOT_CERT.
            var cert = createCertificate(certBytes);
            var signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(cert);
            signature.update(licenseDataBytes);
            // verify returns false for a mismatched signature rather than throwing, so a tampered
            // data field simply yields false.
            return signature.verify(signatureBytes);
        } catch (CertificateException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                 CertPathBuilderException | CertPathValidatorException | SignatureException |
                 InvalidKeyException e) {
            log.error("Failed to check license", e);
            return false;
        }
    }

    /**
     * Parses the leaf certificate and checks that it chains to ROOT_CERT with PKIX. It returns the
     * leaf on success, and a failing chain surfaces as one of the declared checked exceptions.
     */
    private static Certificate createCertificate(byte[] certBytes)
        throws CertificateException, InvalidAlgorithmParameterException,
        NoSuchAlgorithmException, CertPathBuilderException, CertPathValidatorException {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        var cert = (X509Certificate) certFactory.generateCertificate(
            new ByteArrayInputStream(certBytes));
        // The root is parsed from the PEM text block on every call; CertificateFactory accepts
        // both PEM and DER input.
        var rootCert = (X509Certificate) certFactory.generateCertificate(
            new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8)));
        // Both certificates go into a collection CertStore so the path builder can find every link
        // without external lookups.
        var allCerts = Set.of(rootCert, cert);

        // The root becomes the only trust anchor, with no name constraints (null).
        var trustAnchor = new TrustAnchor(rootCert, null);
        var trustAnchors = new HashSet<TrustAnchor>();
        trustAnchors.add(trustAnchor);

        // The selector pins the build target to exactly this leaf certificate.
        var selector = new X509CertSelector();
        selector.setCertificate(cert);
        var params = new PKIXBuilderParameters(trustAnchors, selector);
        // No CRL or OCSP lookups are made, so validation works offline.
        params.setRevocationEnabled(false);
        // Validity periods are checked at the leaf's own notBefore instant, not at the current
        // time.
        params.setDate(cert.getNotBefore());
        // Add the certificates to a CertStore
        params.addCertStore(
            CertStore.getInstance("Collection", new CollectionCertStoreParameters(allCerts)));
        // build throws CertPathBuilderException when no path to the anchor exists. The found path
        // is then validated again with the same parameters.
        CertPath certPath = CertPathBuilder.getInstance("PKIX").build(params).getCertPath();
        if (certPath != null) {
            // Validate the certification path
            CertPathValidator.getInstance("PKIX").validate(certPath, params);
            return cert;
        }
        // Reached only if the builder returns a null path. RuntimeException is not in the
        // multi-catch of hasLicensed, so it reaches that method's caller.
        throw new RuntimeException("Certificate was invalid.");
    }

    /**
     * PEM-encoded root certificate used as the sole trust anchor. Replacing it makes every token
     * whose certificate was issued under the current root fail the chain check.
     */
    @SuppressWarnings("java:S1192")
    private static final String ROOT_CERT =
        """
            -----BEGIN CERTIFICATE-----
            MIIF7TCCA9WgAwIBAgIJANHhVlHMJZiHMA0GCSqGSIb3DQEBDAUAMIGSMQswCQYD
            VQQGEwJDTjESMBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEu
            MCwGA1UEChMlTGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEY
            MBYGA1UECxMPTGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwIBcN
            MjQwMjE5MDMyNDQwWhgPMjEyNDAxMjYwMzI0NDBaMIGSMQswCQYDVQQGEwJDTjES
            MBAGA1UECBMJR3Vhbmdkb25nMREwDwYDVQQHEwhTaGVuemhlbjEuMCwGA1UEChMl
            TGluZ3hpYSAoU2hlbnpoZW4pIFNvZnR3YXJlIENvLiwgTHRkLjEYMBYGA1UECxMP
            TGluZ1hpYVNvZnR3YXJlMRIwEAYDVQQDEwlMaW5nWGlhQ0EwggIiMA0GCSqGSIb3
            DQEBAQUAA4ICDwAwggIKAoICAQCz7O1hh3wzg+qnEGRTj8IT2QKln01RrdII3qjV
            g5jCgT1sbH/PSBJbKCk335Feycp11bF7+ot5MP4yaFiZrbJidRrI3O2y6paV50n5
            GMWP14mtiYMYyG6IUUCxlaYJpj3Ma891CsBnP3aPQTxmqQ0kZBBgmyCh0Z2eGC54
            lrK4IRbkNtnIe5k3K96h3d8D5zfkQJ63heYzpFW3LZpH/zz2mE9XkmTzqnfd9w36
            SFmDU172BbkRFuOVMe4A0VK8B+T8fmhgUeDtcIp1PLELCeuKvzwNFnSjJio1NQqM
            rQejO2Rc1anQoM+jJLhVyW3OIciOlQHRe+XuL4OYeF3KWUZ1RrPbOdH2VjIxbWwF
            hRbcmXgqU24NMGfzLm9uqSmUYH/VOl+kdeF8NLlgAyyJBP3b1gELl4k8J422gTzs
            FsM5ADVSbTICBVxjRyiPYkFxe/96TAl1BD9G/46l6zorLCeCoMa1vG+V6Gh52z2V
            Np9rF+LhWGe+5vNWiG8zO8r5GEz5t0z7s4sI85AE8h3Abl1ekqSr5FJeywOvi95L
            0xjjfVZ2UUgZVWVsYkdDGh4+5ElvuvkkA4mUZMylSacBdId+VaeU59Cn3Zfc+lWU
            WaUD1L6ue7BtOspCmC/bE9NiisnlR4d/k8wD1PgDytxFCHGqoKrvYtaQ4EzNZ0Ea
            Jt2EQQIDAQABo0IwQDAdBgNVHQ4EFgQUBiLVtht/p6FePmKEm9RJwywR1SgwDgYD
            VR0PAQH/BAQDAgIEMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQEMBQADggIB
            AFE8yyKiqnWhIQMDX4Gy66sQj9QC/l/Pr5kkIISRvsUmrpt4Go0+5Yn6KyHYBBcP
            UgEH0CcaShOivKzn0hdsCYHuiXKgrbDeRSn+4+NvS/do3GOf14v3+pDUSahyvWwD
            BVhBTl0wue0n6T6tLnmWZNlD3IRgC1+E9sKoRSd5YkVqFDF+9u9khdDcZkYXFbKn
            KXa19H+qpuILD/GHxzVuCsrSQgGKqCMsfO044gry8UUnL7b+hiw2DHf7vf0CmOSF
            Gmsoan6TBKaGLsog1Feu0fvABOZgo9lcD2XYDNlUR4Iutr8qOiuHrui80wCj2OQP
            KRXO6kneUOD3MrRUAif7r+QIAJzLFuz4JQ9nbCPmuzlRLTVlT4qgwIspl4bCoTUn
            c7hutnJz5HYvJcU1WnnNNdv3Nms76GdQy62SGLdgetJNz53L4tG5dmDhTvuOBe2p
            uMi6wrdLwkH1eHzYz7stkN1sEO9/CUXshkY7BfVfa8wFlKemKQcZb7vOf99sFybC
            UnX7NZy1kCE1uVhZNW2hDsTV0vMj8KnT4SQysqkoueNlndHPRJM3I64+Bm5IF5ZN
            5uloJAvnD+t7Lxkv5LUa+btoqCSs4WCoY/5sq9ZkAWTmcRDWBjNv8A0OUMxI2I0r
            fc+jspdsZUBjYdsopgINnmGzfwzI4Oeod3woTJUjMD/K
            -----END CERTIFICATE-----""";

}
