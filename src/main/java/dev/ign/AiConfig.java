/*
 * Keeps the /ai configuration as one cached Settings object, loaded lazily from ign-ai.json in the
 * loader's config directory and written back as a flat, pretty-printed JSON object. get and save
 * are synchronized and exchange copies, so no caller holds the cached instance. The effective base
 * URL and model fall back to the chosen preset when the stored value is blank, and problem reports
 * the first gap in the order URL, model, key. Unknown provider ids resolve to the first preset.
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
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * `/ai` の設定（プロバイダー / モデル / ベースURL / APIキー）を JSON で保持する。
 * 場所: {@code config/ign-ai.json}（Fabric の設定ディレクトリ）。
 *
 * 注意: APIキーは config ディレクトリに平文で保存される（GUIの入力欄は表示だけ伏せる）。
 */
public final class AiConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("ign-ai.json");

    /** プロバイダープリセット。 */
    public record Provider(String id, String label, String baseUrl, String model, boolean needsKey) {
    }

    /**
     * Order matters: index 0 is both the default and the fallback for unknown ids, and the
     * settings screen cycles in this order. The last preset has a blank URL and model, so problem
     * reports until both are typed in.
     */
    public static final List<Provider> PROVIDERS = List.of(
            new Provider("openai", "OpenAI",
                    "https://api.openai.com/v1", "gpt-4o-mini", true),
            new Provider("groq", "Groq",
                    "https://api.groq.com/openai/v1", "llama-3.3-70b-versatile", true),
            new Provider("openrouter", "OpenRouter",
                    "https://openrouter.ai/api/v1", "openai/gpt-4o-mini", true),
            new Provider("gemini", "Google Gemini",
                    "https://generativelanguage.googleapis.com/v1beta/openai", "gemini-2.5-flash", true),
            new Provider("ollama", "Ollama (ローカル)",
                    "http://localhost:11434/v1", "llama3.2", false),
            new Provider("custom", "カスタム",
                    "", "", true));

    /** 設定値。UI が全代入するだけのプレーンなフィールドを持つ。 */
    public static final class Settings {
        /**
         * Defaults mirror the first preset, so a missing file yields a complete, ready
         * configuration that needs only a key.
         */
        public String provider = PROVIDERS.get(0).id();
        public String model = PROVIDERS.get(0).model();
        public String baseUrl = PROVIDERS.get(0).baseUrl();
        public String apiKey = "";

        /**
         * Strings are immutable, so copying field by field fully detaches the copy from this
         * instance.
         */
        public Settings copy() {
            Settings c = new Settings();
            c.provider = this.provider;
            c.model = this.model;
            c.baseUrl = this.baseUrl;
            c.apiKey = this.apiKey;
            return c;
        }
    }

    private static Settings cached;

    private AiConfig() {
    }

    /** 設定を読み込んで返す（未作成なら既定値）。呼び出し側が変更しても {@link #save} を呼ぶまで保存されない。 */
    public static synchronized Settings get() {
        // The file is read only on the first call; after that the cache is authoritative, and
        // edits made to the file by hand are not seen until the next start.
        if (cached == null) {
            cached = load();
        }
        return cached.copy();
    }

    /** 設定を保存する。 */
    public static synchronized void save(Settings settings) {
        // The cache is replaced before writing, so a failed write still leaves the new values in
        // effect for the session, with only a logged warning.
        cached = settings.copy();
        JsonObject root = new JsonObject();
        root.addProperty("provider", cached.provider);
        root.addProperty("model", cached.model);
        root.addProperty("baseUrl", cached.baseUrl);
        root.addProperty("apiKey", cached.apiKey);
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(root), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException ex) {
            Ign.LOGGER.warn("Could not write {}", FILE, ex);
        }
    }

    public static Provider provider(String id) {
        for (Provider p : PROVIDERS) {
            // A null id never matches, so it falls through to the first preset like any unknown
            // id.
            if (p.id().equals(id)) {
                return p;
            }
        }
        return PROVIDERS.get(0);
    }

    /** 設定を適用した有効なベースURL。手入力があればそれを優先し、無ければプロバイダー既定。 */
    public static String baseUrl(Settings settings) {
        String url = settings.baseUrl == null ? "" : settings.baseUrl.trim();
        // Example: a base URL of spaces on the local preset trims to empty and yields that
        // preset's URL. On the custom preset the same input yields an empty string, which problem
        // then reports.
        return url.isEmpty() ? provider(settings.provider).baseUrl() : url;
    }

    /** 有効なモデル名。手入力優先。 */
    public static String model(Settings settings) {
        String m = settings.model == null ? "" : settings.model.trim();
        return m.isEmpty() ? provider(settings.provider).model() : m;
    }

    /** 設定の不足に対する日本語の問題、無ければ null。 */
    public static String problem(Settings settings) {
        Provider p = provider(settings.provider);
        if (baseUrl(settings).isEmpty()) {
            return "ベースURLが未設定です";
        }
        if (model(settings).isEmpty()) {
            return "モデル名が未設定です";
        }
        // The key is required only where the preset says so and is checked last; whitespace-only
        // keys count as missing.
        if (p.needsKey() && (settings.apiKey == null || settings.apiKey.isBlank())) {
            return p.label() + " のAPIキーが未設定です";
        }
        return null;
    }

    private static Settings load() {
        Settings settings = new Settings();
        // A missing file gives defaults without creating the file; it is written only on save.
        if (!Files.isRegularFile(FILE)) {
            return settings;
        }
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8));
            // Valid JSON that is not an object, such as an array, is ignored in favour of
            // defaults.
            if (!parsed.isJsonObject()) {
                return settings;
            }
            JsonObject root = parsed.getAsJsonObject();
            settings.provider = string(root, "provider", settings.provider);
            settings.model = string(root, "model", settings.model);
            settings.baseUrl = string(root, "baseUrl", settings.baseUrl);
            settings.apiKey = string(root, "apiKey", settings.apiKey);
        } catch (IOException | RuntimeException ex) {
            Ign.LOGGER.warn("Could not read {}", FILE, ex);
        }
        return settings;
    }

    private static String string(JsonObject root, String key, String fallback) {
        JsonElement value = root.get(key);
        // Objects and arrays fall back to the default, while numbers and booleans are stringified,
        // so 5 becomes "5".
        return value == null || value.isJsonNull() || !value.isJsonPrimitive()
                ? fallback
                : value.getAsString();
    }
}
