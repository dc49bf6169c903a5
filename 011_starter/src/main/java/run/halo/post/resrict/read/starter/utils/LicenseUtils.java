/*
 * Decides whether an app id holds a valid license by checking a signed token from the app-store
 * license manager. The token carries license data, an RSA signature over that data and a signing
 * certificate, each Base64-encoded. The certificate must first chain to the embedded root
 * certificate through PKIX path building and validation. Only after that is its public key used to
 * verify the signature. A missing manager, a blank or short token, and any of the caught
 * certificate and signature exceptions all yield false.
 */
package run.halo.post.resrict.read.starter.utils;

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
import java.security.cert.CertPathBuilderResult;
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
public class LicenseUtils {

    /**
     * The PEM root certificate serves as the only trust anchor; the text block strips the shared
     * indentation, so each line starts at column zero.
     */
    private static final String ROOT_CERT = """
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

    public static boolean hasLicensed(String appId) {
        LicenseManager licenseManager = Licenses.getLicenseManager();
        // Before Licenses has a manager, every app is treated as unlicensed.
        if (licenseManager == null) {
            log.debug("License manager was not ready.");
            return false;
        }

        // An absent code becomes null, which isBlank treats the same as an empty string.
        var licenseCode = licenseManager.getLicenseCode(appId).orElse(null);

        if (StringUtils.isBlank(licenseCode)) {
            log.debug("License token is blank");
            return false;
        }

        // Token layout: base64(data)-base64(signature)-base64(certificate)
        var parts = licenseCode.split("-");
        // Standard Base64 has no '-' character, so the split is unambiguous; only the first three
        // parts are read and any extra parts are ignored.
        if (parts.length < 3) {
            log.error("The format of license token was invalid");
            return false;
        }

        // The basic decoder throws IllegalArgumentException on characters outside the standard
        // alphabet, and that exception is not in the catch list below, so it reaches the caller.
        var decoder = Base64.getDecoder();

        var licenseDataBytes = decoder.decode(parts[0]);
        var signatureBytes = decoder.decode(parts[1]);
        var certBytes = decoder.decode(parts[2]);

        try {
            // The certificate's key is used only after the certificate has passed chain building
            // and validation against the root.
            var cert = createCertificate(certBytes);

            var signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(cert);
            signature.update(licenseDataBytes);
            // The result is true only when the signature over the exact data bytes was made with
            // the private key matching the certificate.
            return signature.verify(signatureBytes);
        } catch (CertificateException | InvalidAlgorithmParameterException
                 | NoSuchAlgorithmException | CertPathBuilderException
                 | CertPathValidatorException
                 | SignatureException | InvalidKeyException e) {
            // Caught failures are logged at error level and fall through to the false return.
            log.error("Failed to check license", e);
        }

        return false;
    }

    private static Certificate createCertificate(byte[] certBytes)
        throws CertificateException, InvalidAlgorithmParameterException,
        NoSuchAlgorithmException, CertPathBuilderException,
        CertPathValidatorException {
        var certFactory = CertificateFactory.getInstance("X.509");

        var cert = (X509Certificate) certFactory.generateCertificate(
            new ByteArrayInputStream(certBytes));

        // The root certificate is parsed again from its PEM text on every call.
        var rootCert = (X509Certificate) certFactory.generateCertificate(
            new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8))
        );

        // Both certificates go into the store so the builder can find the path from the root to
        // the presented certificate.
        var allCerts = Set.of(rootCert, cert);

        TrustAnchor trustAnchor = new TrustAnchor(rootCert, null);

        HashSet<TrustAnchor> trustAnchors = new HashSet<>();
        trustAnchors.add(trustAnchor);

        X509CertSelector selector = new X509CertSelector();
        // The selector pins the path target to exactly the presented certificate, so the builder
        // cannot end the path on any other certificate in the store.
        selector.setCertificate(cert);

        PKIXBuilderParameters params =
            new PKIXBuilderParameters(trustAnchors, selector);
        // Revocation checking is off, so no CRL or OCSP lookup is made.
        params.setRevocationEnabled(false);
        // Validity periods are evaluated at the certificate's notBefore instant, not at the
        // current time.
        params.setDate(cert.getNotBefore());

        params.addCertStore(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(allCerts)));

        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");

        // build throws CertPathBuilderException when no path to the root exists, for example when
        // a different CA signed the certificate.
        CertPathBuilderResult result = builder.build(params);

        CertPath certPath = result.getCertPath();

        if (certPath != null) {

            CertPathValidator validator = CertPathValidator.getInstance("PKIX");

            // validate rechecks the built path with the same parameters and throws
            // CertPathValidatorException if it fails.
            validator.validate(certPath, params);

            return cert;
        }

        // This point is reached only if the builder returns a null path.
        throw new RuntimeException("Certificate was invalid.");
    }
}
