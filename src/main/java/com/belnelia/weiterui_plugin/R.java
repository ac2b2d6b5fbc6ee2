package com.belnelia.weiterui_plugin;

public final class R {
    private R() {
    }
}
