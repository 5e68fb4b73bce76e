/*
 * Registers a client-side "ign" command with three forms: no argument looks up the caller's own
 * name via selfName, the literal "list" prints every player held in NameStore, and one word starts
 * an asynchronous PlayerLookup. run checks the name, sends a progress line and returns at once.
 * The future's outcome is handed to class_310.method_1551().execute, and print renders it inside
 * that callback. list reads NameStore directly and finishes synchronously. Every message is built
 * by chaining class_2561 pieces, each piece with its own formatting.
 */
package dev.ign;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/** /ign コマンド: 名前 → UUID・現在名・改名履歴。 */
public final class IgnCommand {

    /**
     * Formats epoch milliseconds in the JVM's default zone, so the same stored timestamp prints as
     * different clock times on machines set to different zones.
     */
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm").withZone(ZoneId.systemDefault());

    // /ign list はチャット欄に出るので、行数を抑える
    private static final int MAX_LIST_LINES = 50;

    private IgnCommand() {}

    /**
     * The command tree is added when the callback event fires, not during this call. Brigadier
     * prefers a matching literal over an argument, so "/ign list" always lists and can never look
     * up a player named "list". StringArgumentType.word() stops at the first space.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(ClientCommandManager.literal("ign")
                // "/ign" だけで自分の名前
                .executes(ctx -> run(ctx.getSource(), selfName()))
                // "/ign list" → 記録済みプレイヤー一覧
                .then(ClientCommandManager.literal("list")
                    .executes(ctx -> list(ctx.getSource())))
                // "/ign <名前>"
                .then(ClientCommandManager.argument("name", StringArgumentType.word())
                    .executes(ctx -> run(ctx.getSource(), StringArgumentType.getString(ctx, "name"))))
            )
        );
    }

    /**
     * Returns an empty string when method_1548() is null, and run rejects that as blank. So the
     * bare "/ign" reports an error instead of sending a request.
     */
    private static String selfName() {
        class_310 client = class_310.method_1551();
        return client.method_1548() == null ? "" : client.method_1548().method_1676();
    }

    /**
     * The return value 1 only means the lookup was started. Not-found and network failures arrive
     * later as separate error messages, so callers cannot read the outcome from the result code.
     */
    private static int run(FabricClientCommandSource source, String name) {
        if (name == null || name.isBlank()) {
            source.sendError(class_2561.method_43470("[IGN] \u540d\u524d\u3092\u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044: /ign <\u540d\u524d>")
                    .method_27692(class_124.field_1061));
            return 0;
        }

        source.sendFeedback(class_2561.method_43470("[IGN] ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(name).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" \u306e\u540d\u524d\u5c65\u6b74\u3092\u691c\u7d22\u4e2d...").method_27692(class_124.field_1080)));

        // ネットワークは非同期。結果は必ずクライアントスレッドで表示する。
        PlayerLookup.lookup(name).whenComplete((result, error) ->
            class_310.method_1551().execute(() -> {
                // The try covers both branches, so an exception thrown while building the output
                // is logged and reported in chat instead of escaping the executor callback.
                try {
                    // Because the future comes from supplyAsync, a throwable raised inside resolve
                    // arrives wrapped in a CompletionException. Its message then starts with the
                    // wrapped exception's class name.
                    if (error != null) {
                        source.sendError(class_2561.method_43470("[IGN] \u691c\u7d22\u306b\u5931\u6557\u3057\u307e\u3057\u305f: " + error.getMessage())
                                .method_27692(class_124.field_1061));
                        return;
                    }
                    print(source, name, result);
                } catch (RuntimeException e) {
                    // 表示中の例外はログに出し、チャットにはエラーだけ出す
                    Ign.LOGGER.warn("Failed to print /ign result", e);
                    source.sendError(class_2561.method_43470("[IGN] \u7d50\u679c\u306e\u8868\u793a\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002")
                            .method_27692(class_124.field_1061));
                }
            }));
        return 1;
    }

    // -- /ign list -------------------------------------------------------

    private static int list(FabricClientCommandSource source) {
        // 過去に記録した全員を出す（退出済みの人も含む）。
        Map<UUID, Map<String, NameStore.Seen>> all = NameStore.all();

        // With nothing recorded, the method returns 0 and prints a hint instead of an empty
        // header.
        if (all.isEmpty()) {
            source.sendFeedback(class_2561.method_43470(
                    "[IGN] \u307e\u3060\u8ab0\u3082\u8a18\u9332\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002\u30b5\u30fc\u30d0\u30fc\u306b\u5165\u308b\u3068\u81ea\u52d5\u3067\u8a18\u9332\u3055\u308c\u307e\u3059\u3002")
                    .method_27692(class_124.field_1080));
            return 0;
        }

        // 最近まで名前があった順に並べる
        List<Map.Entry<UUID, Map<String, NameStore.Seen>>> sorted = new ArrayList<>(all.entrySet());
        // Compares b against a, so the sort is descending by each player's latest sighting. For
        // example, a player last seen at 2000 comes before one seen at 1000. The sort is stable,
        // so ties keep NameStore's insertion order.
        sorted.sort((a, b) -> Long.compare(NameStore.lastSeen(b.getValue()), NameStore.lastSeen(a.getValue())));

        // The header counts every stored player, including those cut off by MAX_LIST_LINES.
        source.sendFeedback(class_2561.method_43470("[IGN] \u8a18\u9332\u6e08\u307f\u30d7\u30ec\u30a4\u30e4\u30fc " + sorted.size() + "\u4eba")
                .method_27692(class_124.field_1065));

        int shown = 0;
        for (Map.Entry<UUID, Map<String, NameStore.Seen>> entry : sorted) {
            // The check runs at the top of an iteration, so exactly 50 players print with no
            // remainder line. With 73 players, 50 lines print, then one line gives 73 - 50 = 23 as
            // the remainder.
            if (shown >= MAX_LIST_LINES) {
                source.sendFeedback(class_2561.method_43470(
                        "  ...\u307b\u304b " + (sorted.size() - MAX_LIST_LINES) + "\u4eba\uff08config/ign-names.json \u306b\u5168\u4ef6\u3042\u308a\u307e\u3059\uff09")
                        .method_27692(class_124.field_1080));
                break;
            }
            shown++;

            // 名前は「最後に見た」が新しい順。先頭が今の名前、あとは前の名前。
            List<Map.Entry<String, NameStore.Seen>> names = NameStore.sortedByLast(entry.getValue());
            // After sortedByLast, index 0 is the name with the newest last time, and it is shown
            // as the current name.
            String current = names.get(0).getKey();

            // Only the first 8 characters of the UUID string are shown, which is its first
            // dash-separated group.
            class_5250 line = class_2561.method_43470("  - ").method_27692(class_124.field_1063)
                    .method_10852(class_2561.method_43470(current).method_27692(class_124.field_1060))
                    .method_10852(class_2561.method_43470(" (" + entry.getKey().toString().substring(0, 8) + ")")
                            .method_27692(class_124.field_1063));

            if (names.size() > 1) {
                StringBuilder old = new StringBuilder();
                // Starts at 1 to skip the current name. The older names are joined with ", " from
                // newest to oldest.
                for (int i = 1; i < names.size(); i++) {
                    if (old.length() > 0) old.append(", ");
                    old.append(names.get(i).getKey());
                }
                line.method_10852(class_2561.method_43470("  \u65e7\u540d: " + old).method_27692(class_124.field_1080));
            }
            source.sendFeedback(line);
        }

        source.sendFeedback(class_2561.method_43470(
                "  \u203b \u65b0\u3057\u3044\u9806\u3002\u7dd1\u304c\u73fe\u5728\u306e\u540d\u524d\u3067\u3059\u3002").method_27692(class_124.field_1063));
        // The command result is the total player count, not the number of lines shown.
        return sorted.size();
    }

    // -- /ign <名前> -----------------------------------------------------

    private static void print(FabricClientCommandSource source, String query, PlayerLookup.Result result) {
        // A not_found Result also has a null uuid, so it is tested first to get a message naming
        // the query. Other null-uuid results, such as the "empty" error, fall through to the
        // generic message below.
        if (result != null && "not_found".equals(result.error())) {
            source.sendError(class_2561.method_43470("[IGN] " + query + " \u306f\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002")
                    .method_27692(class_124.field_1061));
            return;
        }
        if (result == null || result.uuid() == null) {
            source.sendError(class_2561.method_43470("[IGN] \u540d\u524d\u3092\u89e3\u6c7a\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002")
                    .method_27692(class_124.field_1061));
            return;
        }

        // Uses the typed query when the current name is missing. The NameStore fallback in
        // PlayerLookup can produce a null current name.
        String current = result.currentName() == null || result.currentName().isBlank()
                ? query : result.currentName();

        // ヘッダー：名前（強調） + UUID
        source.sendFeedback(class_2561.method_43470("[IGN] ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(current).method_27695(class_124.field_1075, class_124.field_1067))
                .method_10852(class_2561.method_43470("  (" + result.uuid() + ")").method_27692(class_124.field_1063)));

        // resolve has already ordered this list with the current name first, so it is printed in
        // the order given.
        List<PlayerLookup.NameEntry> names = result.names();
        source.sendFeedback(class_2561.method_43470("\u540d\u524d\u5c65\u6b74 " + names.size() + "\u4ef6:").method_27692(class_124.field_1054));

        for (PlayerLookup.NameEntry e : names) {
            // Compared case-insensitively because NameStore keeps the first spelling it saw. A
            // stored "steve" is still marked current when current is "Steve".
            boolean isCurrent = e.name().equalsIgnoreCase(current);
            class_5250 line = class_2561.method_43470("  - ").method_27692(class_124.field_1063)
                    .method_10852(class_2561.method_43470(e.name()).method_27692(isCurrent ? class_124.field_1060 : class_124.field_1068));
            if (isCurrent) {
                line.method_10852(class_2561.method_43470(" (\u73fe\u5728)").method_27692(class_124.field_1060));
            }
            // Entries whose lastSeen is not positive get no timestamp suffix.
            if (e.lastSeen() > 0) {
                line.method_10852(class_2561.method_43470("  \u6700\u7d42\u78ba\u8a8d: " + DATE.format(Instant.ofEpochMilli(e.lastSeen())))
                        .method_27692(class_124.field_1063));
            }
            source.sendFeedback(line);
        }

        // With zero or one entry there is no rename history yet, so an explanatory note is added.
        if (names.size() <= 1) {
            source.sendFeedback(class_2561.method_43470(
                    "  \u203b \u5c65\u6b74\u306f\u3053\u306eMOD\u304c\u8a18\u9332\u3057\u305f\u3082\u306e\u3067\u3059\u3002\u540d\u524d\u3092\u5909\u3048\u305f\u30d7\u30ec\u30a4\u30e4\u30fc\u304c\u30b5\u30fc\u30d0\u30fc\u306b\u3044\u308b\u3068\u81ea\u52d5\u3067\u5897\u3048\u307e\u3059\u3002")
                    .method_27692(class_124.field_1080));
        }
        // Prints each note from resolve, such as the one added when the result came only from
        // local records.
        for (String note : result.notes()) {
            source.sendFeedback(class_2561.method_43470("  \u203b " + note).method_27692(class_124.field_1080));
        }
    }
}
