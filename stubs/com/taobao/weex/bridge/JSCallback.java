// Stand-in for the uni-app/Weex host's callback into a page: invoke answers once, invokeAndKeepAlive again and again.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
