package run.halo.social.login.work.wx;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

/**
 * Opens the messages WeChat Work sends to a callback URL. A message is signed with the SHA-1 of
 * the sorted token, timestamp, nonce and encrypted text; the text is AES-256-CBC (the key is
 * the Base64 encodingAESKey, the IV its first 16 bytes, PKCS#7 padding to 32 bytes) over
 * 16 random bytes, the message length (4 bytes, big-endian), the message and the receiver id.
 */
public class WXBizMsgCrypt {

    private final String token;

    private final byte[] aesKey;

    private final String receiveId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String receiveId)
        throws GeneralSecurityException {
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new GeneralSecurityException("The encodingAESKey must have 43 characters");
        }
        this.token = token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.receiveId = receiveId;
    }

    /**
     * Checks the signature of a URL verification and gives the plain echo string.
     */
    public String VerifyURL(String msgSignature, String timeStamp, String nonce, String echoStr)
        throws GeneralSecurityException {
        checkSignature(msgSignature, timeStamp, nonce, echoStr);
        return decrypt(echoStr);
    }

    /**
     * Checks the signature of a posted message (XML with an Encrypt element) and gives its
     * plain XML.
     */
    public String DecryptMsg(String msgSignature, String timeStamp, String nonce,
        String postData) throws GeneralSecurityException {
        String encrypted;
        try {
            var factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            encrypted = factory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(postData)))
                .getDocumentElement().getElementsByTagName("Encrypt").item(0).getTextContent();
        } catch (Exception e) {
            throw new GeneralSecurityException("Malformed message", e);
        }
        checkSignature(msgSignature, timeStamp, nonce, encrypted);
        return decrypt(encrypted);
    }

    private void checkSignature(String msgSignature, String timeStamp, String nonce,
        String encrypted) throws GeneralSecurityException {
        String[] parts = {token, timeStamp, nonce, encrypted};
        Arrays.sort(parts);
        byte[] digest = MessageDigest.getInstance("SHA-1")
            .digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
        if (!HexFormat.of().formatHex(digest).equals(msgSignature)) {
            throw new SignatureException("Signature check failed");
        }
    }

    private String decrypt(String encrypted) throws GeneralSecurityException {
        var cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
            new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
        int pad = plain[plain.length - 1] & 0xff;
        if (pad < 1 || pad > 32 || plain.length - pad < 20) {
            throw new GeneralSecurityException("Bad padding");
        }
        int length = ByteBuffer.wrap(plain, 16, 4).getInt();
        if (length < 0 || 20 + length > plain.length - pad) {
            throw new GeneralSecurityException("Bad message length");
        }
        String from = new String(plain, 20 + length, plain.length - pad - 20 - length,
            StandardCharsets.UTF_8);
        if (!from.equals(receiveId)) {
            throw new GeneralSecurityException("The message is not for " + receiveId);
        }
        return new String(plain, 20, length, StandardCharsets.UTF_8);
    }
}
