/*
 * Keeps, for each UUID string, an insertion-ordered map from every name seen to its first and last
 * sighting times, persisted as pretty-printed JSON in the config directory. Every method that
 * touches DATA is synchronized and calls load first, and load reads the file at most once per run.
 * record is the only writer and rewrites the whole file after each change. Names are matched
 * case-insensitively, keeping the spelling first recorded. currentName, sortedByLast and lastSeen
 * work only on maps the caller passes in.
 */
package dev.ign;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * プレイヤー名履歴の永続ストア。
 *
 * 構造: UUID → { 名前 → 最初に見た / 最後に見た 時刻 }
 *
 * config/ign-names.json に落ちるので再起動しても残る。
 */
public final class NameStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("ign-names.json");

    /** UUID文字列 → 名前 → Seen。 */
    private static final Map<String, LinkedHashMap<String, Seen>> DATA = new LinkedHashMap<>();
    /**
     * Set before reading, so a failed or partial read is never retried. UUIDs parsed before a
     * failure stay in DATA.
     */
    private static boolean loaded;

    private NameStore() {}

    /** 最初に見た時刻と最後に見た時刻（ミリ秒）。 */
    public record Seen(long first, long last) {}

    /** 検出した改名。`from` は UUID が最後に見えていた名前。 */
    public record Rename(UUID uuid, String from, String to) {}

    /**
     * @return 改名を検出したらその情報、なければ null。
     */
    public static synchronized Rename record(UUID uuid, String name) {
        // Invalid input returns null before loading or saving anything.
        if (uuid == null || name == null || name.isBlank()) return null;
        load();

        long now = System.currentTimeMillis();
        LinkedHashMap<String, Seen> names = DATA.computeIfAbsent(uuid.toString(), k -> new LinkedHashMap<>());

        // Case-insensitive lookup: recording "steve" when "Steve" is stored updates the "Steve"
        // entry and keeps that spelling.
        String existingKey = keyOf(names, name);
        Seen existing = existingKey == null ? null : names.get(existingKey);
        // Throttle: a name last seen 30 000 ms ago gives no update, no save and no rename. It
        // applies only to the name being recorded, so a different name always goes on.
        if (existing != null && now - existing.last() < 60_000) return null; // 1分以内に見た名前は更新しない

        // いちばん最近見た名前が、UUID が最後に持っていた名前。それが今の名前と同じなら改名ではない。
        String previousName = latest(names, null);

        // An existing entry keeps its first time and only moves last. A new name starts with first
        // equal to last, both set to now.
        names.put(existingKey == null ? name : existingKey, existing == null
                ? new Seen(now, now) : new Seen(existing.first(), now));
        // Saves every UUID on each accepted sighting, not just the one that changed.
        save();

        // A UUID's first sighting has no previous name, so no rename is reported. If the latest
        // name was "Alex" and "Steve" is recorded, the result is Rename(uuid, "Alex", "Steve").
        // Switching back to an older name is also reported as a rename.
        if (previousName == null || previousName.equalsIgnoreCase(name)) return null;
        return new Rename(uuid, previousName, name);
    }

    /** UUID が持っていた名前一覧。記録順。 */
    public static synchronized Map<String, Seen> names(UUID uuid) {
        load();
        LinkedHashMap<String, Seen> mine = DATA.get(uuid.toString());
        // Returns a copy, so callers cannot change DATA. An unknown UUID gives an immutable empty
        // map.
        return mine == null ? Map.of() : new LinkedHashMap<>(mine);
    }

    /** 記録済み全プレイヤー（/ign list 用）。 */
    public static synchronized Map<UUID, Map<String, Seen>> all() {
        load();
        Map<UUID, Map<String, Seen>> result = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, Seen>> e : DATA.entrySet()) {
            try {
                // Keys from the JSON file may be any string; keys that do not parse as a UUID are
                // left out of the result.
                result.put(UUID.fromString(e.getKey()), new LinkedHashMap<>(e.getValue()));
            } catch (IllegalArgumentException ignored) {
                // キーがUUIDでないものは飛ばす
            }
        }
        return result;
    }

    /**
     * 記録された名前から UUID を逆引きする（Mojang が引けない誰か用のフォールバック）。
     * 大文字小文字は無視する。見つからなければ null。
     */
    public static synchronized UUID findByRecordedName(String name) {
        load();
        // Scans in insertion order, so if two UUIDs have used the same name, the first one stored
        // wins.
        for (Map.Entry<String, LinkedHashMap<String, Seen>> e : DATA.entrySet()) {
            for (String known : e.getValue().keySet()) {
                if (known.equalsIgnoreCase(name)) {
                    try {
                        return UUID.fromString(e.getKey());
                    } catch (IllegalArgumentException ignored) {
                        // 不正キーは飛ばす
                    }
                }
            }
        }
        return null;
    }

    /** 最後に見た時刻が新しいほど現在に近い。 */
    public static String currentName(Map<String, Seen> names) {
        List<Map.Entry<String, Seen>> sorted = sortedByLast(names);
        return sorted.isEmpty() ? null : sorted.get(0).getKey();
    }

    /** 最終確認が新しい順の名前一覧。 */
    public static List<Map.Entry<String, Seen>> sortedByLast(Map<String, Seen> names) {
        List<Map.Entry<String, Seen>> sorted = new ArrayList<>(names.entrySet());
        // Descending by last time. List.sort is stable, so equal times keep the map's order.
        sorted.sort((a, b) -> Long.compare(b.getValue().last(), a.getValue().last()));
        return sorted;
    }

    /** このプレイヤーが最後に目撃された時刻（0=未観測）。 */
    public static long lastSeen(Map<String, Seen> names) {
        // Starting from 0 means an empty map yields 0.
        long latest = 0;
        for (Seen seen : names.values()) latest = Math.max(latest, seen.last());
        return latest;
    }

    private static String keyOf(Map<String, Seen> names, String name) {
        for (String known : names.keySet()) {
            if (known.equalsIgnoreCase(name)) return known;
        }
        return null;
    }

    private static String latest(Map<String, Seen> names, String exclude) {
        String best = null;
        long bestSeen = Long.MIN_VALUE;
        for (Map.Entry<String, Seen> e : names.entrySet()) {
            if (e.getKey().equalsIgnoreCase(exclude)) continue;
            // The strict greater-than means the first of several equal timestamps wins.
            if (e.getValue().last() > bestSeen) {
                bestSeen = e.getValue().last();
                best = e.getKey();
            }
        }
        return best;
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        // A missing file leaves DATA empty, and the next save creates the file.
        if (!Files.isRegularFile(FILE)) return;
        try {
            String json = Files.readString(FILE, StandardCharsets.UTF_8);
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) return;
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                // Per-UUID values that are not objects are skipped entirely.
                if (!entry.getValue().isJsonObject()) continue;
                LinkedHashMap<String, Seen> names = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> n : entry.getValue().getAsJsonObject().entrySet()) {
                    try {
                        // A missing "first" or "last" field throws inside the try, so only that
                        // name is skipped.
                        JsonObject o = n.getValue().getAsJsonObject();
                        names.put(n.getKey(), new Seen(o.get("first").getAsLong(), o.get("last").getAsLong()));
                    } catch (RuntimeException bad) {
                        // 1件が壊れていても他の名前履歴は残す
                    }
                }
                // A UUID is stored even if all of its names were skipped, leaving an empty map.
                DATA.put(entry.getKey(), names);
            }
        } catch (IOException | RuntimeException e) {
            Ign.LOGGER.warn("Could not read {}", FILE, e);
        }
    }

    /**
     * Called only from record while its lock is held, so DATA does not change during
     * serialization.
     */
    private static void save() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, LinkedHashMap<String, Seen>> entry : DATA.entrySet()) {
            JsonObject names = new JsonObject();
            for (Map.Entry<String, Seen> n : entry.getValue().entrySet()) {
                JsonObject o = new JsonObject();
                o.addProperty("first", n.getValue().first());
                o.addProperty("last", n.getValue().last());
                names.add(n.getKey(), o);
            }
            root.add(entry.getKey(), names);
        }
        try {
            Files.createDirectories(FILE.getParent());
            // Overwrites the whole file on each call.
            Files.writeString(FILE, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            Ign.LOGGER.warn("Could not write {}", FILE, e);
        }
    }
}
