package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app runtime's UniJSCallback: the answer to a JavaScript call. */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
