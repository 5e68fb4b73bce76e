/*
 * Registers the client-side /ai command tree and handles its three forms. Bare /ai prints usage
 * plus either the current provider and model or the configuration problem. /ai settings schedules
 * the settings screen. /ai <prompt> sends the trimmed question, with a snapshot of recent history,
 * to AiClient. The asynchronous result is handled on the client main thread: errors are reported,
 * the reply text is wrapped and printed, and the exchange is appended to the shared HISTORY list,
 * which is trimmed to the newest eight messages. notify lets other code, such as the settings
 * screen, post one line to chat.
 */
package dev.ign;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * /ai コマンドを提供する。
 *
 *  - 応答は {@code method_7353} ではなくコマンドのフィードバックとして出す。
 *  - 受付時にモデル名を 1 回だけ表示する。
 *  - 長文は折り返し、{@link #MAX_LINES} で切って載せる。
 */
public final class AiCommand {

    /** 直近の会話として AI に渡す最大メッセージ数（古いものから捨てる）。 */
    private static final int MAX_HISTORY_MESSAGES = 8;
    /** 1 行に収める最大文字数。これを超えると折り返す。 */
    private static final int MAX_LINE_CHARS = 200;
    /** 応答がこの行数を超えたら残りを捨て、末尾に省略の 1 行を付ける。 */
    private static final int MAX_LINES = 40;
    /** 直近の会話履歴。AI への文脈として同梱し、返答もここに積む。 */
    private static final List<AiClient.Message> HISTORY = new ArrayList<>();

    private AiCommand() {
    }

    /**
     * Call this once during client setup. The callback adds the literal ai node each time client
     * commands are registered. The greedy string argument takes the rest of the input line, so a
     * question may contain spaces.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> dispatcher.register(
                ClientCommandManager.literal("ai")
                        .executes(context -> help(context.getSource()))
                        .then(ClientCommandManager.literal("settings")
                                .executes(context -> openSettings()))
                        .then(ClientCommandManager.argument("prompt", StringArgumentType.greedyString())
                                .executes(context -> ask(context.getSource(),
                                        StringArgumentType.getString(context, "prompt"))))));
    }

    /** 設定画面を開く。閉じたら現在の画面に戻る。 */
    private static int openSettings() {
        class_310 client = class_310.method_1551();
        // Opened on the next tick: the chat screen closes itself once the command returns, and the
        // screen current then is the parent that closing the settings screen returns to.
        client.method_18858(() -> client.method_1507(new AiSettingsScreen(client.field_1755)));
        // Returns success at once; the screen itself appears only when the scheduled task runs.
        return 1;
    }

    /**
     * Always returns 1, even when the configuration is incomplete; the problem is shown as a
     * feedback line rather than an error.
     */
    private static int help(FabricClientCommandSource source) {
        source.sendFeedback(class_2561.method_43470("[AI] 使い方").method_27692(class_124.field_1065));
        source.sendFeedback(class_2561.method_43470("  /ai <質問>").method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470("   AIに質問する").method_27692(class_124.field_1080)));
        source.sendFeedback(class_2561.method_43470("  /ai settings").method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470("   AIとAPIキーを設定する").method_27692(class_124.field_1080)));

        // Settings are fetched on every call, so a save from the settings screen shows here
        // immediately.
        AiConfig.Settings settings = AiConfig.get();
        String problem = AiConfig.problem(settings);
        if (problem != null) {
            source.sendFeedback(class_2561.method_43470("  ※ " + problem + "。 /ai settings から設定できます。")
                    .method_27692(class_124.field_1061));
        } else {
            source.sendFeedback(class_2561.method_43470("  現在: " + AiConfig.provider(settings.provider).label()
                            + " / " + AiConfig.model(settings))
                    .method_27692(class_124.field_1075));
        }
        return 1;
    }

    private static int ask(FabricClientCommandSource source, String prompt) {
        // A null prompt is treated as empty, and a prompt of only spaces fails the same way with
        // result 0.
        String question = prompt == null ? "" : prompt.trim();
        if (question.isEmpty()) {
            source.sendError(class_2561.method_43470("[AI] 質問を入力してください: /ai <質問>")
                    .method_27692(class_124.field_1061));
            return 0;
        }

        // The configuration is checked before any request; problem returns only the first missing
        // item, so the user fixes one thing at a time.
        AiConfig.Settings settings = AiConfig.get();
        String problem = AiConfig.problem(settings);
        if (problem != null) {
            source.sendError(class_2561.method_43470("[AI] " + problem + "。 /ai settings で設定してください。")
                    .method_27692(class_124.field_1061));
            return 0;
        }

        // 受付を知らせ、問い合わせ先のモデル名を表示する。
        String model = AiConfig.model(settings);
        source.sendFeedback(class_2561.method_43470("[AI] ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(model).method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470(" に問い合わせ中...").method_27692(class_124.field_1080)));

        // 結果の表示はクライアントのメインスレッドで行う。
        AiClient.ask(new ArrayList<>(HISTORY), question).whenComplete((reply, error) ->
                class_310.method_1551().execute(() -> {
                    // HISTORY was handed over as a copy made at send time, so requests already in
                    // flight keep the context they started with. Each successful completion then
                    // appends its own pair in arrival order.
                    try {
                        // error is the future's exceptional completion, while reply.error() is a
                        // failure carried inside a normal result. Both return before HISTORY is
                        // touched, so failed turns never become context.
                        if (error != null) {
                            source.sendError(class_2561.method_43470("[AI] 失敗: " + error.getMessage())
                                    .method_27692(class_124.field_1061));
                            return;
                        }
                        if (reply.error() != null) {
                            source.sendError(class_2561.method_43470("[AI] 失敗: " + reply.error())
                                    .method_27692(class_124.field_1061));
                            return;
                        }

                        // 見出し行の後に、本文をインデントして表示する。
                        source.sendFeedback(class_2561.method_43470("[AI] ").method_27692(class_124.field_1065)
                                .method_10852(class_2561.method_43470(model).method_27692(class_124.field_1075)));
                        // Each wrapped line is indented by two spaces under the heading line; an
                        // empty list from wrap prints only the heading.
                        for (String line : wrap(reply.text())) {
                            source.sendFeedback(class_2561.method_43470("  " + line)
                                    .method_27692(class_124.field_1068));
                        }

                        // 成功したやり取りだけ履歴に積む（失敗は AI に文脈として渡さない）。
                        HISTORY.add(new AiClient.Message("user", question));
                        HISTORY.add(new AiClient.Message("assistant", reply.text()));
                        // Pairs are appended, so the list reaches ten after the fifth success; the
                        // two oldest entries are then dropped, keeping the last four exchanges.
                        while (HISTORY.size() > MAX_HISTORY_MESSAGES) {
                            HISTORY.remove(0);
                        }
                    } catch (RuntimeException e) {
                        // Only display failures land here. The appends follow the printing, so an
                        // exception while wrapping or sending leaves HISTORY unchanged.
                        Ign.LOGGER.warn("Failed to print /ai result", e);
                        source.sendError(class_2561.method_43470("[AI] 結果の表示に失敗しました。")
                                .method_27692(class_124.field_1061));
                    }
                }));
        // The return value reports only that the request was accepted; the outcome arrives later
        // as feedback.
        return 1;
    }

    /** 長文をチャット可読性のために折り返し、{@link #MAX_LINES} で切って省略表示にする。 */
    private static List<String> wrap(String text) {
        List<String> lines = new ArrayList<>();
        // Carriage returns are stripped so CRLF replies split cleanly. The -1 limit keeps trailing
        // empty strings, so blank lines between paragraphs survive until the trim below.
        for (String raw : text.replace("\r", "").split("\n", -1)) {
            String line = raw.trim();
            while (line.length() > MAX_LINE_CHARS) {
                // For a 300-character line whose last space before index 200 sits at 150, breakAt
                // is 150 (not below 100), so two pieces of about 150 result. With no space (-1) or
                // a space at 40, the line is hard-cut at 200.
                int breakAt = line.lastIndexOf(' ', MAX_LINE_CHARS);
                if (breakAt < MAX_LINE_CHARS / 2) {
                    breakAt = MAX_LINE_CHARS;
                }
                lines.add(line.substring(0, breakAt).trim());
                line = line.substring(breakAt).trim();
            }
            lines.add(line);
        }
        // Trailing blank lines are removed; an all-blank reply ends up as an empty list.
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        // A 45-line reply keeps its first 40 lines plus one marker line, so 41 lines are printed.
        if (lines.size() > MAX_LINES) {
            lines = new ArrayList<>(lines.subList(0, MAX_LINES));
            lines.add("...（長いため省略しました）");
        }
        return lines;
    }

    /** プレイヤーがいればチャット欄にメッセージを 1 件表示する。 */
    public static void notify(class_2561 message) {
        class_310 client = class_310.method_1551();
        // When field_1724 is null the message is discarded without any error or log.
        if (client.field_1724 != null) {
            client.field_1724.method_7353(message, false);
        }
    }
}
