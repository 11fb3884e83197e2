package io.dcloud.weex;

import android.app.Application;

/** Stand-in for the uni-app runtime's AppHookProxy, the type of a plug-in's hooksClass. */
public interface AppHookProxy {
    void onCreate(Application application);
}
