/*
 * Exercises /ign lookups against two local ProfileService servers, started once for the class and
 * reached through the ign.mojangApi and ign.playerDbApi system properties. Each test gets a fresh
 * game directory, so recorded names come only from the players given to Game or from a prewritten
 * ign-names.json. The checks cover the result header, the history lines, the order in which the
 * sources are asked, and the newest-first /ign list capped at 50.
 */
package dev.ign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.ProfileService;

class IgnCommandTest {

    private static final String NOTCH = "1f0b6c2a-4d3e-4a5b-8c7d-9e0f1a2b3c4d";
    private static final String STEVE = "3b2d8e4c-6f5a-4c7d-8e9f-1a2b3c4d5e6f";
    /**
     * Both is known to both services under different ids, and Broken's Mojang id is not a UUID.
     * The id shown in a result therefore tells which service answered.
     */
    private static final String MOJANG_BOTH = "5d4fa06e-8b7c-4e9f-a0b1-3c4d5e6f7081";
    private static final String DB_BOTH = "6e5ab17f-9c8d-4fa0-b1c2-4d5e6f708192";
    private static final String DB_BROKEN = "7f6bc280-ad9e-40b1-82d3-5e6f708192a3";
    private static final String DINNERBONE = "4c3e9f5d-7a6b-4d8e-9fa0-2b3c4d5e6f70";
    private static final String FOO_BAR = "8a7cd391-beaf-41c2-93e4-6f708192a3b4";
    /**
     * Expected after the one-entry history in the first test. It is absent in the second test,
     * whose history has two entries.
     */
    private static final String HINT = "  \u203b \u5c65\u6b74\u306f\u3053\u306eMOD\u304c\u8a18\u9332\u3057\u305f\u3082\u306e\u3067\u3059\u3002\u540d\u524d\u3092\u5909\u3048\u305f\u30d7\u30ec\u30a4\u30e4\u30fc\u304c\u30b5\u30fc\u30d0\u30fc\u306b\u3044\u308b\u3068\u81ea\u52d5\u3067\u5897\u3048\u307e\u3059\u3002";

    private static HttpServer mojang;
    private static HttpServer playerDb;

    @TempDir
    Path dir;

    @BeforeAll
    static void startServices(@TempDir Path accounts) throws Exception {
        // Each line is "uuid name", and a name may contain a space, as Foo Bar does. Port 0 picks
        // free ports.
        mojang = ProfileService.start(0, Files.write(accounts.resolve("mojang.txt"), List.of(
                NOTCH + " Notch", STEVE + " Steve", MOJANG_BOTH + " Both", "not-a-uuid Broken", FOO_BAR + " Foo Bar")));
        playerDb = ProfileService.start(0, Files.write(accounts.resolve("playerdb.txt"), List.of(
                DINNERBONE + " Dinnerbone", DB_BOTH + " Both", DB_BROKEN + " Broken")));
        // Set before any test builds a Game, so every lookup goes to these local servers.
        System.setProperty("ign.mojangApi", "http://127.0.0.1:" + mojang.getAddress().getPort());
        System.setProperty("ign.playerDbApi", "http://127.0.0.1:" + playerDb.getAddress().getPort());
    }

    @AfterAll
    static void stopServices() {
        mojang.stop(0);
        playerDb.stop(0);
    }

    @Test
    void lookupShowsTheCurrentNameUuidAndHistory() throws Exception {
        Game game = new Game(dir);
        // The command's tick prints only the searching line; the result arrives from another
        // thread.
        assertEquals(List.of("[IGN] notch \u306e\u540d\u524d\u5c65\u6b74\u3092\u691c\u7d22\u4e2d..."), game.type("/ign notch"));
        List<String> lines = game.await(NOTCH);
        assertEquals("[IGN] Notch  (" + NOTCH + ")", lines.get(0));
        assertEquals("\u540d\u524d\u5c65\u6b74 1\u4ef6:", lines.get(1));
        // The last-seen time varies, so only the prefix is checked.
        assertTrue(lines.get(2).startsWith("  - Notch (\u73fe\u5728)  \u6700\u7d42\u78ba\u8a8d: "), lines.get(2));
        assertEquals(List.of(HINT), lines.subList(3, lines.size()));
    }

    @Test
    void bareIgnLooksUpTheSessionName() throws Exception {
        // The tab list pairs Steve's id with Steve_old, so the join records that name. The bare
        // /ign then looks up the session name Steve and shows both.
        Game game = new Game(dir, STEVE + " Steve_old");
        game.type("/ign");
        List<String> lines = game.await(STEVE);
        assertEquals("[IGN] Steve  (" + STEVE + ")", lines.get(0));
        assertEquals("\u540d\u524d\u5c65\u6b74 2\u4ef6:", lines.get(1));
        assertTrue(lines.get(2).startsWith("  - Steve (\u73fe\u5728)"), lines.get(2));
        assertTrue(lines.get(3).startsWith("  - Steve_old  "), lines.get(3));
        // Header, count and two names, with no trailing hint line.
        assertEquals(4, lines.size());
    }

    @Test
    void mojangAnswersFirstThenPlayerDbThenTheRecordedNames() throws Exception {
        // Ghost is known only from the tab list, so its result must come from the recorded names,
        // and its last line is a fixed note.
        String ghost = "9b8de4a2-cfb0-42d3-a4f5-708192a3b4c5";
        Game game = new Game(dir, ghost + " Ghost");
        // Both resolves to Mojang's id, so Mojang is asked before PlayerDB.
        game.type("/ign Both");
        game.await("[IGN] Both  (" + MOJANG_BOTH + ")");
        // Dinnerbone exists only in PlayerDB, which is therefore the fallback.
        game.type("/ign Dinnerbone");
        game.await("[IGN] Dinnerbone  (" + DINNERBONE + ")");
        // Mojang's id for Broken is malformed, so it is no match and PlayerDB's counts.
        game.type("/ign Broken");
        game.await("[IGN] Broken  (" + DB_BROKEN + ")");

        game.type("/ign Ghost");
        List<String> lines = game.await("[IGN] Ghost  (" + ghost + ")");
        assertEquals("  \u203b \u30aa\u30f3\u30e9\u30a4\u30f3\u3067\u898b\u3064\u304b\u3089\u306a\u304b\u3063\u305f\u305f\u3081\u3001\u3053\u306eMOD\u304c\u8a18\u9332\u3057\u305f\u5c65\u6b74\u304b\u3089\u8868\u793a\u3057\u3066\u3044\u307e\u3059\u3002",
                lines.get(lines.size() - 1));

        // A name found nowhere gives a single error line.
        game.type("/ign Nobody");
        assertEquals(List.of("ERROR [IGN] Nobody \u306f\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002"), game.await("Nobody"));

        // A name with a space cannot be typed, but goes into the URL path encoded.
        assertEquals(UUID.fromString(FOO_BAR), PlayerLookup.lookup("Foo Bar").get(10, TimeUnit.SECONDS).uuid());
    }

    @Test
    void listShowsRecordedPlayersNewestFirstAtMost50() throws Exception {
        StringBuilder json = new StringBuilder("{");
        // Player i was last seen at 1,700,000,000,000 + i*1000 ms, so P51 is the newest and P0 the
        // oldest. The ids differ only in their first eight digits, which is the part the list
        // shows.
        for (int i = 0; i < 52; i++) {
            long seen = 1_700_000_000_000L + i * 1000;
            json.append(i == 0 ? "" : ",").append(String.format("\"%08d-0000-4000-8000-000000000000\": {", i))
                    .append(i == 51 ? "\"Old51\": {\"first\": 1, \"last\": 1}, " : "")
                    .append("\"P").append(i).append("\": {\"first\": ").append(seen).append(", \"last\": ").append(seen).append("}}");
        }
        Game.config(dir, "ign-names.json", json.append("}").toString());
        List<String> lines = new Game(dir).type("/ign list");

        assertEquals("[IGN] \u8a18\u9332\u6e08\u307f\u30d7\u30ec\u30a4\u30e4\u30fc 52\u4eba", lines.get(0));
        assertEquals("  - P51 (00000051)  \u65e7\u540d: Old51", lines.get(1));
        assertEquals("  - P50 (00000050)", lines.get(2));
        assertEquals("  - P2 (00000002)", lines.get(50));
        assertEquals("  ...\u307b\u304b 2\u4eba\uff08config/ign-names.json \u306b\u5168\u4ef6\u3042\u308a\u307e\u3059\uff09", lines.get(51));
        assertEquals(53, lines.size());
    }
}
