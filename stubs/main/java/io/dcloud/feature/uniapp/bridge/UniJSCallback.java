package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JS callback: the host hands the data back to the page.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
