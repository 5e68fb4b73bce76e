package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's button: draws its message, a click runs its press action. */
public class class_4185 extends ConsoleWidget {
    private final Consumer<class_4185> onPress;

    private class_4185(int x, int y, class_2561 message, Consumer<class_4185> onPress) {
        super(x, y, message);
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 message, Consumer<class_4185> onPress) {
        return new Builder(message, onPress);
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    @Override
    protected String shown() {
        return message.string();
    }

    @Override
    protected void click() {
        onPress.accept(this);
    }

    public static final class Builder {
        private final class_2561 message;
        private final Consumer<class_4185> onPress;
        private int x;
        private int y;

        private Builder(class_2561 message, Consumer<class_4185> onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, message, onPress);
        }
    }
}
