/*
 * Client entry point that registers IgnCommand and AiCommand, then feeds NameStore from the player
 * list handler.method_2880(), both on each join and every SCAN_INTERVAL_TICKS client ticks. When
 * NameStore.record reports a rename, a chat message is built and queued in PENDING. flushChat
 * delivers the queue at the end of a later tick, once field_1724 is non-null, so renames seen
 * before that point wait in the queue.
 */
package dev.ign;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

public class IgnModClient implements ClientModInitializer {

    private static final int SCAN_INTERVAL_TICKS = 200; // 約10秒ごとにタブリストを再スキャン
    /**
     * Caps the queue. Renames detected while it is full are dropped, not delayed.
     */
    private static final int MAX_PENDING_MESSAGES = 8;
    private static final List<class_2561> PENDING = new ArrayList<>();

    private static int ticks;

    @Override
    public void onInitializeClient() {
        IgnCommand.register();
        AiCommand.register();

        // 参加のたびにリスト全員を記録
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                recordVisiblePlayers(handler));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            flushChat(client);
            // flushChat runs every tick before the interval check, so queued messages never wait
            // for a scan. ticks keeps counting while disconnected, so the first periodic scan
            // after a join can come anywhere within the interval.
            if (++ticks % SCAN_INTERVAL_TICKS != 0) return;
            class_634 handler = client.method_1562();
            if (handler != null) recordVisiblePlayers(handler);
        });
    }

    /** タブリストに見えているプレイヤー全員の名前を記録する。 */
    private static void recordVisiblePlayers(class_634 handler) {
        try {
            for (class_640 info : handler.method_2880()) {
                // Entries without a profile or id are skipped, because NameStore keys everything
                // by UUID.
                if (info == null || info.method_2966() == null || info.method_2966().id() == null) continue;
                NameStore.Rename rename = NameStore.record(info.method_2966().id(), info.method_2966().name());
                if (rename != null) queueRename(rename);
            }
        } catch (Exception e) {
            // 例外はログに出すだけにする
            Ign.LOGGER.warn("Failed to record player names", e);
        }
    }

    private static void queueRename(NameStore.Rename rename) {
        if (PENDING.size() >= MAX_PENDING_MESSAGES) return;

        PENDING.add(class_2561.method_43470("[IGN] ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(rename.from()).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" \u2192 ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(rename.to()).method_27695(class_124.field_1075, class_124.field_1067))
                .method_10852(class_2561.method_43470(" \u306b\u6539\u540d").method_27692(class_124.field_1080)));
    }

    private static void flushChat(class_310 client) {
        // If field_1724 is null, the messages stay queued and are retried on the next tick.
        if (PENDING.isEmpty() || client.field_1724 == null) return;
        for (class_2561 message : PENDING) {
            client.field_1724.method_7353(message, false);
        }
        PENDING.clear();
    }
}
