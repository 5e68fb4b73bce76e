package net.minecraft;

import java.util.function.BiFunction;

/**
 * Stand-in for Minecraft's text field: its text stays within the max length; it draws the text
 * through its formatter, or its placeholder while empty.
 */
public class class_342 extends ConsoleWidget {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private BiFunction<String, Integer, class_5481> formatter;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, message);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String method_1882() {
        return text;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_73210(BiFunction<String, Integer, class_5481> formatter) {
        this.formatter = formatter;
    }

    @Override
    protected String shown() {
        if (text.isEmpty()) return placeholder == null ? "" : placeholder.string();
        return formatter == null ? text : formatter.apply(text, text.length()).string();
    }
}
