package shz.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * IO工具
 */
public final class IOHelp {

    private IOHelp() {
        throw new IllegalStateException();
    }

    /**
     * @param is      输入流
     * @param charset 编码
     * @return 缓冲读取器
     */
    public static BufferedReader getBr(InputStream is, Charset charset) {
        // The charset is always passed explicitly, so the platform default never applies.
        return new BufferedReader(new InputStreamReader(is, charset));
    }

    /**
     * 读取全部字符(保留换行)并关闭读取器
     *
     * @param br 读取器
     * @return 读取的字符串
     */
    public static String read(BufferedReader br) {
        StringWriter sw = new StringWriter();
        // This also closes br.
        read(br, sw);
        return sw.toString();
    }

    /**
     * 将全部字符写入{@code writer}并关闭读取器
     *
     * @param br     读取器
     * @param writer 写入器
     */
    public static void read(BufferedReader br, Writer writer) {
        // The reader is closed even when reading fails. The writer is left open for the caller.
        try (BufferedReader reader = br) {
            char[] buf = new char[4096];
            int len;
            while ((len = reader.read(buf)) != -1) writer.write(buf, 0, len);
        } catch (IOException e) {
            // An IOException is rethrown unchecked, as a PRException.
            throw PRException.of(e);
        }
    }
}
