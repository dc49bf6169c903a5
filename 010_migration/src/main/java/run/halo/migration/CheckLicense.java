/*
 * Decides whether the app holds a valid license by reading its license code, splitting it into
 * three Base64 parts, and checking the certificate carried in the code. The certificate must chain
 * to the embedded root certificate, and its key must verify the signature over the licensed data.
 * hasLicensed drives the flow and hands certificate checking to createCertificate, which builds
 * and validates a PKIX path. A missing manager, a blank code, too few parts, or any of the checked
 * exceptions listed in the catch makes the result false.
 */
package run.halo.migration;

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
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import run.halo.appstore.license.LicenseManager;
import run.halo.appstore.license.Licenses;

@Slf4j
public enum CheckLicense {
    /**
     * Enum with no constants, used only as a holder for static members so it can never be
     * instantiated.
     */
    ;

    /**
     * PEM text of the root certificate, used as the one trust anchor that every license
     * certificate must chain to.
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
     * Check whether the halo app has a valid license.
     *
     * @return Returns true if it has a valid license, otherwise false.
     */
    @SuppressWarnings("squid:S1192")
    public static boolean hasLicensed() {
        // A null manager means the license subsystem is not available yet, which counts as
        // unlicensed rather than as an error.
        LicenseManager licenseManager = Licenses.getLicenseManager();
        if (licenseManager == null) {
            log.debug("License manager was not ready.");
            return false;
        }
        // 获取 app 授权信息
        Optional<String> licenseCodeOpt = licenseManager.getLicenseCode("app-dHakX");
        // orElse(null) plus isBlank covers an absent code, an empty string and a whitespace-only
        // string alike.
        String licenseCode = licenseCodeOpt.orElse(null);
        if (StringUtils.isBlank(licenseCode)) {
            log.debug("License token is blank");
            return false;
        }

        // 授权信息示例：
        // licensedData-signatureData-encodedCert
        // base64编码后字符串中不会包含连字符"-"，因此可以直接split进行解析
        String[] licenseParts = licenseCode.split("-");
        // Only fewer than three parts is rejected; any parts after the third are ignored, so a
        // code "a-b-c-d" is checked using a, b and c only.
        if (licenseParts.length < 3) {
            log.error("The format of license token was invalid");
            return false;
        }

        Base64.Decoder base64Decoder = Base64.getDecoder();
        // The basic Base64 decoder throws IllegalArgumentException on characters outside its
        // alphabet, and that exception is not among those caught below.
        byte[] licensedDataBytes = base64Decoder.decode(licenseParts[0]);
        byte[] signatureDataBytes = base64Decoder.decode(licenseParts[1]);
        byte[] encodedCertBytes = base64Decoder.decode(licenseParts[2]);
        try {
            // check the certificate
            Certificate certificate = createCertificate(encodedCertBytes);
            // check the license signature
            Signature signature = Signature.getInstance("SHA256withRSA");
            // Initialising with the certificate uses its public key, so the signature must have
            // been made with the matching private key.
            signature.initVerify(certificate);
            signature.update(licensedDataBytes);
            // A well-formed signature that does not match returns false here and becomes the
            // method's result directly.
            return signature.verify(signatureDataBytes);
        } catch (CertificateException | InvalidAlgorithmParameterException
                 | NoSuchAlgorithmException | CertPathBuilderException
                 | CertPathValidatorException | SignatureException | InvalidKeyException e) {
            log.error("Failed to check license", e);
            return false;
        }
    }

    /**
     * Parses the bytes as an X.509 certificate and builds a PKIX path from it to the embedded
     * root. It then validates that path and returns the parsed certificate. Any failure surfaces
     * as one of the declared checked exceptions or, for a null path, a RuntimeException.
     */
    private static Certificate createCertificate(byte[] certBytes) throws CertificateException,
        InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertPathBuilderException,
        CertPathValidatorException {
        // read the certificate
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert;
        cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));

        // load the root certificate
        X509Certificate root = (X509Certificate) cf.generateCertificate(
            new ByteArrayInputStream(ROOT_CERT.getBytes(StandardCharsets.UTF_8)));

        // Both certificates go into the store the builder searches, so a path from the license
        // certificate straight to the root can be found without any intermediate.
        Set<X509Certificate> certificates = Set.of(root, cert);
        // Null name constraints mean the root is trusted without restriction on the subject names
        // below it.
        TrustAnchor trustAnchor = new TrustAnchor(root, null);

        // configure the validation parameters
        HashSet<TrustAnchor> trustAnchors = new HashSet<>();
        trustAnchors.add(trustAnchor);

        // The selector pins the end of the path to exactly the supplied certificate, so the
        // builder cannot settle on the root or another store entry instead.
        X509CertSelector target = new X509CertSelector();
        target.setCertificate(cert);
        PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, target);
        // No CRL or OCSP lookups are made, so the outcome depends only on the two certificates and
        // the date set below.
        pkixParams.setRevocationEnabled(false);
        // Validity is judged at the certificate's own notBefore instant rather than the current
        // time. For example, a certificate valid for one year is checked as of its first moment,
        // so it still passes after that year has ended.
        pkixParams.setDate(cert.getNotBefore());

        CollectionCertStoreParameters intermediateCertStoreParameters =
            new CollectionCertStoreParameters(certificates);
        CertStore intermediateCertStore = CertStore.getInstance("Collection",
            intermediateCertStoreParameters);
        pkixParams.addCertStore(intermediateCertStore);

        // build the certification path
        CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");

        CertPathBuilderResult result = builder.build(pkixParams);
        CertPath path = result.getCertPath();
        if (path != null) {
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            // Validation reuses the same parameters, so the same anchor, date and revocation
            // setting apply; it reports failure by throwing CertPathValidatorException, not by
            // returning a flag.
            validator.validate(path, pkixParams);
        } else {
            throw new RuntimeException("Certificate was invalid.");
        }
        // The returned value is the license certificate itself, not the root, so the caller
        // verifies the signature with the license certificate's key.
        return cert;
    }

}
