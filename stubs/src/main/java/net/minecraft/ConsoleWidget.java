package net.minecraft;

/** Stand-in for a Minecraft screen widget: where it sits, what it shows, what a click does. */
public abstract class ConsoleWidget {
    protected final int x;
    protected final int y;
    protected class_2561 message;

    protected ConsoleWidget(int x, int y, class_2561 message) {
        this.x = x;
        this.y = y;
        this.message = message;
    }

    public int method_46427() {
        return y;
    }

    /** What the widget draws. */
    protected abstract String shown();

    protected void click() {
    }
}
