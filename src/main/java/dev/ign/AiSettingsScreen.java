/*
 * Presents a settings form over a private draft: a button that cycles provider presets, text
 * fields for model, base URL and key, and save and cancel buttons. Text-field values reach the
 * draft only in save, which trims them, persists through AiConfig.save, posts a confirmation
 * through AiCommand.notify and returns to the parent screen. Cancel and method_25419 return to the
 * parent without saving. Layout positions computed in method_25426 are kept in fields and reused
 * by method_25394 when drawing labels and the hint.
 */
package dev.ign;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * AIの設定専用の画面。チャットバーを使わず、テキスト欄を直接クリックして編集する。
 *
 * 操作:
 *  - プロバイダー行クリックでプリセットを循環（切替時にURL/モデルの既定値を差し替え）
 *  - モデル / ベースURL / APIキー は各テキスト欄
 *  - APIキーは入力中もマスク表示（*）。値は config/ign-ai.json に平文保存
 *  - 「保存して閉じる」で永続化、「キャンセル」で破棄
 */
public class AiSettingsScreen extends class_437 {

    private static final int PANEL_WIDTH = 340;
    private static final int CONTENT_WIDTH = 300;
    private static final int ROW_HEIGHT = 20;
    private static final int LABEL_SPACE = 14;
    /**
     * The fixed panel height is used both to centre the panel in method_25426 and to draw its
     * background and border.
     */
    private static final int PANEL_HEIGHT = 216;

    private static final int COLOR_PANEL = 0xE6101010;
    private static final int COLOR_BORDER = 0xFF4A4A4A;
    private static final int COLOR_TITLE = 0xFFFFD54F;
    private static final int COLOR_LABEL = 0xFFB0B0B0;
    private static final int COLOR_HINT = 0xFF8A8A8A;

    private final class_437 parent;
    /**
     * Owned by this screen alone; AiConfig.get already returns a copy, so nothing reaches the
     * cache before save.
     */
    private final AiConfig.Settings draft;

    private class_4185 providerButton;
    private class_342 modelField;
    private class_342 baseField;
    private class_342 keyField;

    /**
     * Recomputed on every method_25426 call, which also recreates the widgets, so these stay
     * consistent with the current screen size.
     */
    private int panelX;
    private int panelY;
    private int contentX;
    private int hintY;

    public AiSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("AI 設定"));
        this.parent = parent;
        this.draft = AiConfig.get().copy();
    }

    @Override
    protected void method_25426() {
        // With a width of 640, panelX is 150. With a height of 200, (200 - 216) / 2 is -8, which
        // is clamped to 8 so the top stays visible.
        panelX = (this.field_22789 - PANEL_WIDTH) / 2;
        panelY = Math.max(8, (this.field_22790 - PANEL_HEIGHT) / 2);
        contentX = panelX + 20;

        // The first row starts 34 pixels below the panel top, leaving room for the title.
        int y = panelY + 20 + LABEL_SPACE;

        // プロバイダー循環ボタン
        providerButton = class_4185.method_46430(providerLabel(), button -> cycleProvider())
                .method_46434(contentX, y, CONTENT_WIDTH, ROW_HEIGHT)
                .method_46431();
        method_37063(providerButton);
        y += ROW_HEIGHT + 10;

        modelField = method_37063(new class_342(this.field_22793, contentX, y, CONTENT_WIDTH, ROW_HEIGHT,
                class_2561.method_43470("モデル")));
        // Input is capped at 128 characters here, 256 for the URL and 512 for the key.
        modelField.method_1880(128);
        modelField.method_1852(draft.model);
        modelField.method_47404(class_2561.method_43470("例: gpt-4o-mini").method_27692(class_124.field_1063));
        y += ROW_HEIGHT + LABEL_SPACE;

        baseField = method_37063(new class_342(this.field_22793, contentX, y, CONTENT_WIDTH, ROW_HEIGHT,
                class_2561.method_43470("ベースURL")));
        baseField.method_1880(256);
        baseField.method_1852(draft.baseUrl);
        baseField.method_47404(class_2561.method_43470("https://.../v1").method_27692(class_124.field_1063));
        y += ROW_HEIGHT + LABEL_SPACE;

        keyField = method_37063(new class_342(this.field_22793, contentX, y, CONTENT_WIDTH, ROW_HEIGHT,
                class_2561.method_43470("APIキー")));
        keyField.method_1880(512);
        // The mask draws one asterisk per character, so the displayed length still matches the
        // real key length.
        keyField.method_1852(draft.apiKey);
        keyField.method_47404(class_2561.method_43470("APIキーを貼り付け").method_27692(class_124.field_1063));
        // APIキーは入力中もマスク表示（*）。テキスト欄を直接クリックして編集する。
        keyField.method_73210((text, cursor) ->
                class_5481.method_30747("*".repeat(text.length()), class_2583.field_24360));
        y += ROW_HEIGHT + LABEL_SPACE;

        // 保存 / キャンセル
        int half = (CONTENT_WIDTH - 8) / 2;
        // half is (300 - 8) / 2 = 146, so both buttons are 146 wide with an 8-pixel gap filling
        // the 300-pixel row.
        method_37063(class_4185.method_46430(class_2561.method_43470("保存して閉じる"), button -> save())
                .method_46434(contentX, y, half, ROW_HEIGHT)
                .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("キャンセル"), button -> method_25419())
                .method_46434(contentX + half + 8, y, CONTENT_WIDTH - half - 8, ROW_HEIGHT)
                .method_46431());

        // The hint line sits 10 pixels below the button row.
        hintY = y + ROW_HEIGHT + 10;
    }

    private class_2561 providerLabel() {
        AiConfig.Provider p = AiConfig.provider(draft.provider);
        return class_2561.method_43470("プロバイダー: " + p.label() + "  （クリックで切替）");
    }

    private void cycleProvider() {
        // indexOf finds the entry because provider returns the very record stored in PROVIDERS. An
        // unknown id maps to index 0 and advances to the second preset, and index 5 wraps to (5 +
        // 1) % 6 = 0.
        int index = AiConfig.PROVIDERS.indexOf(AiConfig.provider(draft.provider));
        AiConfig.Provider next = AiConfig.PROVIDERS.get((index + 1) % AiConfig.PROVIDERS.size());
        draft.provider = next.id();
        // 切替時はそのプリセットの既定値を差し替える（カスタムは手入力のまま）。
        if (!next.baseUrl().isBlank()) {
            // Only the visible fields and the draft change; any unsaved text typed in those fields
            // is replaced, and the key field is left alone.
            draft.baseUrl = next.baseUrl();
            baseField.method_1852(draft.baseUrl);
        }
        if (!next.model().isBlank()) {
            draft.model = next.model();
            modelField.method_1852(draft.model);
        }
        providerButton.method_25355(providerLabel());
    }

    private void save() {
        // The fields are authoritative at save time, so they overwrite whatever cycling wrote into
        // the draft.
        draft.model = modelField.method_1882().trim();
        draft.baseUrl = baseField.method_1882().trim();
        draft.apiKey = keyField.method_1882().trim();
        AiConfig.save(draft);

        AiConfig.Provider p = AiConfig.provider(draft.provider);
        // The effective model is empty only when both the typed value and the preset default are
        // blank.
        String model = AiConfig.model(draft);
        AiCommand.notify(class_2561.method_43470("[AI] ").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470("設定を保存しました: ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(p.label() + " / " + (model.isEmpty() ? "(モデル未設定)" : model))
                        .method_27692(class_124.field_1075))
                .method_10852(class_2561.method_43470("  ※ /ai <質問>").method_27692(class_124.field_1063)));
        this.field_22787.method_1507(parent);
    }

    @Override
    public void method_25419() {
        // Closing discards the draft; the stored configuration is unchanged.
        this.field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        // Drawing order: background, panel fill and border, title and field labels, then super
        // draws the widgets, and the hint comes last.
        this.method_25420(graphics, mouseX, mouseY, partialTicks);
        graphics.method_25294(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, COLOR_PANEL);
        graphics.method_73198(panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, COLOR_BORDER);

        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, panelY + 12, COLOR_TITLE);
        // Each label sits 11 pixels above its field (14 minus 3), inside the gap that LABEL_SPACE
        // reserved during layout.
        graphics.method_25303(this.field_22793, "モデル", contentX, modelField.method_46427() - LABEL_SPACE + 3, COLOR_LABEL);
        graphics.method_25303(this.field_22793, "ベースURL", contentX, baseField.method_46427() - LABEL_SPACE + 3, COLOR_LABEL);
        graphics.method_25303(this.field_22793, "APIキー", contentX, keyField.method_46427() - LABEL_SPACE + 3, COLOR_LABEL);

        super.method_25394(graphics, mouseX, mouseY, partialTicks);

        graphics.method_25303(this.field_22793, "APIキーは config/ign-ai.json に保存（このPC内のみ）",
                contentX, hintY, COLOR_HINT);
    }
}
