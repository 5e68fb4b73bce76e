package net.minecraft;

/** Stand-in for Minecraft's ordered (drawable) text: the string a text field shows. */
public record class_5481(String string) {
    public static class_5481 method_30747(String text, class_2583 style) {
        return new class_5481(text);
    }
}
