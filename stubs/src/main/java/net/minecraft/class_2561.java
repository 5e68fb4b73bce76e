package net.minecraft;

/** Stand-in for Minecraft's chat text. */
public interface class_2561 {
    /** A literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** The plain string with the siblings joined, as the console prints it. */
    String string();
}
