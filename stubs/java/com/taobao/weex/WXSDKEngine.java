package com.taobao.weex;

import com.taobao.weex.common.WXException;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the uni-app runtime's WXSDKEngine: keeps each module class under its name. */
public class WXSDKEngine {
    private static final Map<String, Class<?>> sModules = new HashMap<>();

    public static void registerModule(String moduleName, Class<?> moduleClass) throws WXException {
        sModules.put(moduleName, moduleClass);
    }

    public static Class<?> getModule(String moduleName) {
        return sModules.get(moduleName);
    }
}
