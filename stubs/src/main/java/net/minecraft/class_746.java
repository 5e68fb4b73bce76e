package net.minecraft;

/** Stand-in for Minecraft's client player: a chat message prints a line. */
public class class_746 {
    private final class_310 client;

    public class_746(class_310 client) {
        this.client = client;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        client.print(message.string());
    }
}
