/*
 * Stand-in for the project server and the update site, which can't be had here: a small working
 * replacement that takes what the app's Upload sends, on the JDK's own HTTP server.
 *
 *   java stubs/ProjectServer.java <port> <folder> [--min-app-version V] [--updates DIR]
 *
 * Per install id it keeps, under <folder>/<install id>/: the secret its first call registered,
 * rides/<ride id>.zip and map_annotations.csv. With --updates it also serves that folder's files
 * (latest.json and the APK it names) under /updates/, as the static update site does.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

public class ProjectServer {
    private static final String ID = "[A-Za-z0-9-]{1,64}";
    private static final long MAX_RIDE_BYTES = 50L * 1024 * 1024;

    private final Path folder;
    private final String minAppVersion;
    private final Path updates;

    ProjectServer(Path folder, String minAppVersion, Path updates) {
        this.folder = folder;
        this.minAppVersion = minAppVersion;
        this.updates = updates;
    }

    public static void main(String[] args) throws IOException {
        String minAppVersion = "0";
        Path updates = null;
        for (int i = 2; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--min-app-version" -> minAppVersion = args[i + 1];
                case "--updates" -> updates = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        ProjectServer server = new ProjectServer(Path.of(args[1]), minAppVersion, updates);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Project server stand-in on port " + args[0]);
    }

    private record Answer(int code, byte[] body, String type) {
        Answer(int code, String json) {
            this(code, json.getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static Answer refuse(int code, String reason) {
        return new Answer(code, "{\"reason\": \"" + reason.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try (exchange) {
            synchronized (this) {
                answer = answer(exchange);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type);
            exchange.sendResponseHeaders(answer.code, answer.body.length);
            exchange.getResponseBody().write(answer.body);
        }
    }

    private Answer answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && path.equals("/v1/health")) {
            return new Answer(200, "{\"min_app_version\": \"" + minAppVersion + "\"}");
        }
        if (method.equals("GET") && path.startsWith("/updates/") && updates != null) {
            String name = path.substring("/updates/".length());
            Path file = updates.resolve(name);
            if (!name.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(file)) return refuse(404, "no such file");
            String type = name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive";
            return new Answer(200, Files.readAllBytes(file), type);
        }
        // Every other call is authenticated; the first call of an install id registers its secret.
        String install = exchange.getRequestHeaders().getFirst("X-Install-Id");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (install == null || !install.matches(ID) || auth == null || !auth.startsWith("Bearer ")) {
            return refuse(401, "missing install id or secret");
        }
        Path home = folder.resolve(install);
        Path secret = home.resolve("secret");
        if (Files.exists(secret)) {
            if (!Files.readString(secret).equals(auth.substring(7))) return refuse(403, "wrong secret for this install");
        } else {
            Files.createDirectories(home);
            Files.writeString(secret, auth.substring(7));
        }

        if (method.equals("POST") && path.startsWith("/v1/rides/")) {
            String ride = path.substring("/v1/rides/".length());
            if (!ride.matches(ID)) return refuse(400, "bad ride id");
            byte[] body = exchange.getRequestBody().readNBytes((int) MAX_RIDE_BYTES + 1);
            if (body.length > MAX_RIDE_BYTES) return refuse(413, "ride too large");
            if (!sha256(body).equalsIgnoreCase(String.valueOf(exchange.getRequestHeaders().getFirst("X-Content-SHA256")))) {
                return refuse(400, "checksum mismatch");
            }
            if (!isZip(body)) return refuse(400, "not a zip");
            Path target = home.resolve("rides").resolve(ride + ".zip");
            boolean again = Files.exists(target);
            Files.createDirectories(target.getParent());
            Files.write(target, body);
            return new Answer(again ? 200 : 201, "{}");
        }
        if (method.equals("PUT") && path.equals("/v1/map-annotations")) {
            Files.write(home.resolve("map_annotations.csv"), exchange.getRequestBody().readAllBytes());
            return new Answer(200, "{}");
        }
        if (method.equals("DELETE") && path.equals("/v1/install")) {
            Path rides = home.resolve("rides");
            long count = 0;
            if (Files.isDirectory(rides)) {
                try (Stream<Path> list = Files.list(rides)) {
                    count = list.count();
                }
            }
            try (Stream<Path> all = Files.walk(home)) {
                for (Path p : all.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
            return new Answer(200, "{\"rides\": " + count + "}");
        }
        return refuse(404, "no such call");
    }

    private static boolean isZip(byte[] body) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body))) {
            return zip.getNextEntry() != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
