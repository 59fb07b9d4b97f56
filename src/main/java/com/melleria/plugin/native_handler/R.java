package com.melleria.plugin.native_handler;

public final class R {
    private R() {
    }
    public static final class raw {
        private raw() {
        }

        public static int audio_focus_assistant = 2131623936;
    }
}
