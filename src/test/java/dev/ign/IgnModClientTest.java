/*
 * Checks the mod's client side through Game. The entrypoint must register both /ign and /ai, and
 * joining must record the tab list into config/ign-names.json. A periodic scan of the tab list
 * announces renames. Renames are simulated by rewriting players.txt between ticks. The tick counts
 * used pin down when the scan runs, that it waits while field_1724 is null, and that at most eight
 * renames are announced at once.
 */
package dev.ign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IgnModClientTest {

    private static final String A = "00000000-0000-4000-8000-00000000000a";
    private static final String B = "00000000-0000-4000-8000-00000000000b";

    @TempDir
    Path dir;

    @Test
    void modLoadsFromItsEntrypointWithBothCommands() throws Exception {
        Game game = new Game(dir);
        assertEquals(List.of("[IGN] \u307e\u3060\u8ab0\u3082\u8a18\u9332\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002\u30b5\u30fc\u30d0\u30fc\u306b\u5165\u308b\u3068\u81ea\u52d5\u3067\u8a18\u9332\u3055\u308c\u307e\u3059\u3002"),
                game.type("/ign list"));
        assertEquals("[AI] 使い方", game.type("/ai").get(0));
    }

    @Test
    void joinRecordsTheTabListAndTheScanAnnouncesARenameOnce() throws Exception {
        Game game = new Game(dir, A + " Alice", B + " Bob");
        // The join alone writes the file, with first and last seen times under each id and name.
        JsonObject names = JsonParser.parseString(Files.readString(game.config("ign-names.json"))).getAsJsonObject();
        assertTrue(names.getAsJsonObject(A).getAsJsonObject("Alice").has("first"));
        assertTrue(names.getAsJsonObject(B).getAsJsonObject("Bob").has("last"));

        Files.write(game.players, List.of(A + " Alicia", B + " Bob"));
        // 199 ticks are just short of an announcement. The next 401 ticks print the rename exactly
        // once, although the tab list keeps showing Alicia throughout.
        game.tick(199);
        assertEquals(List.of(), game.lines());
        game.tick(401);
        assertEquals(List.of("[IGN] Alice \u2192 Alicia \u306b\u6539\u540d"), game.lines());
    }

    @Test
    void renamesWaitForAPlayerAndAtMostEightQueue() throws Exception {
        List<String> before = new ArrayList<>();
        List<String> after = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            before.add(new UUID(1, i) + " Old" + i);
            after.add(new UUID(1, i) + " New" + i);
        }
        Game game = new Game(dir, before.toArray(String[]::new));
        // With field_1724 null for 300 ticks, nothing is announced. After it is restored, the very
        // next tick prints the pending renames, 8 of the 10.
        class_746 player = game.client.field_1724;
        game.client.field_1724 = null;
        Files.write(game.players, after);
        game.tick(300);
        assertEquals(List.of(), game.lines());

        game.client.field_1724 = player;
        game.tick(1);
        assertEquals(8, game.lines().size());
    }

    @Test
    void theLatestNameSeenAgainIsNoRenameButSwitchingBackIs() throws Exception {
        long hourAgo = System.currentTimeMillis() - 3_600_000;
        // Alpha was last seen 5 seconds before Beta was first seen, an hour ago, so Beta is the
        // latest recorded name.
        Game.config(dir, "ign-names.json", "{\"" + A + "\": {"
                + "\"Alpha\": {\"first\": " + (hourAgo - 9000) + ", \"last\": " + (hourAgo - 5000) + "},"
                + "\"Beta\": {\"first\": " + hourAgo + ", \"last\": " + hourAgo + "}}}");
        Game game = new Game(dir, A + " Beta");
        // Rejoining under the latest name prints nothing, even over 201 ticks, one more than the
        // 200 that reveal a rename below.
        game.tick(201);
        assertEquals(List.of(), game.lines());

        Files.write(game.players, List.of(A + " Alpha"));
        game.tick(200);
        // Going back to an older recorded name counts as a rename from the latest one.
        assertEquals(List.of("[IGN] Beta \u2192 Alpha \u306b\u6539\u540d"), game.lines());
    }
}
