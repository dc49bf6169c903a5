package run.halo.post.resrict.read.starter.aes;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The WeChat Official Account message crypto of safe mode: messages are AES-256-CBC encrypted
 * with the key Base64(encodingAesKey + "="), the IV being its first 16 bytes, over random(16) +
 * length(4, big-endian) + message + appId padded PKCS#7 to 32 bytes, and signed with
 * sha1(sort(token, timestamp, nonce, encrypted)).
 */
public class WXBizMsgCrypt {

    private static final int BLOCK_SIZE = 32;

    private final String token;

    private final byte[] aesKey;

    private final String appId;

    public WXBizMsgCrypt(String token, String encodingAesKey, String appId) throws Exception {
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new IllegalArgumentException("The EncodingAESKey must have 43 characters");
        }
        this.token = token;
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.appId = appId;
    }

    /**
     * Checks the signature of the Encrypt element of the posted XML and gives the plain message.
     */
    public String decryptMsg(String msgSignature, String timestamp, String nonce,
        String postData) throws Exception {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = reader.read(new StringReader(postData));
        String encrypted = document.getRootElement().elementText("Encrypt");
        if (encrypted == null || !SHA1.sign(token, timestamp, nonce, encrypted)
            .equals(msgSignature)) {
            throw new SecurityException("The message signature is wrong");
        }
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted));
        plain = Arrays.copyOf(plain, plain.length - (plain[plain.length - 1] & 0xff));
        int length = ByteBuffer.wrap(plain, 16, 4).getInt();
        String from = new String(plain, 20 + length, plain.length - 20 - length,
            StandardCharsets.UTF_8);
        if (!from.equals(appId)) {
            throw new SecurityException("The message is for another appId");
        }
        return new String(plain, 20, length, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts a reply and wraps it in the signed XML the Official Account expects; an empty
     * timestamp means now.
     */
    public String encryptMsg(String replyMsg, String timestamp, String nonce) throws Exception {
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = Long.toString(System.currentTimeMillis() / 1000);
        }
        byte[] msg = replyMsg.getBytes(StandardCharsets.UTF_8);
        byte[] id = appId.getBytes(StandardCharsets.UTF_8);
        int length = 20 + msg.length + id.length;
        int pad = BLOCK_SIZE - length % BLOCK_SIZE;
        ByteBuffer buffer = ByteBuffer.allocate(length + pad);
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        buffer.put(random).putInt(msg.length).put(msg).put(id);
        while (buffer.hasRemaining()) {
            buffer.put((byte) pad);
        }
        String encrypted = Base64.getEncoder()
            .encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(buffer.array()));
        Document reply = DocumentHelper.createDocument();
        Element root = reply.addElement("xml");
        root.addElement("Encrypt").addCDATA(encrypted);
        root.addElement("MsgSignature").addCDATA(SHA1.sign(token, timestamp, nonce, encrypted));
        root.addElement("TimeStamp").addText(timestamp);
        root.addElement("Nonce").addCDATA(nonce);
        return root.asXML();
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"),
            new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
        return cipher;
    }
}
