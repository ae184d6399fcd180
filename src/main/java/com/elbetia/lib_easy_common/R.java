package com.elbetia.lib_easy_common;

public final class R {
    private R() {
    }
}
