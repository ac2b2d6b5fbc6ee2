package com.taobao.weex;

/**
 * Host stand-in (Weex core): only the module base class that the plug-ins extend.
 */
public class WXSDKEngine {
    /** A module that the host destroys with its page; the host sets mWXSDKInstance. */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
