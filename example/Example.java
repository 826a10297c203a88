// Example of the library: a declarative API request sent with AbstractApiRequest.
// The JDK's HttpServer started here on 127.0.0.1 stands in for the remote web API.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import shz.core.HttpHelp;
import shz.core.api.AbstractApiRequest;
import shz.core.api.ApiConfig;
import shz.core.api.ApiIgnore;
import shz.core.api.ApiResponse;
import shz.core.api.ApiValue;

/**
 * Runs the request against a local server that echoes the query string back, so the printed text
 * shows exactly what was sent.
 */
public class Example {
    public static class Greeting implements ApiResponse {
        final String text;

        Greeting(String text) {
            this.text = text;
        }
    }

    @ApiConfig(url = "/greet")
    public static class GreetRequest extends AbstractApiRequest<Void, Greeting> {
        /**
         * Holds the base address for url(); it is marked to be kept out of the request data.
         */
        @ApiIgnore String server;
        String name = "world";
        /**
         * "en" is the fallback for lang when the field is left empty.
         */
        @ApiValue("en") String lang;

        GreetRequest(String server) {
            this.server = server;
        }

        @Override
        protected String url(Map<String, Object> dataMap) {
            // The base address comes first, then the "/greet" path from @ApiConfig; jointUrl adds
            // dataMap as the query string.
            return HttpHelp.jointUrl(server + config.url, dataMap);
        }

        @Override
        protected Greeting analysis(String response) {
            return new Greeting(response);
        }
    }

    public static void main(String[] args) {
        HttpServer server;
        try {
            // Port 0 lets the system pick a free port, which is read back below.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/greet", exchange -> {
            byte[] body = ("hello, query was: " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The data type is Void, so null is the only value to pass.
            Greeting greeting = new GreetRequest(base).execute(null);
            System.out.println(greeting.text);
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
