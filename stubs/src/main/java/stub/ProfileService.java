package stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for Mojang's profile API and PlayerDB, which cannot be reached here. It answers a name
 * (any case) from an accounts file, one "UUID name" a line, in either service's form, and 404 for a
 * name it lacks. Arguments: PORT FILE, once for each service to start (e.g. Mojang's, then PlayerDB's).
 */
public final class ProfileService {
    private ProfileService() {
    }

    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) start(Integer.parseInt(args[i]), Path.of(args[i + 1]));
    }

    /** Starts a service on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port, Path accounts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/users/profiles/minecraft/", exchange -> answer(exchange, accounts, false));
        server.createContext("/api/player/minecraft/", exchange -> answer(exchange, accounts, true));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path accounts, boolean playerDb) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
            String[] account = line.trim().split("\\s+", 2);
            if (account.length == 2 && account[1].equalsIgnoreCase(name)) {
                JsonObject profile = new JsonObject();
                profile.addProperty(playerDb ? "raw_id" : "id", account[0].replace("-", ""));
                profile.addProperty(playerDb ? "username" : "name", account[1]);
                if (playerDb) {
                    JsonObject data = new JsonObject();
                    data.add("player", profile);
                    profile = new JsonObject();
                    profile.add("data", data);
                }
                send(exchange, 200, profile);
                return;
            }
        }
        send(exchange, 404, null);
    }

    static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
