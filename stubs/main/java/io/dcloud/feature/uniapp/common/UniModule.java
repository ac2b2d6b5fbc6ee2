package io.dcloud.feature.uniapp.common;

import com.taobao.weex.WXSDKInstance;

/**
 * Host stand-in (uni-app runtime): the base of a native module; the host sets both instances
 * when it creates the module.
 */
public class UniModule {
    public WXSDKInstance mUniSDKInstance;
    public WXSDKInstance mWXSDKInstance;
}
