package com.telvotor.audioassistant;

/**
 * aapt output; IDs change on rebuild, so never hard-code them.
 */
public final class R$string {
    // aapt resource value: 0x7f0f001c
    public static int app_name = 0x7f0f001c;

    private R$string() {}
}
