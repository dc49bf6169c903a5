package run.halo.post.resrict.read.starter.aes;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The WeChat Official Account signature: the SHA-1 (lowercase hex) of the given values sorted
 * and joined.
 */
public class SHA1 {

    public static String sign(String... values) throws Exception {
        String[] sorted = values.clone();
        Arrays.sort(sorted);
        byte[] digest = MessageDigest.getInstance("SHA-1")
            .digest(String.join("", sorted).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(digest);
    }

    /**
     * The server check the Official Account makes: signature = sha1(sort(token, timestamp,
     * nonce)).
     */
    public static boolean validateMp(String token, String timestamp, String nonce,
        String signature) throws Exception {
        return signature != null && sign(token, timestamp, nonce).equals(signature);
    }
}
