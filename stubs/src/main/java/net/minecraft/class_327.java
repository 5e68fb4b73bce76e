package net.minecraft;

/** Stand-in for Minecraft's text renderer; the console prints text instead of drawing glyphs. */
public class class_327 {
}
