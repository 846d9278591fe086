// Stand-in for the worksite platform; a server that commands other machines is not rebuilt here.
// It hands out the tasks of a file, removes those that the service reports done, logs each record
// that the service pushes, and writes each pushed image to a file.
// Run from the project's root: java stubs/Platform.java <task file> [folder for images]
// The task file has one task a line, "timeStamp|action=value", and is read at each pull.
// Port, paths and company id come from src/main/resources/application.properties.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Platform {

    static final String OK = "{\"code\":\"0\",\"msg\":\"success\"}";
    static Path tasks;
    static Path images;

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("src/main/resources/application.properties"))) {
            settings.load(reader);
        }
        tasks = Path.of(args[0]);
        images = Files.createDirectories(Path.of(args.length > 1 ? args[1] : "platform-images"));
        String companyId = settings.getProperty("face.recognition.companyId");
        URI base = URI.create(settings.getProperty("pushOrPull.data.url"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext(settings.getProperty("pull.task.list"), exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            if (!("companyId=" + companyId).equals(query)) {
                answer(exchange, query, "{\"code\":\"1\",\"msg\":\"unknown company\"}");
                return;
            }
            String data = lines().stream().filter(line -> line.contains("="))
                    .map(line -> quote(line.substring(0, line.indexOf('='))) + ":" + quote(line.substring(line.indexOf('=') + 1)))
                    .collect(Collectors.joining(","));
            answer(exchange, query, "{\"code\":\"0\",\"data\":{" + data + "}}");
        });
        server.createContext(settings.getProperty("push.action.delete.service"), exchange -> {
            String record = body(exchange);
            String done = field(record, "timeStamp") + "|" + field(record, "action") + "=";
            synchronized (Platform.class) {
                Files.write(tasks, lines().stream().filter(line -> !line.startsWith(done)).collect(Collectors.toList()));
            }
            answer(exchange, record, OK);
        });
        server.createContext(settings.getProperty("push.img.service"), exchange -> {
            String record = body(exchange);
            String image = field(record, "imgUrl");
            answer(exchange, record, OK);
            writeImage("capture-" + field(record, "personId") + ".png", image == null ? null : image.substring(image.indexOf(',') + 1));
        });
        server.createContext(settings.getProperty("push.heartBeat.service"), exchange -> answer(exchange, body(exchange), OK));
        server.createContext(settings.getProperty("push.faceIdentify.service"), exchange -> {
            String record = body(exchange);
            String personId = field(record, "personId");
            String image = field(record, "codeUrl");
            if (personId == null || image == null || image.isEmpty()) {
                answer(exchange, record, "{\"code\":\"1\",\"msg\":\"record without personId or image\"}");
                return;
            }
            answer(exchange, record, OK);
            writeImage("identify-" + personId + "-" + field(record, "fileName"), image);
        });
        server.start();
        System.out.println("platform stand-in on " + base + ", company " + companyId + ", tasks in " + tasks);
    }

    static synchronized List<String> lines() throws IOException {
        return Files.exists(tasks) ? Files.readAllLines(tasks) : List.of();
    }

    static void writeImage(String name, String base64) throws IOException {
        if (base64 != null && !base64.isEmpty()) {
            Path file = images.resolve(name.replaceAll("[^\\w.-]", "_"));
            Files.write(file, Base64.getDecoder().decode(base64));
            System.out.println("  image written to " + file);
        }
    }

    /** Logs the call with what it was sent, and answers JSON. */
    static void answer(HttpExchange exchange, String received, String answer) throws IOException {
        String text = String.valueOf(received);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
        System.out.println("  -> " + (answer.length() > 300 ? answer.substring(0, 300) + "..." : answer));
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
