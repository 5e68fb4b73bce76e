package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Minecraft's play network handler, joined to a stand-in server whose tab list is a
 * players file (one "UUID name" a line). The file is read on each call, so editing it is a rename.
 */
public class class_634 {
    private final Path players;

    public class_634(Path players) {
        this.players = players;
    }

    public Collection<class_640> method_2880() {
        List<class_640> list = new ArrayList<>();
        try {
            for (String line : players == null ? List.<String>of() : Files.readAllLines(players)) {
                String[] entry = line.trim().split("\\s+", 2);
                if (entry.length == 2 && !entry[0].startsWith("#")) {
                    list.add(new class_640(new GameProfile(UUID.fromString(entry[0]), entry[1])));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return list;
    }
}
