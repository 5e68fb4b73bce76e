/*
 * Drives /ai through the Game harness, against either the ChatService server or an in-process fake
 * HTTP server. The tests check the help text, the history sent along, line wrapping and
 * truncation, error reporting, and input that is refused before any request is sent. Settings go
 * into config/ign-ai.json before each Game is built. Answers arrive on other threads, so the tests
 * call await to tick until the expected line appears. The fake server's thread reads status and
 * answer, which each test sets, and appends to requests; that is why those fields are volatile and
 * the list is synchronized.
 */
package dev.ign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ChatService;

class AiCommandTest {

    @TempDir
    Path dir;

    /** A chat service answering what each test sets, keeping each request's path, key and messages. */
    private HttpServer fake;
    /**
     * Each entry is the request path, the Authorization value and the list of message contents,
     * for example "/v1/chat/completions Bearer k1 [q2, r, ...]".
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile int status = 200;
    private volatile String answer = "r";

    @AfterEach
    void stop() {
        if (fake != null) fake.stop(0);
    }

    private String startFake() throws Exception {
        // Port 0 lets the system choose a free loopback port; startFake returns the URL with the
        // port actually bound.
        fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", exchange -> {
            // Only the contents are kept, not the roles, so a recorded history reads as
            // alternating question and answer strings.
            JsonArray messages = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("messages");
            List<String> contents = new ArrayList<>();
            for (JsonElement m : messages) contents.add(m.getAsJsonObject().get("content").getAsString());
            // getFirst gives null when no Authorization header was sent, and that null would
            // appear in the entry as the word null.
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + contents);
            // A 200 puts the answer at choices[0].message.content; any other status puts it at
            // error.message. These are the two shapes AiClient.reply reads.
            String body = new Gson().toJson(status == 200
                    ? Map.of("choices", List.of(Map.of("message", Map.of("content", answer))))
                    : Map.of("error", Map.of("message", answer)));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length given is the UTF-8 byte count, which differs from the string length once
            // an answer holds non-ASCII text.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
        return "http://127.0.0.1:" + fake.getAddress().getPort();
    }

    /**
     * Builds the JSON by concatenation without escaping, so no value may contain a quote or a
     * backslash.
     */
    private static String settings(String provider, String model, String baseUrl, String apiKey) {
        return "{\"provider\": \"" + provider + "\", \"model\": \"" + model + "\", \"baseUrl\": \"" + baseUrl
                + "\", \"apiKey\": \"" + apiKey + "\"}";
    }

    @Test
    void helpShowsTheFirstSettingsProblemOrTheProviderAndModel() throws Exception {
        assertEquals(List.of("[AI] 使い方", "  /ai <質問>   AIに質問する", "  /ai settings   AIとAPIキーを設定する",
                        "  ※ OpenAI のAPIキーが未設定です。 /ai settings から設定できます。"),
                new Game(dir.resolve("new")).type("/ai"));

        // With the ollama preset, the empty model still displays as llama3.2, and the fourth help
        // line names the provider and model instead of a problem.
        Game.config(dir.resolve("set"), "ign-ai.json", settings("ollama", "", "", ""));
        assertEquals("  現在: Ollama (ローカル) / llama3.2", new Game(dir.resolve("set")).type("/ai").get(3));
    }

    @Test
    void asksTheConfiguredServiceWithTheEarlierExchanges() throws Exception {
        // The expectations below rely on this server echoing the question and counting the earlier
        // messages it received.
        HttpServer chat = ChatService.start(0, "llama3.2", null);
        try {
            Game.config(dir, "ign-ai.json", settings("ollama", "llama3.2",
                    "http://127.0.0.1:" + chat.getAddress().getPort() + "/v1", ""));
            Game game = new Game(dir);
            // The command's own tick prints only the waiting line; the answer comes later, so
            // await is needed.
            assertEquals(List.of("[AI] llama3.2 に問い合わせ中..."), game.type("/ai hello there"));
            assertEquals(List.of("[AI] llama3.2", "  You said: hello there", "  (0 earlier messages came with it)"),
                    game.await("earlier"));
            game.type("/ai and again");
            // The second question carries the first question and its answer, which makes 2 earlier
            // messages.
            assertEquals("  (2 earlier messages came with it)", game.await("earlier").get(2));
        } finally {
            chat.stop(0);
        }
    }

    @Test
    void wrapsLongLinesAndCutsAt40Lines() throws Exception {
        Game.config(dir, "ign-ai.json", settings("custom", "m", startFake(), "k"));
        Game game = new Game(dir);
        // Both lines are 250 characters long. The first breaks at its space after 150 characters.
        // The second, whose only space comes 50 characters in, is cut hard at 200 characters,
        // leaving 50 d's on the next line.
        StringBuilder text = new StringBuilder("a".repeat(150) + " " + "b".repeat(99) + "\n"
                + "c".repeat(50) + " " + "d".repeat(199) + "\n\n");
        // The answer becomes 4 wrapped lines, a blank line and then x1 to x40: 45 lines, of which
        // only 40 are shown. So x35 is the last one, at index 40, and the omission note follows.
        for (int i = 1; i <= 40; i++) text.append("x").append(i).append("\n");
        answer = text.toString();
        game.type("/ai long");
        List<String> lines = game.await("省略");
        assertEquals(List.of("[AI] m", "  " + "a".repeat(150), "  " + "b".repeat(99),
                "  " + "c".repeat(50) + " " + "d".repeat(149), "  " + "d".repeat(50), "  ", "  x1"), lines.subList(0, 7));
        assertEquals(List.of("  x35", "  ...（長いため省略しました）"), lines.subList(40, 42));

        // Trailing empty lines are dropped, while the blank line inside the long answer above was
        // kept as a bare indent.
        answer = "ok\n\n\n";
        game.type("/ai short");
        assertEquals(List.of("[AI] m", "  ok"), game.await("ok"));
    }

    @Test
    void keepsTheLastFourExchangesAndLeavesFailuresOut() throws Exception {
        // A base ending in /v1/ checks that the slash is not doubled in the request path.
        Game.config(dir, "ign-ai.json", settings("custom", "m", startFake() + "/v1/", "k1"));
        Game game = new Game(dir);
        // Five exchanges overfill the history, so the sixth question must carry only q2 to q5 with
        // their answers.
        for (int i = 1; i <= 5; i++) {
            game.type("/ai q" + i);
            game.await("  r");
        }
        // A failure is shown with the service's error message and, judging by the request checked
        // below, is never added to the history.
        status = 500;
        answer = "boom";
        game.type("/ai fails");
        assertEquals(List.of("ERROR [AI] 失敗: HTTP 500: boom"), game.await("失敗"));
        status = 200;
        answer = "r";
        game.type("/ai q6");
        game.await("  r");
        // Index 6 is the seventh request: five successes, the failure, then q6. It holds the last
        // four exchanges plus q6, with neither q1 nor "fails" among them.
        assertEquals("/v1/chat/completions Bearer k1 [q2, r, q3, r, q4, r, q5, r, q6]", requests.get(6));

        // With the server stopped the connection fails. Only the prefix is checked, since the rest
        // comes from the exception's message.
        fake.stop(0);
        game.type("/ai unreachable");
        assertTrue(game.await("失敗").get(0).startsWith("ERROR [AI] 失敗: "));
    }

    @Test
    void refusesAnEmptyQuestionAndIncompleteSettingsWithoutAsking() throws Exception {
        Game.config(dir.resolve("set"), "ign-ai.json", settings("custom", "m", startFake(), "k"));
        // Two spaces after /ai leave a blank question, which is refused on the spot.
        assertEquals(List.of("ERROR [AI] 質問を入力してください: /ai <質問>"), new Game(dir.resolve("set")).type("/ai  "));

        // The custom provider with an empty base URL is reported as unset instead of being sent.
        Game.config(dir.resolve("unset"), "ign-ai.json", settings("custom", "m", "", "k"));
        assertEquals(List.of("ERROR [AI] ベースURLが未設定です。 /ai settings で設定してください。"),
                new Game(dir.resolve("unset")).type("/ai hi"));
        // The fake never saw a request from either refusal.
        assertEquals(List.of(), requests);
    }
}
