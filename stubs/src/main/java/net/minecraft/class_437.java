package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's screen: a title, a size and numbered widgets. */
public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    protected int field_22789;
    protected int field_22790;
    private final List<ConsoleWidget> widgets = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Opens the screen in the client at a scaled size, then builds its widgets. */
    void open(class_310 client, class_327 font, int width, int height) {
        field_22787 = client;
        field_22793 = font;
        field_22789 = width;
        field_22790 = height;
        widgets.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends ConsoleWidget> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** Widget {@code number} (from 1): a click, or with a text, the text typed into a field. */
    void use(int number, String text) {
        ConsoleWidget widget = widgets.get(number - 1);
        if (text == null) widget.click();
        else if (widget instanceof class_342 field) field.method_1852(text);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
    }

    /** Draws the widgets, each with its number. */
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        for (int i = 0; i < widgets.size(); i++) {
            ConsoleWidget widget = widgets.get(i);
            graphics.method_25303(field_22793, "[" + (i + 1) + "] " + widget.shown(), widget.x, widget.y, -1);
        }
    }
}
