/*
 * Resolves a typed name to a UUID by asking the Mojang profile endpoint, then PlayerDB, and
 * finally NameStore's own records. The name history is then built only from what NameStore holds
 * for that UUID. lookup runs resolve through supplyAsync, so the blocking HTTP calls and
 * NameStore's file writes happen off the calling thread. A Result either carries an error of
 * "empty" or "not_found" with a null uuid, or carries a uuid, a current name, the sorted entries
 * and any notes. The system properties ign.mojangApi and ign.playerDbApi override the two base
 * URLs.
 */
package dev.ign;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Mojang の API（引けなければ PlayerDB）で 名前 → UUID を解決し、このMODが記録してきた
 * 改名履歴と合わせて名前履歴を作る。
 */
public final class PlayerLookup {

    /**
     * One shared client for all lookups. Its 8-second connect timeout is separate from the
     * 10-second per-request timeout set in getJson.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** 解決したUUIDと名前。 */
    public record Profile(UUID uuid, String name) {}

    /** 記録された名前と初回・最終確認時刻。 */
    public record NameEntry(String name, long firstSeen, long lastSeen) {}

    /** 名前1つの検索結果。 */
    public record Result(UUID uuid, String currentName, List<NameEntry> names, String error,
                         List<String> notes) {}

    private PlayerLookup() {}

    /** 非同期で名前を解決する。中でネットワーク越しなのでクライアントスレッドを止めない。 */
    public static CompletableFuture<Result> lookup(String input) {
        // Without an executor argument, supplyAsync runs on ForkJoinPool.commonPool().
        return CompletableFuture.supplyAsync(() -> resolve(input));
    }

    private static Result resolve(String input) {
        String q = input == null ? "" : input.trim();
        if (q.isEmpty()) {
            // "empty" is not "not_found", so IgnCommand.print shows its generic message for blank
            // input.
            return new Result(null, null, List.of(), "empty", List.of());
        }

        List<String> notes = new ArrayList<>();

        // 1) 名前 → UUID + 現在名
        Profile resolved = findProfile(q);
        if (resolved == null) {
            // オンラインで引けなくても、このMODが覚えている（= どこかのサーバーで見た）相手なら返す。
            // 現在名は記録の中で最後に見た名前。
            UUID local = NameStore.findByRecordedName(q);
            if (local != null) {
                // The current name may be null if the stored map for this UUID is empty.
                resolved = new Profile(local, NameStore.currentName(NameStore.names(local)));
                notes.add("\u30aa\u30f3\u30e9\u30a4\u30f3\u3067\u898b\u3064\u304b\u3089\u306a\u304b\u3063\u305f\u305f\u3081\u3001\u3053\u306eMOD\u304c\u8a18\u9332\u3057\u305f\u5c65\u6b74\u304b\u3089\u8868\u793a\u3057\u3066\u3044\u307e\u3059\u3002");
            } else {
                return new Result(null, null, List.of(), "not_found", notes);
            }
        }

        // 2) このMODが記録してきた改名履歴をそのまま名前履歴にする
        if (resolved.name() != null && !resolved.name().isBlank()) {
            // Records the resolved name as a sighting, subject to NameStore's one-minute throttle.
            // Any Rename it returns is discarded here, so lookups never queue a chat message.
            NameStore.record(resolved.uuid(), resolved.name());
        }
        String currentName = resolved.name();

        Map<String, NameStore.Seen> recorded = NameStore.names(resolved.uuid());
        Map<String, NameEntry> merged = new LinkedHashMap<>();
        for (Map.Entry<String, NameStore.Seen> entry : recorded.entrySet()) {
            merged.put(entry.getKey(), new NameEntry(entry.getKey(), entry.getValue().first(), entry.getValue().last()));
        }
        // Makes sure the current name appears even when the store holds no matching key, stamping
        // it with now for both times.
        if (currentName != null && !currentName.isBlank()
                && merged.keySet().stream().noneMatch(currentName::equalsIgnoreCase)) {
            long now = System.currentTimeMillis();
            merged.put(currentName, new NameEntry(currentName, now, now));
        }

        List<NameEntry> names = new ArrayList<>(merged.values());
        // The current name is sorted first, and the rest follow by lastSeen, newest first. For
        // example, current "B" seen at 100 and "A" seen at 200 sort as B, A.
        names.sort((a, b) -> {
            boolean ac = currentName != null && a.name().equalsIgnoreCase(currentName);
            boolean bc = currentName != null && b.name().equalsIgnoreCase(currentName);
            if (ac != bc) return ac ? -1 : 1; // 現在名を先頭に
            return Long.compare(b.lastSeen(), a.lastSeen()); // 残りは最終確認が新しい順
        });

        return new Result(resolved.uuid(), currentName, names, null, notes);
    }

    // -- API 呼び出し ----------------------------------------------------

    /** 名前 → 照合結果。 */
    private static Profile findProfile(String name) {
        // Mojang API
        JsonObject j = getJson(System.getProperty("ign.mojangApi", "https://api.mojang.com") + "/users/profiles/minecraft/" + encode(name));
        if (j != null && j.has("id")) {
            // The Mojang response gives the id as 32 characters without dashes, which fromUndashed
            // converts.
            UUID uuid = fromUndashed(j.get("id").getAsString());
            String current = j.has("name") ? j.get("name").getAsString() : name;
            if (uuid != null) return new Profile(uuid, current);
        }

        // Mojang で引けなければ PlayerDB
        JsonObject p = getJson(System.getProperty("ign.playerDbApi", "https://playerdb.co") + "/api/player/minecraft/" + encode(name));
        if (p != null) {
            try {
                // Expects data.player.raw_id and username. A missing field throws, is caught, and
                // makes this step return null, which leaves resolve to fall back to NameStore.
                JsonObject player = p.getAsJsonObject("data").getAsJsonObject("player");
                UUID uuid = fromUndashed(player.get("raw_id").getAsString());
                if (uuid == null) return null;
                return new Profile(uuid, player.get("username").getAsString());
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /** 取得できたJSONオブジェクト、200以外／空ボディ／通信エラーなら null。 */
    private static JsonObject getJson(String url) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("User-Agent", "ign-mod/1.0 (Minecraft Fabric 1.21.11)")
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> res = HTTP.send(req, HttpResponse.BodyHandlers.ofString());
            // Any non-200 status, an empty body or a network error all give null. Callers
            // therefore cannot tell "no such player" from an outage.
            if (res.statusCode() != 200 || res.body() == null || res.body().isEmpty()) return null;
            // A body that is not a JSON object throws here and is turned into null by the generic
            // catch.
            return JsonParser.parseString(res.body()).getAsJsonObject();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that send cleared when it threw.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // -- ユーティリティ ---------------------------------------------------

    private static String encode(String s) {
        // URLEncoder uses form encoding, which turns spaces into "+". Those are replaced for use
        // in a path, so "a b" becomes "a%20b".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static UUID fromUndashed(String id) {
        if (id == null || id.length() != 32) return null;
        try {
            // Splits the string 8-4-4-4-12, so "0123456789abcdef0123456789abcdef" becomes
            // "01234567-89ab-cdef-0123-456789abcdef". Non-hex characters pass the regex, but
            // UUID.fromString then throws, and the catch returns null.
            String dashed = id.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
            return UUID.fromString(dashed);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
