/*
 * Exercises HttpHelp against TestServer, a local server whose recorded uri, method, headers and
 * body the tests read after each call. The tests expect the reply to be the request method, a
 * space and the request body, which is how they check what was sent. They cover query building,
 * headers and bodies, each HTTP method, error statuses, proxying, multipart upload, and HTTPS
 * trust limited to given certificates.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class HttpHelpTest {

    @Test
    void getWithJointUrlArrivesDecoded() throws Exception {
        // Try-with-resources closes the server after each test, even when an assertion fails.
        try (TestServer server = new TestServer()) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("q", "a b");
            // The non-ASCII value checks that jointUrl encodes it as UTF-8, so decoding the raw
            // uri with UTF-8 restores the original text.
            params.put("name", "张三");
            String url = HttpHelp.jointUrl(server.url("/search"), params);
            assertEquals("GET ", HttpHelp.get(url, null));
            assertEquals("/search?q=a b&name=张三", URLDecoder.decode(server.uri, "UTF-8"));
            // a url that already has a query gets the pairs appended with '&'
            assertEquals("/s?x=1&k=v", HttpHelp.jointUrl("/s?x=1", Collections.singletonMap("k", "v")));
            // Null parameters leave the url untouched.
            assertEquals("/s", HttpHelp.jointUrl("/s", null));
        }
    }

    @Test
    void postSendsBodyAndHeaderAndReturnsAnswer() throws Exception {
        try (TestServer server = new TestServer()) {
            String answer = HttpHelp.post(server.url("/echo"),
                    Collections.singletonMap("X-Token", "t1"), "hello".getBytes(StandardCharsets.UTF_8));
            assertEquals("POST hello", answer);
            // Entries of the header map arrive as request headers on the server.
            assertEquals("t1", server.headers.getFirst("X-Token"));
        }
    }

    @Test
    void eachMethodSendsItsName() throws Exception {
        try (TestServer server = new TestServer()) {
            String url = server.url("/m");
            assertEquals("PUT x", HttpHelp.put(url, null, "x".getBytes(StandardCharsets.UTF_8)));
            assertEquals("DELETE ", HttpHelp.delete(url, null));
            assertEquals("OPTIONS ", HttpHelp.options(url, null));
            assertEquals("TRACE ", HttpHelp.trace(url, null, null));
            // the connection refuses PATCH and CONNECT: they go as POST, named in the override header
            assertEquals("POST y", HttpHelp.patch(url, null, "y".getBytes(StandardCharsets.UTF_8)));
            assertEquals("PATCH", server.headers.getFirst("X-HTTP-Method-Override"));
            assertEquals("POST ", HttpHelp.connect(url, null));
            assertEquals("CONNECT", server.headers.getFirst("X-HTTP-Method-Override"));
            // A HEAD reply has no body, so the answer is empty; the recorded method confirms that
            // HEAD itself was sent.
            assertEquals("", HttpHelp.head(url, null));
            assertEquals("HEAD", server.method);
        }
    }

    @Test
    void statusOtherThan200RaisesWithCodeAndReason() throws Exception {
        try (TestServer server = new TestServer()) {
            // A 404 reply must surface as a PRException whose message carries both the status code
            // and the reason phrase.
            PRException e = assertThrows(PRException.class, () -> HttpHelp.get(server.url("/missing"), null));
            assertTrue(e.getMessage().contains("404"), e.getMessage());
            assertTrue(e.getMessage().contains("Not Found"), e.getMessage());
        }
    }

    @Test
    void proxyReceivesTheFullTargetUrl() throws Exception {
        try (TestServer proxy = new TestServer()) {
            // The target host is never contacted: the request goes to the loopback proxy, and the
            // proxy records the absolute target URL as the request URI.
            String target = "http://remote.example/api?x=1";
            String answer = HttpHelp.request(target, null, null, "GET", null,
                    "127.0.0.1", proxy.server.getAddress().getPort(), 5000, 5000, StandardCharsets.UTF_8);
            assertEquals("GET ", answer);
            assertEquals(target, proxy.uri);
        }
    }

    @Test
    void uploadSendsMultipartBetweenMatchingBoundaries() throws Exception {
        try (TestServer server = new TestServer()) {
            HttpHelp.uploadMultipartFile(server.url("/upload"), "doc", "file-bytes".getBytes(StandardCharsets.UTF_8), "a.txt");
            String contentType = server.headers.getFirst("Content-Type");
            assertTrue(contentType.startsWith("multipart/form-data; boundary="), contentType);
            // The boundary is read from the header, and the body must open with "--boundary",
            // carry the part headers and a blank line, then the bytes, and close with
            // "--boundary--".
            String boundary = contentType.substring(contentType.indexOf('=') + 1);
            assertEquals("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\n\r\n"
                    + "file-bytes\r\n--" + boundary + "--\r\n", server.body);
        }
    }

    @Test
    void httpsTrustsOnlyTheGivenCertificate() throws Exception {
        // The keystore holds the entries "server" and "other"; "other" is deleted only from this
        // in-memory copy, so the server's key managers can present only the server key.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream is = getClass().getResourceAsStream("/test.p12")) {
            ks.load(is, password);
        }
        Certificate serverCert = ks.getCertificate("server"), otherCert = ks.getCertificate("other");
        ks.deleteEntry("other");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the platform defaults; the server does
        // not ask the client for a certificate.
        serverContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        try (TestServer server = new TestServer(https)) {
            String url = server.url("/secure");
            // A context that trusts only the server's own certificate completes the handshake.
            assertEquals("GET ", HttpHelp.get(url, () -> HttpHelp.getDefaultSSLContext(serverCert), null));
            // A context that trusts only the other certificate must fail the handshake, with that
            // failure reaching the caller as a PRException.
            PRException e = assertThrows(PRException.class, () -> HttpHelp.get(url, () -> HttpHelp.getDefaultSSLContext(otherCert), null));
            assertTrue(e.getMessage().contains("Signature does not match"), e.getMessage());
            // any one of several certificates will do
            assertEquals("GET ", HttpHelp.get(url, () -> HttpHelp.getDefaultSSLContext(otherCert, serverCert), null));
            // with none, the platform's trust store decides
            System.setProperty("javax.net.ssl.trustStore", Paths.get(getClass().getResource("/test.p12").toURI()).toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // The finally block clears both properties so that later tests do not pick up this
            // trust store.
            try {
                assertEquals("GET ", HttpHelp.get(url, HttpHelp::getDefaultSSLContext, null));
            } finally {
                System.clearProperty("javax.net.ssl.trustStore");
                System.clearProperty("javax.net.ssl.trustStorePassword");
            }
        }
    }
}
