/*
 * Calls HttpClientUtil directly against a FakeServer on a free port; JUnit builds one instance per
 * test method, so each test gets its own server, stopped afterwards.
 */
package com.dralevo.worksite.face;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dralevo.worksite.face.common.util.HttpClientUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** HttpClientUtil's calls that the jobs do not reach, and its answer off status 200. */
class HttpClientUtilTest {

    private final FakeServer server;

    HttpClientUtilTest() throws Exception {
        server = new FakeServer(0);
        server.answer("/ok", call -> "body");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void callsSendWhatTheyAreGivenAndAnswerTheBody() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "a b&c");
        params.put("n", 1);
        assertEquals("body", HttpClientUtil.doGet(server.url("/ok"), params));
        // The expected query has the space as a plus and the & escaped, values converted by
        // toString, in LinkedHashMap order.
        assertEquals("name=a+b%26c&n=1", server.calls("/ok").get(0).query());

        assertEquals("body", HttpClientUtil.doPostForJson(server.url("/ok"), "{\"a\":1}", Map.of("Token", "t1", "Empty", "")));
        FakeServer.Call json = server.calls("/ok").get(1);
        assertEquals("{\"a\":1}", json.body());
        assertEquals("t1", json.headers().getFirst("Token"));
        // A header with an empty value is expected not to be sent at all.
        assertNull(json.headers().getFirst("Empty"));

        assertEquals("body", HttpClientUtil.doPostForPramNotUrlEncode(server.url("/ok"), Map.of("a", "张 三")));
        // The NotUrlEncode variant is expected to send the pair raw, with its space and Chinese
        // characters unescaped.
        assertEquals("a=张 三", server.calls("/ok").get(2).body());
    }

    @Test
    void aStatusOtherThan200AnswersNull() {
        // /missing has no answer, so the fake replies 500 and each call is expected to return
        // null.
        assertNull(HttpClientUtil.doGet(server.url("/missing")));
        assertNull(HttpClientUtil.doPostForJson(server.url("/missing"), "{}"));
        assertNull(HttpClientUtil.doPostForPram(server.url("/missing"), Map.of("a", "b")));
        assertNull(HttpClientUtil.doPostForPramNotUrlEncode(server.url("/missing"), Map.of("a", "b")));
    }

    @Test
    void convertLogWritesTheMethodTheMessageAndTheValuesAsJson() {
        // Expected format: the method, a colon, the message, then the extra values as a JSON
        // array.
        assertEquals("doGet:exception[\"u\",404]", HttpClientUtil.convertLog("doGet", "exception", "u", 404));
    }
}
