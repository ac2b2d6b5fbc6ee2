package io.dcloud.feature.uniapp.bridge;

/**
 * Host stand-in (uni-app runtime): the JS function that a module method was handed.
 */
public interface UniJSCallback {
    /** Answers once; the host drops the function afterwards. */
    void invoke(Object data);

    /** Answers and keeps the function for later answers. */
    void invokeAndKeepAlive(Object data);
}
