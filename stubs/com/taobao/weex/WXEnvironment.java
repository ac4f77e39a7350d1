// Stand-in for the uni-app/Weex host's environment: only the application that the host sets.
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    public static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
