package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader callback: the code only declares a field of it.
 */
public abstract class BaseLoaderCallback {
}
