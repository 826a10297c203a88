package shz.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import shz.core.msg.FailureMsg;

/**
 * HTTP辅助类
 */
public final class HttpHelp {

    /**
     * Throws even when reached through reflection, so this static-only helper is never
     * instantiated.
     */
    private HttpHelp() {
        throw new IllegalStateException();
    }

    /**
     * 构建带参数的url
     *
     * @param url    资源url
     * @param params 参数map
     * @return 带参数的url
     */
    public static String jointUrl(String url, Map<String, ?> params) {
        // A null or empty map returns the url unchanged, with no "?" added.
        if (NullHelp.isEmpty(params)) return url;
        StringBuilder sb = new StringBuilder();
        // Each pair is written as "&key=value" with both parts URL-encoded. A null value becomes
        // the text "null" through String.valueOf. Pair order follows the map's iteration order.
        params.forEach((k, v) ->
                sb.append("&").append(Coder.urlEncode(k)).append("=").append(Coder.urlEncode(String.valueOf(v)))
        );
        return url.contains("?") ? url + sb : url + "?" + sb.substring(1);
    }

    /**
     * 请求资源返回包含资源的输入流(该流应及时关闭)
     *
     * @param url            资源url
     * @param sslContext     SSLContext
     * @param header         请求header
     * @param requestMethod  请求方法类型
     * @param requestBody    请求body
     * @param proxyHost      代理地址
     * @param proxyPort      代理端口
     * @param connectTimeout 连接超时时间
     * @param readTimeout    读取超时时间
     * @return 包含资源的输入流
     */
    public static InputStream requestIs(String url, Supplier<SSLContext> /*nullable*/ sslContext,
            Map<String, String> /*nullable*/ header, String requestMethod, byte[] /*nullable*/ requestBody,
            String /*nullable*/ proxyHost, int proxyPort, int connectTimeout, int readTimeout
    ) {
        try {
            URL uri = new URL(url);
            HttpURLConnection conn;
            // A proxy is used only when the host is non-blank and the port is positive. Any other
            // combination connects directly.
            if (NullHelp.nonBlank(proxyHost) && proxyPort > 0) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
                conn = (HttpURLConnection) uri.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) uri.openConnection();
            }
            // 设置SSL上下文
            if (sslContext != null && conn instanceof HttpsURLConnection) {
                // The supplier is called only for https connections, so plain http never builds a
                // context. If it returns null, the connection keeps its default socket factory.
                SSLContext context = sslContext.get();
                if (context != null) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
                }
            }
            // 设置请求头
            if (NullHelp.nonEmpty(header)) {
                // setRequestProperty replaces an existing value for the same key, so each header
                // name ends up with exactly one value.
                header.forEach(conn::setRequestProperty);
            }

            conn.setDoInput(true);
            conn.setUseCaches(false);
            // HttpURLConnection refuses PATCH and CONNECT, so these go as POST and name the method
            // in X-HTTP-Method-Override. Any other unsupported method name makes this throw, and
            // the catch below wraps that error like any other.
            if ("PATCH".equals(requestMethod) || "CONNECT".equals(requestMethod)) {
                conn.setRequestProperty("X-HTTP-Method-Override", requestMethod);
                requestMethod = "POST";
            }
            conn.setRequestMethod(requestMethod);

            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            // The body is sent only when it is non-empty. It must be written before connect and
            // getResponseCode, because the output stream cannot be obtained once the response has
            // been read.
            if (NullHelp.nonEmpty(requestBody)) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(requestBody);
            }

            conn.connect();
            int responseCode = conn.getResponseCode();
            // Only 200 counts as success. Any other code, including 201 or 204, is raised as a
            // failure carrying the server's status and message.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw PRException.of(FailureMsg.fail(responseCode, conn.getResponseMessage()));
            }
            // The caller owns this stream and must close it.
            return conn.getInputStream();
        } catch (Throwable t) {
            // Every error from this method reaches the caller through PRException, whether it
            // comes from I/O, the URL, the method name or the status check.
            throw PRException.of(t);
        }
    }

    /**
     * 请求资源返回包含资源的输入流(该流应及时关闭)
     *
     * @param url           资源url
     * @param sslContext    SSLContext
     * @param header        请求header
     * @param requestMethod 请求方法类型
     * @param requestBody   请求body
     * @return 包含资源的输入流
     */
    public static InputStream requestIs(String url, Supplier<SSLContext> sslContext,
            Map<String, String> header, String requestMethod, byte[] requestBody
    ) {
        // Defaults: no proxy, a 10000 ms connect timeout and a 10000 ms read timeout.
        return requestIs(url, sslContext, header, requestMethod, requestBody, null, 0, 10000, 10000);
    }

    /**
     * 请求资源返回包含资源的输入流(该流应及时关闭)
     *
     * @param url           资源url
     * @param header        请求header
     * @param requestMethod 请求方法类型
     * @param requestBody   请求body
     * @return 包含资源的输入流
     */
    public static InputStream requestIs(String url, Map<String, String> header, String requestMethod, byte[] requestBody) {
        return requestIs(url, null, header, requestMethod, requestBody);
    }

    /**
     * 获取默认的SSLContext(SSL/TLS版本可以为SSL/TLS/TLSv1/TLSv1.1/TLSv1.2等)
     *
     * @param certificates X.509证书(可以没有)
     * @return 默认的SSLContext
     */
    public static /*nullable*/ SSLContext getDefaultSSLContext(Certificate... certificates) {
        try {
            // key managers and the random source are passed as null, so the platform defaults are
            // used for both.
            SSLContext sc = SSLContext.getInstance("TLS");
            // With no certificate the platform's default trust managers are used; otherwise one
            // trust manager holds all the given certificates.
            sc.init(null, certificates.length == 0 ? null
                    : new SSL509TrustManager[]{new SSL509TrustManager(certificates)}, null);
            return sc;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // Returns null when TLS is unavailable or init fails. A Supplier that returns this
            // null makes requestIs keep the default socket factory.
            return null;
        }
    }

    /**
     * Accepts a server chain only when every certificate in it is currently valid and verifies
     * against the public key of one of the certificates this instance holds.
     */
    private static final class SSL509TrustManager implements X509TrustManager {
        private final Certificate[] certificates;

        SSL509TrustManager(Certificate[] certificates) {
            this.certificates = certificates;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Every entry in the chain is checked, not only the leaf. As a result, each one must
            // be signed by one of the held certificates' keys.
            for (X509Certificate entry : chain) {
                entry.checkValidity();
                Exception failure = null;
                for (Certificate certificate : certificates) {
                    try {
                        entry.verify(certificate.getPublicKey());
                        failure = null;
                        break;
                    } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException e) {
                        failure = e;
                    }
                }
                // Signature and key failures leave as an unchecked PRException rather than
                // CertificateException.
                if (failure != null) throw PRException.of(failure);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url            资源url
     * @param sslContext     SSLContext
     * @param header         请求header
     * @param requestMethod  请求方法类型
     * @param requestBody    请求body
     * @param proxyHost      代理地址
     * @param proxyPort      代理端口
     * @param connectTimeout 连接超时时间
     * @param readTimeout    读取超时时间
     * @param charset        编码
     * @return 资源的字符串表示
     */
    public static String request(String url, Supplier<SSLContext> sslContext,
            Map<String, String> header, String requestMethod, byte[] requestBody,
            String proxyHost, int proxyPort, int connectTimeout, int readTimeout, Charset charset
    ) {
        // The full parameter list is passed through, so proxy, timeouts and SSL behave exactly as
        // in requestIs.
        InputStream is = requestIs(
                url, sslContext, header, requestMethod, requestBody, proxyHost, proxyPort, connectTimeout, readTimeout);
        StringWriter sw = new StringWriter();
        // The response is decoded with the given charset, and the whole body is held in memory as
        // one string.
        IOHelp.read(IOHelp.getBr(is, charset), sw);
        return sw.toString();
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url           资源url
     * @param sslContext    SSLContext
     * @param header        请求header
     * @param requestMethod 请求方法类型
     * @param requestBody   请求body
     * @return 资源的字符串表示
     */
    public static String request(String url, Supplier<SSLContext> sslContext,
            Map<String, String> header, String requestMethod, byte[] requestBody
    ) {
        // Defaults: no proxy, 10000 ms timeouts and UTF-8 decoding.
        return request(
                url, sslContext, header, requestMethod, requestBody, null, 0, 10000, 10000, StandardCharsets.UTF_8);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url           资源url
     * @param header        请求header
     * @param requestMethod 请求方法类型
     * @param requestBody   请求body
     * @return 资源的字符串表示
     */
    public static String request(String url, Map<String, String> header, String requestMethod, byte[] requestBody) {
        return request(url, null, header, requestMethod, requestBody);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url        资源url
     * @param sslContext SSLContext
     * @param header     请求header
     * @return 资源的字符串表示
     */
    public static String get(String url, Supplier<SSLContext> sslContext, Map<String, String> header) {
        // GET sends no body, so requestIs never opens an output stream for it.
        return request(url, sslContext, header, "GET", null);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url    资源url
     * @param header 请求header
     * @return 资源的字符串表示
     */
    public static String get(String url, Map<String, String> header) {
        return get(url, null, header);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url        资源url
     * @param sslContext SSLContext
     * @param header     请求header
     * @return 资源的字符串表示
     */
    public static String head(String url, Supplier<SSLContext> sslContext, Map<String, String> header) {
        return request(url, sslContext, header, "HEAD", null);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url    资源url
     * @param header 请求header
     * @return 资源的字符串表示
     */
    public static String head(String url, Map<String, String> header) {
        return head(url, null, header);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url        资源url
     * @param sslContext SSLContext
     * @param header     请求header
     * @param body       请求 body
     * @return 资源的字符串表示
     */
    public static String post(String url, Supplier<SSLContext> sslContext,
            Map<String, String> header, byte[] body
    ) {
        return request(url, sslContext, header, "POST", body);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url    资源url
     * @param header 请求header
     * @param body   请求 body
     * @return 资源的字符串表示
     */
    public static String post(String url, Map<String, String> header, byte[] body) {
        return post(url, null, header, body);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url        资源url
     * @param sslContext SSLContext
     * @param header     请求header
     * @param body       请求 body
     * @return 资源的字符串表示
     */
    public static String put(String url, Supplier<SSLContext> sslContext,
            Map<String, String> header, byte[] body
    ) {
        return request(url, sslContext, header, "PUT", body);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url    资源url
     * @param header 请求header
     * @param body   请求 body
     * @return 资源的字符串表示
     */
    public static String put(String url, Map<String, String> header, byte[] body) {
        return put(url, null, header, body);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url        资源url
     * @param sslContext SSLContext
     * @param header     请求header
     * @param body       请求 body
     * @return 资源的字符串表示
     */
    public static String patch(String url, Supplier<SSLContext> sslContext,
            Map<String, String> header, byte[] body
    ) {
        return request(url, sslContext, header, "PATCH", body);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url    资源url
     * @param header 请求header
     * @param body   请求 body
     * @return 资源的字符串表示
     */
    public static String patch(String url, Map<String, String> header, byte[] body) {
        return patch(url, null, header, body);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url        资源url
     * @param sslContext SSLContext
     * @param header     请求header
     * @return 资源的字符串表示
     */
    public static String delete(String url, Supplier<SSLContext> sslContext, Map<String, String> header) {
        return request(url, sslContext, header, "DELETE", null);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url    资源url
     * @param header 请求header
     * @return 资源的字符串表示
     */
    public static String delete(String url, Map<String, String> header) {
        return delete(url, null, header);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url        资源url
     * @param sslContext SSLContext
     * @param header     请求header
     * @return 资源的字符串表示
     */
    public static String options(String url, Supplier<SSLContext> sslContext, Map<String, String> header) {
        return request(url, sslContext, header, "OPTIONS", null);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url    资源url
     * @param header 请求header
     * @return 资源的字符串表示
     */
    public static String options(String url, Map<String, String> header) {
        return options(url, null, header);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url        资源url
     * @param sslContext SSLContext
     * @param header     请求header
     * @param body       请求 body
     * @return 资源的字符串表示
     */
    public static String trace(String url, Supplier<SSLContext> sslContext,
            Map<String, String> header, byte[] body
    ) {
        return request(url, sslContext, header, "TRACE", body);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url    资源url
     * @param header 请求header
     * @param body   请求 body
     * @return 资源的字符串表示
     */
    public static String trace(String url, Map<String, String> header, byte[] body) {
        return trace(url, null, header, body);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url        资源url
     * @param sslContext SSLContext
     * @param header     请求header
     * @return 资源的字符串表示
     */
    public static String connect(String url, Supplier<SSLContext> sslContext,
            Map<String, String> header
    ) {
        return request(url, sslContext, header, "CONNECT", null);
    }

    /**
     * 请求资源返回资源的字符串表示
     *
     * @param url    资源url
     * @param header 请求header
     * @return 资源的字符串表示
     */
    public static String connect(String url, Map<String, String> header) {
        return connect(url, null, header);
    }

    /**
     * 上传文件(multipart/form-data)
     *
     * @param url        上传路由
     * @param sslContext SSLContext
     * @param name       文件参数名称
     * @param bytes      文件内容
     * @param filename   文件名
     * @return 返回字符串
     */
    public static String uploadMultipartFile(String url, Supplier<SSLContext> sslContext,
            String name, byte[] bytes, String filename) {
        // 生成一个唯一的边界
        String boundary = Help.uuid();
        // 设置 HTTP 请求头
        Map<String, String> headers = ToMap.get(4)
                .put("Accept", "*/*")
                .put("Transfer-Encoding", "gzip,deflate,binary")
                .put("Connection", "keep-alive")
                .put("Content-Type", "multipart/form-data; boundary=" + boundary)
                .build();

        // The whole multipart body, file bytes included, is built in memory before sending. The
        // buffer is therefore at least as large as the file.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // 写入文件参数
            baos.write(("--" + boundary + "\r\n").getBytes());
            baos.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n").getBytes(StandardCharsets.UTF_8));
            baos.write("\r\n".getBytes());
            baos.write(bytes);
            baos.write("\r\n".getBytes());
            // 写入结束边界
            baos.write(("--" + boundary + "--\r\n").getBytes());
        } catch (IOException e) {
            throw PRException.of(e);
        }
        // Sent as POST with the multipart Content-Type built above. The boundary in that header
        // must match the one written into the body.
        return post(url, sslContext, headers, baos.toByteArray());
    }

    /**
     * 上传文件(multipart/form-data)
     *
     * @param url      上传路由
     * @param name     文件参数名称
     * @param bytes    文件内容
     * @param filename 文件名
     * @return 返回字符串
     */
    public static String uploadMultipartFile(String url, String name, byte[] bytes, String filename) {
        return uploadMultipartFile(url, null, name, bytes, filename);
    }

    /**
     * 上传文件(multipart/form-data)
     *
     * @param url      上传路由
     * @param bytes    文件内容
     * @param filename 文件名
     * @return 返回字符串
     */
    public static String uploadMultipartFile(String url, byte[] bytes, String filename) {
        // The form field name defaults to "file".
        return uploadMultipartFile(url, "file", bytes, filename);
    }
}
