/*
 * Checks a license code taken from the license manager, which holds three Base64 parts separated
 * by '-': signed data, an RSA signature and an X.509 certificate. createCertificate accepts the
 * certificate only if a PKIX path from it to the embedded root certificate can be built and
 * validated. That certificate's public key then checks the SHA256withRSA signature over the data.
 * A missing manager, a blank code, too few parts, a failed signature check or any of the caught
 * checked exceptions makes hasLicensed return false. The enum has no constants and only holds
 * static members.
 */
package run.halo.contact.form;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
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

import run.halo.appstore.license.Licenses;

@Slf4j
public enum CheckLicense {
    ;
    /**
     * This PEM text is parsed on every call to createCertificate and is the only trust anchor the
     * path must lead to.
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
     * Check whether this app is licensed.
     *
     * @return true if this app is licensed
     */
    public static boolean hasLicensed() {
        var manager = Licenses.getLicenseManager();
        // A null manager, for example before it is available, counts as unlicensed instead of
        // throwing.
        if (manager == null) {
            log.debug("License manager was not ready.");
            return false;
        }
        // An absent code becomes null, which the blank check below turns into false.
        var licenseCode = manager.getLicenseCode("YOUR_APP_ID").orElse(null);
        if (StringUtils.isBlank(licenseCode)) {
            log.debug("License token is blank");
            return false;
        }
        // The standard Base64 alphabet has no '-', so it splits the code cleanly; extra parts are
        // ignored, so "A-B-C-D" uses A, B and C.
        var parts = licenseCode.split("-");
        if (parts.length < 3) {
            log.error("The format of license token was invalid");
            return false;
        }

        // Uses the standard decoder, not the URL-safe one.
        var decoder = Base64.getDecoder();
        var licenseDataBytes = decoder.decode(parts[0]);
        var signatureBytes = decoder.decode(parts[1]);
        var certBytes = decoder.decode(parts[2]);
        try {
            var cert = createCertificate(certBytes);
            var rsa = Signature.getInstance("SHA256withRSA");
            // Initializing with the certificate verifies against its public key, so the signature
            // must come from the matching private key.
            rsa.initVerify(cert);
            rsa.update(licenseDataBytes);
            // A signature that does not match returns false here rather than throwing.
            return rsa.verify(signatureBytes);
        } catch (CertificateException | InvalidAlgorithmParameterException |
                 NoSuchAlgorithmException | CertPathBuilderException |
                 CertPathValidatorException | SignatureException
                 | InvalidKeyException e) {
            log.error("Failed to check license", e);
        }
        return false;
    }

    /**
     * Returns the decoded certificate itself, but only after a PKIX path from it to the root has
     * been built and validated.
     */
    private static Certificate createCertificate(byte[] certBytes) throws
        CertificateException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
        CertPathBuilderException, CertPathValidatorException {
        var certFactory = CertificateFactory.getInstance("X.509");
        var cert = (X509Certificate) certFactory.generateCertificate(
            new ByteArrayInputStream(certBytes));
        var rootCert = (X509Certificate) certFactory.generateCertificate(
            new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8)));
        // Both certificates go into the store so the builder can find the target and link it to
        // the root.
        Set<X509Certificate> allCerts = Set.of(rootCert, cert);
        // No name constraints are set on the trust anchor.
        var trustAnchor = new TrustAnchor(rootCert, null);
        HashSet<TrustAnchor> trustAnchors = new HashSet<>();
        trustAnchors.add(trustAnchor);
        var selector = new X509CertSelector();
        // The selector makes the decoded certificate the required end of the path.
        selector.setCertificate(cert);
        var params = new PKIXBuilderParameters(trustAnchors, selector);
        // With revocation checking off, the path rests only on signatures, validity dates and
        // certificate constraints.
        params.setRevocationEnabled(false);
        // Validity is checked at the certificate's notBefore instant, so a certificate past its
        // notAfter still passes, while the root must be valid at that instant.
        params.setDate(cert.getNotBefore());
        params.addCertStore(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(allCerts)));
        var builder = CertPathBuilder.getInstance("PKIX");
        // build throws CertPathBuilderException when no path to the root exists.
        var certPath = builder.build(params).getCertPath();
        if (certPath != null) {
            var certPathValidator = CertPathValidator.getInstance("PKIX");
            // The built path is validated again with the same parameters, and a failure throws
            // CertPathValidatorException.
            certPathValidator.validate(certPath, params);
            return cert;
        }
        // Reached only when the builder returns a result with no path.
        throw new RuntimeException("Certificate was invalid.");
    }
}
