package com.taobao.weex;

import android.content.Context;

/**
 * Host stand-in (Weex core): the page instance that a module belongs to.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
