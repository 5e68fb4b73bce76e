package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.class_310;

/**
 * Stand-in for Minecraft's main: starts the console client, joins the stand-in server and runs
 * 20 ticks a second; each line typed goes to the client thread, and the end of input ends the game.
 * Options: --username NAME, --players FILE (the tab list), --gameDir DIR (default: here).
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        String username = "Player";
        Path players = null;
        Path gameDir = Path.of("");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--username" -> username = args[i + 1];
                case "--players" -> players = Path.of(args[i + 1]);
                case "--gameDir" -> gameDir = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        class_310 client = new class_310(username, gameDir, System.out::println);
        client.join(players);

        AtomicBoolean running = new AtomicBoolean(true);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String typed = line;
                    client.execute(() -> client.input(typed));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            client.execute(() -> running.set(false));
        }, "console");
        console.setDaemon(true);
        console.start();
        while (running.get()) {
            client.tick();
            Thread.sleep(50);
        }
        System.exit(0);
    }
}
