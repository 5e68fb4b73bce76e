/*
 * Runs a class_310 client in its own directory, collects every line it prints, and lets tests feed
 * it input and ticks. The constructor writes players.txt and joins with it; tests rewrite that
 * file later to change the tab list between ticks. type, await and lines share the read cursor, so
 * each returns only the lines printed since the previous call.
 */
package dev.ign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

/** The console client in its own game directory, joined as Steve to a stand-in server, driven by hand. */
final class Game {

    final Path players;
    final class_310 client;
    private final Path dir;
    private final List<String> printed = new ArrayList<>();
    private int read;

    /** Starts a game whose tab list holds the given "UUID name" lines. */
    Game(Path dir, String... players) throws Exception {
        this.dir = Files.createDirectories(dir);
        // Written before the client exists because the path is handed to join; with no players
        // given, the file is empty.
        this.players = Files.write(dir.resolve("players.txt"), List.of(players));
        client = new class_310("Steve", dir, printed::add);
        client.join(this.players);
    }

    /** Writes a file into the config directory of a game that has not started yet. */
    static void config(Path dir, String name, String text) throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("config")).resolve(name), text);
    }

    Path config(String name) {
        return dir.resolve("config").resolve(name);
    }

    /** Types a line, as the client does at the start of a tick, and returns what that tick printed. */
    List<String> type(String line) {
        // Queued with execute instead of called directly, so the input runs inside the tick like
        // real input.
        client.execute(() -> client.input(line));
        client.tick();
        return lines();
    }

    void tick(int count) {
        for (int i = 0; i < count; i++) client.tick();
    }

    /** Ticks until a line holding the text is printed (answers come from other threads); returns the new lines. */
    List<String> await(String text) throws InterruptedException {
        // Ten seconds of wall time are allowed; after that the assertion fails and shows
        // everything printed so far.
        long end = System.currentTimeMillis() + 10_000;
        // Only lines after read are searched, so a match already returned by an earlier call does
        // not end the wait.
        while (printed.subList(read, printed.size()).stream().noneMatch(line -> line.contains(text))) {
            assertTrue(System.currentTimeMillis() < end, "no line with " + text + " in " + printed);
            client.tick();
            // The 5 ms sleep keeps the loop from spinning while another thread prepares the
            // answer.
            Thread.sleep(5);
        }
        return lines();
    }

    /** The lines printed since the last look. */
    List<String> lines() {
        List<String> lines = new ArrayList<>(printed.subList(read, printed.size()));
        // Moving read to the end marks these lines as seen for every later type, await or lines
        // call.
        read = printed.size();
        return lines;
    }
}
