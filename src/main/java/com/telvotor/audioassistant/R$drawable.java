package com.telvotor.audioassistant;

/**
 * aapt-generated IDs; they must match the built resources, so never hand-edit.
 */
public final class R$drawable {
    // aapt resource value: 0x7f070074
    public static int ic_launcher_foreground = 0x7f070074;

    // aapt resource value: 0x7f070075
    public static int launch_background = 0x7f070075;

    private R$drawable() {}
}
