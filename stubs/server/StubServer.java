// Stand-in for the report service, the Sentry endpoint and the game's file host, which can't be had
// here. Run: java stubs/server/StubServer.java [port] [files dir] [out dir]
// (defaults 8808, stubs/server/www, target/stub-server). It listens on 127.0.0.1 only:
//   GET  /project_conf?project=P   the project config; its voucher host is this server's /voucher
//   GET  /api/gate_conf            the gate config: gate_conf.json of the files dir, else {}
//   POST /voucher                  a report; with X-Need-Log-Marker: true the answer carries
//                                  presigned_upload {url, key} for the log
//   PUT  /upload/KEY               the log upload, kept as out/uploads/KEY
//   POST /api/N/envelope/          a Sentry envelope (gzipped or not)
//   GET  /files/PATH               a file of the files dir, with Range
// and prints what it received.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;

public class StubServer {
    private static final AtomicInteger count = new AtomicInteger();
    private static Path files;
    private static Path uploads;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8808;
        files = Paths.get(args.length > 1 ? args[1] : "stubs/server/www").toAbsolutePath().normalize();
        uploads = Files.createDirectories(Paths.get(args.length > 2 ? args[2] : "target/stub-server", "uploads").toAbsolutePath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + port + "/ files " + files + " uploads " + uploads);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        System.out.println(method + " " + path + (query == null ? "" : "?" + query) + " (" + body.length + " bytes)");
        try {
            if (method.equals("GET") && path.equals("/project_conf")) {
                Matcher project = Pattern.compile("(?:^|&)project=([^&]+)").matcher(query == null ? "" : query);
                if (!project.find()) {
                    send(ex, 400, "{\"error\":\"project missing\"}");
                } else {
                    send(ex, 200, "{\"project\":\"" + project.group(1) + "\",\"voucher\":{\"host\":\"" + base + "/voucher\"}}");
                }
            } else if (method.equals("GET") && path.equals("/api/gate_conf")) {
                Path gate = files.resolve("gate_conf.json");
                send(ex, 200, Files.exists(gate) ? Files.readString(gate) : "{}");
            } else if (method.equals("POST") && path.equals("/voucher")) {
                String report = new String(body, StandardCharsets.UTF_8);
                int n = count.incrementAndGet();
                System.out.println("  report " + n + ": " + report);
                if ("true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-Need-Log-Marker"))) {
                    Matcher m = Pattern.compile("\"event_id\"\\s*:\\s*\"([A-Za-z0-9_-]+)\"").matcher(report);
                    String key = "logs/" + (m.find() ? m.group(1) : String.valueOf(n)) + ".log";
                    send(ex, 200, "{\"code\":0,\"presigned_upload\":{\"url\":\"" + base + "/upload/" + key + "\",\"key\":\"" + key + "\"}}");
                } else {
                    send(ex, 200, "{\"code\":0}");
                }
            } else if (method.equals("PUT") && path.startsWith("/upload/")) {
                Path file = uploads.resolve(path.substring("/upload/".length())).normalize();
                if (!file.startsWith(uploads)) {
                    send(ex, 400, "bad key");
                    return;
                }
                Files.createDirectories(file.getParent());
                Files.write(file, body);
                System.out.println("  upload kept: " + file + " (" + body.length + " bytes)");
                send(ex, 200, "");
            } else if (method.equals("POST") && path.matches("/api/[^/]+/envelope/?")) {
                // Sentry's SDKs send the envelope gzipped
                if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
                }
                String text = new String(body, StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("\"type\"\\s*:\\s*\"([a-z_]+)\"").matcher(text);
                StringBuilder types = new StringBuilder();
                while (m.find()) types.append(' ').append(m.group(1));
                Matcher msg = Pattern.compile("\"message\"\\s*:\\s*\"([^\"]*)\"").matcher(text);
                System.out.println("  sentry envelope " + count.incrementAndGet() + ":" + types + (msg.find() ? ", message: " + msg.group(1) : ""));
                // Every envelope gets 200 whatever its key and project number, whereas Sentry's
                // own endpoint refuses an envelope whose DSN key it doesn't know.
                send(ex, 200, "{}");
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                serveFile(ex, files.resolve(path.substring("/files/".length())).normalize());
            } else {
                send(ex, 404, "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        }
    }

    private static void serveFile(HttpExchange ex, Path file) throws IOException {
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(ex, 404, "not found");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type = Files.probeContentType(file);
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (m.matches() && Integer.parseInt(m.group(1)) < data.length) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(m.group(2)), data.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            System.out.println("  range " + from + "-" + to + " of " + file.getFileName());
            send(ex, 206, Arrays.copyOfRange(data, from, to + 1));
        } else {
            send(ex, 200, data);
        }
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        if (!ex.getResponseHeaders().containsKey("Content-Type")) ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
