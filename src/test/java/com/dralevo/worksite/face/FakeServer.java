/*
 * Wraps the JDK HttpServer on the loopback address: each request is recorded as a Call and then
 * answered by the function installed for its exact path. The answers and the log are concurrent
 * collections, since requests run on a cached pool while the tests read and reset them from their
 * own thread.
 */
package com.dralevo.worksite.face;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A fake platform or device for the tests, on 127.0.0.1: answers each path with what a test sets
 * (status 500 where nothing is set, or the answer is null) and keeps every call it gets.
 */
class FakeServer {

    record Call(String path, String query, String body, Headers headers) {
        /**
         * Decodes values but not names; an empty body or a field without '=' makes field[1] throw,
         * and a repeated name keeps its last value.
         */
        Map<String, String> form() {
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                form.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
            return form;
        }
    }

    private final HttpServer server;
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Map<String, Function<Call, String>> answers = new ConcurrentHashMap<>();

    FakeServer(int port) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // One context at / catches every path, because the JDK matches contexts by prefix.
        server.createContext("/", exchange -> {
            Call call = new Call(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), exchange.getRequestHeaders());
            calls.add(call);
            Function<Call, String> answer = answers.get(call.path());
            String reply = answer == null ? null : answer.apply(call);
            byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            // Length -1 sends no body, so an empty answer comes back with status 200 and no
            // content.
            exchange.sendResponseHeaders(reply == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void answer(String path, Function<Call, String> answer) {
        answers.put(path, answer);
    }

    List<Call> calls(String path) {
        // A snapshot of the calls to that exact path, in arrival order; the query is not part of
        // the path.
        return calls.stream().filter(call -> call.path().equals(path)).collect(Collectors.toList());
    }

    List<String> paths() {
        return calls.stream().map(Call::path).collect(Collectors.toList());
    }

    void reset() {
        // With the answers cleared, every path replies 500 until new answers are installed.
        answers.clear();
        calls.clear();
    }

    void stop() {
        server.stop(0);
    }
}
