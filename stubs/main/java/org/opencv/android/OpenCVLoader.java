package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader: hands on to org.openpnp:opencv, which ships the native
 * library for this JVM.
 */
public class OpenCVLoader {

    /** Loads the native library; true once it is loaded, false when it cannot be. */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
