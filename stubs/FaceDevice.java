// Stand-in for a face-recognition device's HTTP API; a device is not rebuilt here. It keeps its
// persons in memory, checks the password, "takes a photo" by posting the capture callback that a
// device posts, keeps the face images it is sent, and serves its pictures over HTTP.
// Run from the project's root: java stubs/FaceDevice.java <service URL> <picture file> [password]
// Port, paths and password come from src/main/resources/application.properties.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceDevice {

    static final String DEVICE_KEY = "stub-device";
    static final Map<String, String> persons = new ConcurrentHashMap<>();
    static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
    static String pictureUrl;

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("src/main/resources/application.properties"))) {
            settings.load(reader);
        }
        String serviceUrl = args[0];
        Path picture = Path.of(args[1]);
        String pass = args.length > 2 ? args[2] : settings.getProperty("face.recognition.pass");
        int port = Integer.parseInt(settings.getProperty("face.recognition.port"));
        pictures.put(picture.getFileName().toString(), Files.readAllBytes(picture));
        pictureUrl = "http://127.0.0.1:" + port + "/img/";

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        handle(server, settings.getProperty("face.recognition.service.createUser"), pass, form -> {
            String person = form.get("person");
            String id = field(person, "id");
            if (id == null || persons.putIfAbsent(id, person) != null) {
                return fail("person " + id + " exists or has no id");
            }
            return "{\"result\":1,\"success\":true,\"data\":" + person + "}";
        });
        handle(server, settings.getProperty("face.recognition.service.takeImg"), pass, form -> {
            String personId = form.get("personId");
            if (personId == null || !persons.containsKey(personId)) {
                return fail("no person " + personId);
            }
            new Thread(() -> postCapture(serviceUrl, pictureUrl + picture.getFileName(), personId)).start();
            return "{\"result\":1,\"success\":true}";
        });
        handle(server, settings.getProperty("face.recognition.service.personDel"), pass, form -> {
            String id = form.get("id");
            if (id == null || persons.remove(id) == null) {
                return fail("no person " + id);
            }
            pictures.remove("face-" + id);
            return "{\"result\":1,\"success\":true}";
        });
        handle(server, settings.getProperty("face.recognition.service.createImg"), pass, form -> {
            String personId = form.get("personId");
            if (personId == null || !persons.containsKey(personId)) {
                return fail("no person " + personId);
            }
            pictures.put("face-" + personId, Base64.getDecoder().decode(form.get("imgBase64")));
            System.out.println("face of " + personId + " at " + pictureUrl + "face-" + personId);
            return "{\"result\":1,\"success\":true}";
        });
        server.createContext("/img/", exchange -> {
            byte[] body = pictures.get(exchange.getRequestURI().getPath().substring("/img/".length()));
            System.out.println("GET " + exchange.getRequestURI() + (body == null ? " -> 404" : ""));
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("face device stand-in on " + pictureUrl.replace("/img/", "") + ", password " + pass);
    }

    /** Serves a device path: logs the call, checks the password, answers the action's JSON. */
    static void handle(HttpServer server, String path, String pass, Function<Map<String, String>, String> action) {
        server.createContext(path, exchange -> {
            Map<String, String> form = form(exchange);
            System.out.println("POST " + path + " " + shorten(form.toString()));
            String answer = pass.equals(form.get("pass")) ? action.apply(form) : fail("wrong password");
            System.out.println("  -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** What a device does after a photo: posts the capture callback to the service. */
    static void postCapture(String serviceUrl, String imgPath, String personId) {
        String body = "newImgPath=" + encode(imgPath) + "&ip=127.0.0.1&deviceKey=" + DEVICE_KEY + "&personId=" + encode(personId);
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(serviceUrl + "/callBack/getUserImg"))
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println("capture callback for " + personId + " -> " + response.body());
        } catch (IOException | InterruptedException e) {
            System.out.println("capture callback for " + personId + " failed: " + e);
        }
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json == null ? "" : json);
        return m.find() ? m.group(1) : null;
    }

    static String fail(String msg) {
        return "{\"result\":0,\"success\":false,\"msg\":\"" + msg + "\"}";
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String shorten(String text) {
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }
}
