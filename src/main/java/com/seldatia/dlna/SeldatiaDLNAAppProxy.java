/*
 * On application creation, registers the DLNA bridge module with the Weex engine under its string
 * name; registration failures are only printed.
 */
package com.seldatia.dlna;

import android.app.Application;

import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.common.WXException;

import io.dcloud.weex.AppHookProxy;

public class SeldatiaDLNAAppProxy implements AppHookProxy {
    @Override
    public void onCreate(Application application) {
        try {
            WXSDKEngine.registerModule("seldatia-DLNA", SeldatiaDLNAWXModule.class);
        } catch (WXException e) {
            e.printStackTrace();
        }
    }


}
