package io.dcloud.weex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.cybergarage.net.HostInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.StandInTV;

/**
 * Stand-in for the uni-app runtime: starts the plug-in, then runs the lines of the file -Dcalls:
 * "renderer UDN SECONDS NAME" (a stand-in TV), "wait SECONDS", "METHOD [JSON ARGUMENTS]".
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    //hooksClass registers the module; CyberLink is pointed at this machine's loopback
    public static UniDestroyableModule createModule() throws Exception {
        String hooksClass = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getString("hooksClass");
        ((AppHookProxy) Class.forName(hooksClass).getDeclaredConstructor().newInstance())
                .onCreate(RuntimeEnvironment.getApplication());
        HostInterface.USE_LOOPBACK_ADDR = true;
        HostInterface.setInterface("127.0.0.1");
        return (UniDestroyableModule) WXSDKEngine.getModule("seldatia-DLNA").getDeclaredConstructor().newInstance();
    }

    @Test
    public void run() throws Exception {
        UniDestroyableModule module = createModule();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.split(" ", 2);
            System.out.println("> " + line);
            if (words[0].equals("renderer")) {
                String[] renderer = words[1].split(" ", 3);
                new StandInTV(renderer[0], Integer.parseInt(renderer[1]), renderer[2]).start();
            } else if (words[0].equals("wait")) {
                Thread.sleep(Long.parseLong(words[1]) * 1000);
            } else {
                call(module, words[0], JSON.parseArray("[" + (words.length > 1 ? words[1] : "") + "]"));
            }
        }
        module.destroy();
    }

    private static void call(UniDestroyableModule module, String name, JSONArray arguments) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                //回调总在最后
                if (method.getParameterCount() > arguments.size()) {
                    arguments.add(printer(name));
                }
                method.invoke(module, arguments.toArray());
                return;
            }
        }
    }

    private static UniJSCallback printer(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }
}
