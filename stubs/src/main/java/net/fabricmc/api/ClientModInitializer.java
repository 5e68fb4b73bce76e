package net.fabricmc.api;

/** Stand-in for Fabric Loader's ClientModInitializer: the {@code client} entrypoint of a mod. */
public interface ClientModInitializer {
    void onInitializeClient();
}
