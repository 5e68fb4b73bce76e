package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Stand-in for Minecraft's draw context: keeps each drawn text with its height, top to bottom. */
public class class_332 {
    private record Drawn(int y, String text) {
    }

    private final List<Drawn> drawn = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_73198(int x, int y, int width, int height, int color) {
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        drawn.add(new Drawn(y, text.string()));
    }

    public void method_25303(class_327 font, String text, int x, int y, int color) {
        drawn.add(new Drawn(y, text));
    }

    /** The drawn texts, top to bottom; texts at one height keep their drawing order. */
    public List<String> lines() {
        return drawn.stream().sorted(Comparator.comparingInt(Drawn::y)).map(Drawn::text).toList();
    }
}
