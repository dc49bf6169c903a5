/*
 * Decides whether the plugin holds a valid license by checking a signed license code stored under
 * a fixed key. The code carries data, a signature and a certificate. The certificate must first
 * chain to the embedded root certificate, and its public key must then verify the SHA256withRSA
 * signature over the data. Every failure is logged, and each caught checked exception results in
 * false, never a thrown error.
 */
package run.halo.ladp.login;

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
    /**
     * An enum with no constants cannot be instantiated, so this type only holds static members.
     */
    ;

    /**
     * PEM root certificate used as the single trust anchor; it is parsed again on every call to
     * createCertificate.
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

    /**
     * Returns true only when the license certificate chains to the root and its key verifies the
     * signature; a missing manager, a blank code or a malformed code returns false early.
     */
    public static boolean hasLicensed() {
        var licenseManager = Licenses.getLicenseManager();
        if (licenseManager == null) {
            log.debug("License manager was not ready.");
            return false;
        }
        // An absent code becomes null, so the blank check below covers both a missing and an empty
        // value.
        var licenseCode = licenseManager.getLicenseCode("app-vrSqF")
            .orElse(null);

        if (StringUtils.isBlank(licenseCode)) {
            log.debug("License token is blank");
            return false;
        }
        // Expected form is data-signature-certificate, each part standard Base64, which never
        // contains '-'; segments after the third are ignored. For example, "QUJD-c2ln-Y2VydA"
        // splits into 3 parts and passes.
        var splits = licenseCode.split("-");
        if (splits.length < 3) {
            log.error("The format of license token was invalid");
            return false;
        }
        // Malformed Base64 makes decode throw IllegalArgumentException, which the catch below does
        // not list, so it reaches the caller.
        var base64Decoder = Base64.getDecoder();
        var licenseDataBytes = base64Decoder.decode(splits[0]);
        var signatureBytes = base64Decoder.decode(splits[1]);
        var certificateBytes = base64Decoder.decode(splits[2]);

        // The certificate is validated before its key is trusted for the signature check.
        try {
            var certificate = createCertificate(certificateBytes);
            var signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(certificate);
            signature.update(licenseDataBytes);
            // A mismatched signature returns false here rather than throwing.
            return signature.verify(signatureBytes);
        } catch (CertificateException
                 | InvalidAlgorithmParameterException
                 | NoSuchAlgorithmException
                 | CertPathBuilderException
                 | CertPathValidatorException
                 | SignatureException
                 | InvalidKeyException e) {
            // Only the listed checked exceptions are turned into false; the RuntimeException from
            // createCertificate is not caught.
            log.error("Failed to check license", e);
            return false;
        }
    }

    /**
     * Builds a PKIX path from the given certificate to the embedded root, validates it with the
     * same parameters and returns the certificate on success.
     */
    private static Certificate createCertificate(byte[] bytes)
        throws CertificateException,
        InvalidAlgorithmParameterException,
        NoSuchAlgorithmException,
        CertPathBuilderException,
        CertPathValidatorException {
        var certificateFactory = CertificateFactory.getInstance("X.509");
        var cert = (X509Certificate) certificateFactory.generateCertificate(
            new ByteArrayInputStream(bytes)
        );

        var rootCert = (X509Certificate) certificateFactory.generateCertificate(
            new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8))
        );

        // Only these two certificates are offered to the builder, so the license certificate must
        // be issued directly by the root.
        var certs = Set.of(rootCert, cert);

        // Null means the trust anchor applies no name constraints.
        var trustAnchor = new TrustAnchor(rootCert, null);
        var trustedCAs = new HashSet<TrustAnchor>();
        trustedCAs.add(trustAnchor);

        var selector = new X509CertSelector();
        // Pins the path target to exactly this certificate.
        selector.setCertificate(cert);

        // Build and validate the chain from the license certificate to the root CA
        var params = new PKIXBuilderParameters(trustedCAs, selector);
        // Revocation is off, so no CRL or OCSP lookup happens.
        params.setRevocationEnabled(false);
        // Validity is checked at the certificate's own start time rather than now, so a
        // certificate past its end date still passes if the chain was valid when it began.
        params.setDate(cert.getNotBefore());
        params.addCertStore(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(certs)));

        // build throws CertPathBuilderException when no path to the root exists.
        CertPath certPath = CertPathBuilder.getInstance("PKIX")
            .build(params)
            .getCertPath();

        if (certPath != null) {
            // Throws CertPathValidatorException when signatures, validity or constraints fail.
            CertPathValidator.getInstance("PKIX")
                .validate(certPath, params);
            return cert;
        }

        // Reached only if the builder returned a null path.
        throw new RuntimeException("Certificate was invalid.");
    }
}
