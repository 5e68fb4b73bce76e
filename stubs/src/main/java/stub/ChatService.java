package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for an OpenAI-compatible chat completions endpoint under /v1 (no language model can be had
 * here). Its answer is made from the request: the last user message repeated, and how many earlier
 * messages came with it. A model it was not started with gets 404; started with a key, a request
 * without that bearer key gets 401. Arguments: PORT MODEL [KEY].
 */
public final class ChatService {
    private ChatService() {
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : null);
    }

    /** Starts the service on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port, String model, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/chat/completions", exchange -> {
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String asked = request.get("model").getAsString();
            if (key != null && !("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                ProfileService.send(exchange, 401, error("Incorrect API key provided"));
            } else if (!asked.equals(model)) {
                ProfileService.send(exchange, 404, error("model '" + asked + "' not found"));
            } else {
                JsonArray messages = request.getAsJsonArray("messages");
                String last = "";
                for (JsonElement message : messages) {
                    if ("user".equals(message.getAsJsonObject().get("role").getAsString())) {
                        last = message.getAsJsonObject().get("content").getAsString();
                    }
                }
                JsonObject message = new JsonObject();
                message.addProperty("role", "assistant");
                message.addProperty("content", "You said: " + last + "\n("
                        + (messages.size() - 1) + " earlier messages came with it)");
                JsonObject choice = new JsonObject();
                choice.add("message", message);
                JsonArray choices = new JsonArray();
                choices.add(choice);
                JsonObject reply = new JsonObject();
                reply.add("choices", choices);
                ProfileService.send(exchange, 200, reply);
            }
        });
        server.start();
        return server;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }
}
