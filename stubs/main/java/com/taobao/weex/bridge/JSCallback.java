package com.taobao.weex.bridge;

/**
 * Host stand-in (Weex core): the JS function that a module method was handed.
 */
public interface JSCallback {
    /** Answers once; the host drops the function afterwards. */
    void invoke(Object data);

    /** Answers and keeps the function for later answers. */
    void invokeAndKeepAlive(Object data);
}
