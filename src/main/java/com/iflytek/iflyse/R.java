package com.iflytek.iflyse;

public final class R {
    private R() {
    }
}
