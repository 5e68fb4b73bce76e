/*
 * Walks the /ai settings screen by typing option numbers, where a number followed by text fills
 * that field. Option 1 cycles the provider presets, 2 to 4 hold model, base URL and key, 5 saves
 * to config/ign-ai.json, and 6 or esc close without writing.
 */
package dev.ign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AiSettingsScreenTest {

    @TempDir
    Path dir;

    @Test
    void providerCyclesPresetsAndSaveWritesTheSettings() throws Exception {
        Game game = new Game(dir);
        assertTrue(game.type("/ai settings").contains("[1] プロバイダー: OpenAI  （クリックで切替）"));
        // Three presses here and one more below step from OpenAI to the Ollama preset, which fills
        // model and URL with its own values.
        for (int i = 0; i < 3; i++) game.type("1");
        assertTrue(game.type("1").containsAll(List.of("[1] プロバイダー: Ollama (ローカル)  （クリックで切替）",
                "[2] llama3.2", "[3] http://localhost:11434/v1", "[4] APIキーを貼り付け")));
        // The key is masked with one asterisk per character: sk-secret has nine.
        assertTrue(game.type("4 sk-secret").contains("[4] *********"));

        // Saving prints only this confirmation. The file keeps the preset URL and the pasted key
        // exactly as typed.
        assertEquals(List.of("[AI] 設定を保存しました: Ollama (ローカル) / llama3.2  ※ /ai <質問>"), game.type("5"));
        JsonObject saved = JsonParser.parseString(Files.readString(game.config("ign-ai.json"))).getAsJsonObject();
        assertEquals("ollama", saved.get("provider").getAsString());
        assertEquals("http://localhost:11434/v1", saved.get("baseUrl").getAsString());
        assertEquals("sk-secret", saved.get("apiKey").getAsString());
    }

    @Test
    void cancelAndEscSaveNothingAndCustomKeepsTheTypedFields() throws Exception {
        Game game = new Game(dir);
        game.type("/ai settings");
        game.type("1");
        // 6 closes the screen without printing anything.
        assertEquals(List.of(), game.type("6"));
        game.type("/ai settings");
        game.type("4 sk-secret");
        // Esc also prints nothing, and like 6 it writes no file even after a key was typed.
        assertEquals(List.of(), game.type("esc"));
        assertFalse(Files.exists(game.config("ign-ai.json")));

        game.type("/ai settings");
        // Four presses reach Ollama; a fifth press, after the fields are typed, reaches the custom
        // preset. That preset keeps the typed model and URL instead of replacing them.
        for (int i = 0; i < 4; i++) game.type("1");
        game.type("2 my-model");
        game.type("3 http://127.0.0.1:8080/v1");
        assertTrue(game.type("1").containsAll(List.of("[1] プロバイダー: カスタム  （クリックで切替）",
                "[2] my-model", "[3] http://127.0.0.1:8080/v1")));
        game.type("5");
        JsonObject saved = JsonParser.parseString(Files.readString(game.config("ign-ai.json"))).getAsJsonObject();
        assertEquals("custom", saved.get("provider").getAsString());
        assertEquals("my-model", saved.get("model").getAsString());
    }
}
