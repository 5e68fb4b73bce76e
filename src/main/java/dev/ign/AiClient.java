/*
 * Sends a question with its earlier conversation to an OpenAI-style chat completions endpoint and
 * returns the answer as a Reply future. ask reads one Settings object from AiConfig and builds the
 * JSON body from message entries. It posts the body to the base URL plus /chat/completions and
 * maps the response through reply. Transport failures, a malformed URL and exceptions thrown
 * inside reply all end as a Reply holding only an error text from reason, so callers check the
 * Reply instead of catching exceptions. One HttpClient is shared by every call.
 */
package dev.ign;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * OpenAI 互換の chat completions API に質問を送る。設定は呼び出し時に {@link AiConfig} から読む。
 */
public final class AiClient {

    /**
     * Shared by all requests. The 8 second limit covers only connecting; each request sets its own
     * 60 second limit below.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    /** 会話の 1 メッセージ（role は "user" か "assistant"）。 */
    public record Message(String role, String content) {}

    /** 応答本文、または失敗の理由（どちらか一方）。 */
    public record Reply(String text, String error) {}

    private AiClient() {}

    /** 履歴のあとに質問を付けて送る。通信の失敗も error 付きの Reply になる。 */
    public static CompletableFuture<Reply> ask(List<Message> history, String question) {
        // The model, base URL and key used below all come from this one Settings object.
        AiConfig.Settings settings = AiConfig.get();
        JsonArray messages = new JsonArray();
        // History entries go first in their given order and the new question goes last, so the
        // service sees one continuing conversation.
        for (Message m : history) messages.add(message(m.role(), m.content()));
        messages.add(message("user", question));
        JsonObject body = new JsonObject();
        body.addProperty("model", AiConfig.model(settings));
        body.add("messages", messages);

        try {
            String base = AiConfig.baseUrl(settings);
            // One trailing slash is dropped before the path is appended, so both .../v1 and
            // .../v1/ give .../v1/chat/completions. URI.create throws IllegalArgumentException for
            // a malformed base, and the catch below turns that into a Reply.
            HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(
                            (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + "/chat/completions"))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
            // Ollama などキー不要のプリセットでは送らない
            if (settings.apiKey != null && !settings.apiKey.isBlank()) {
                // The key is trimmed, so spaces around a pasted key never reach the header.
                req.header("Authorization", "Bearer " + settings.apiKey.trim());
            }
            // exceptionally also receives exceptions thrown inside reply, wrapped in a
            // CompletionException. Unwrapping the cause reports the underlying exception rather
            // than the wrapper.
            return HTTP.sendAsync(req.build(), HttpResponse.BodyHandlers.ofString())
                    .thenApply(AiClient::reply)
                    .exceptionally(e -> new Reply(null, reason(e.getCause() == null ? e : e.getCause())));
        } catch (RuntimeException e) {
            // 不正なベースURLなど
            return CompletableFuture.completedFuture(new Reply(null, reason(e)));
        }
    }

    private static JsonObject message(String role, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("role", role);
        o.addProperty("content", content);
        return o;
    }

    /** 200 なら choices[0].message.content、それ以外はステータスと error.message。 */
    private static Reply reply(HttpResponse<String> res) {
        JsonObject json = null;
        try {
            // A body that is not JSON, or not a JSON object, leaves json null instead of failing.
            json = JsonParser.parseString(res.body()).getAsJsonObject();
        } catch (RuntimeException ignored) {
            // 本文が JSON でない
        }
        // The status is checked before the body. For example, 500 with
        // {"error":{"message":"boom"}} gives "HTTP 500: boom", and a non-JSON 404 gives just "HTTP
        // 404".
        if (res.statusCode() != 200) {
            String message = null;
            if (json != null && json.get("error") instanceof JsonObject error && error.has("message")) {
                message = error.get("message").getAsString();
            }
            return new Reply(null, "HTTP " + res.statusCode() + (message == null ? "" : ": " + message));
        }
        // With a 200 status, an unparsable body is reported here. A JSON body without choices
        // throws on the next line instead, which ends in the exceptionally handler in ask.
        if (json == null) return new Reply(null, "応答を読み取れませんでした");
        JsonElement content = json.getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content");
        // A missing or JSON-null content becomes an empty text, so it still counts as a success
        // with no error.
        return new Reply(content == null || content.isJsonNull() ? "" : content.getAsString(), null);
    }

    /**
     * Falls back to the exception's simple class name, so the error text is never null.
     */
    private static String reason(Throwable e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }
}
