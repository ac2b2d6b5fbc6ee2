package com.belnelia.weiterui_plugin.utils;

import com.xyz.yintibao.OpencvUtilsWXModule;

/**
 * Holds the one image module that the printer module shares.
 */
public class OpencvManager {
    private static OpencvUtilsWXModule opencvUtil;

    /**
     * The shared module, with OpenCV loaded before its first use.
     */
    public static synchronized OpencvUtilsWXModule getOpencvUtil() {
        if (opencvUtil == null) {
            opencvUtil = new OpencvUtilsWXModule();
            opencvUtil.initOpenCV(null);
        }
        return opencvUtil;
    }
}
