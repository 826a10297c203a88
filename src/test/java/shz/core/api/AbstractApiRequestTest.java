/*
 * Checks AbstractApiRequest end to end against TestServer: a request subclass described by
 * ApiConfig and its fields is sent, and the server's echo comes back through analysis. It also
 * checks that field annotations decide which values enter the data map, and that the response type
 * is found through an intermediate generic class. A subclass without ApiConfig is expected to fail
 * in its constructor.
 */
package shz.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import shz.core.HttpHelp;
import shz.core.PRException;
import shz.core.TestServer;

class AbstractApiRequestTest {

    static final class UserResponse implements ApiResponse {
        final String text;

        UserResponse(String text) {
            this.text = text;
        }
    }

    /** An intermediate generic class: tCls must still resolve to the leaf's response type. */
    abstract static class TextRequest<D, R extends ApiResponse> extends AbstractApiRequest<D, R> {
    }

    /** An inner class: its synthetic this$0 must stay out of the data. */
    @ApiConfig(url = "/users", method = "POST")
    final class CreateUser extends TextRequest<String, UserResponse> {
        @ApiIgnore final String base;
        @ApiIgnore String secret = "hidden";
        @ApiIgnore Map<String, Object> seen;
        String name = "Ann";
        @ApiValue("18") Integer age;
        String note;

        CreateUser(String base) {
            this.base = base;
        }

        @Override
        protected void init(String data, Map<String, Object> dataMap) {
            // Runs with the data and the data map before sending, since the server later sees this
            // header and seen holds the map.
            headers.put("X-Data", data);
            seen = dataMap;
        }

        @Override
        protected String url(Map<String, Object> dataMap) {
            // config.url is "/users" from the annotation; base is the server root, and jointUrl
            // appends the data map as the query.
            return HttpHelp.jointUrl(base + config.url, dataMap);
        }

        @Override
        protected String body(Map<String, Object> dataMap) {
            return "body of " + dataMap.get("name");
        }

        @Override
        protected UserResponse analysis(String response) {
            return new UserResponse(response);
        }
    }

    static final class NoConfig extends AbstractApiRequest<String, UserResponse> {
        @Override
        protected UserResponse analysis(String response) {
            return new UserResponse(response);
        }
    }

    @Test
    void executeSendsFieldsHeaderAndBodyAndReturnsAnalysis() throws Exception {
        try (TestServer server = new TestServer()) {
            CreateUser request = new CreateUser(server.url(""));
            assertEquals(UserResponse.class, request.tCls);
            UserResponse response = request.execute("d1");
            // The server echoes method, a space and body, so this one string confirms both.
            assertEquals("POST body of Ann", response.text);
            assertEquals("POST", server.method);
            assertEquals("d1", server.headers.getFirst("X-Data"));
            // The query is decoded first and then compared as a set, because the order of the
            // map's entries is not fixed.
            String uri = URLDecoder.decode(server.uri, "UTF-8");
            assertTrue(uri.startsWith("/users?"), uri);
            assertEquals(new HashSet<>(Arrays.asList("name=Ann", "age=18")),
                    new HashSet<>(Arrays.asList(uri.substring("/users?".length()).split("&"))));
            // the @ApiValue default is converted to the field's type; ignored, null and synthetic fields stay out
            assertEquals(18, request.seen.get("age"));
            assertEquals(new HashSet<>(Arrays.asList("name", "age")), request.seen.keySet());
        }
    }

    @Test
    void requestClassWithoutApiConfigFailsWhenConstructed() {
        // The failure comes from the constructor, and its message names the class.
        PRException e = assertThrows(PRException.class, NoConfig::new);
        assertTrue(e.getMessage().contains(NoConfig.class.getTypeName()), e.getMessage());
    }
}
