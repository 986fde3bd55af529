package com.tencent.trro.gateway;

public final class R {
    private R() {
    }
}
