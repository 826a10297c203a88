/*
 * URL-encodes a string as UTF-8 and rethrows the checked UnsupportedEncodingException as
 * PRException.
 */
package shz.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 编码工具
 */
public final class Coder {

    private Coder() {
        throw new IllegalStateException();
    }

    /**
     * URL编码(UTF-8)
     *
     * @param s 字符串
     * @return 编码后的字符串
     */
    public static String urlEncode(String s) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+' and non-ASCII characters
            // become %XX bytes of their UTF-8 form.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw PRException.of(e);
        }
    }
}
