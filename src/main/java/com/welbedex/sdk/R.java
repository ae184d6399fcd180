package com.welbedex.sdk;

public final class R {
    private R() {
    }
}
