package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's mutable text: its string and the siblings appended to it. */
public final class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text) {
        this.text = text;
    }

    public class_5250 method_27692(class_124 formatting) {
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        return this;
    }

    /** Appends a sibling. */
    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String string() {
        StringBuilder joined = new StringBuilder(text);
        for (class_2561 sibling : siblings) joined.append(sibling.string());
        return joined.toString();
    }
}
