package com.peldavio.extend;

public final class R {
    private R() {
    }
}
