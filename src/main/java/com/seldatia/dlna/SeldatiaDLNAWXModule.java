/*
 * Bridges DLNA device discovery and media-renderer control to uni-app JavaScript. The
 * DLNADeviceManager singleton holds discovery, the found device list and the current device.
 * Playback commands go through one controller in mController, created on first use by playVideo or
 * setPlayMonitor. Replies are fastjson objects with a numeric code and a desc text, and streaming
 * methods use invokeAndKeepAlive so one JavaScript callback can receive many events. The pause,
 * resume, stop, seek, mute, volume, duration, position and transport calls send nothing back and
 * do nothing while the controller or the current device is null, so callers normally search and
 * call playVideo first.
 */
package com.seldatia.dlna;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.seldatia.dlna.manager.DLNADeviceManager;
import com.seldatia.dlna.player.control.IController;
import com.seldatia.dlna.player.control.MultiPointController;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import org.cybergarage.upnp.Device;

public class SeldatiaDLNAWXModule extends UniDestroyableModule {

    /**
     * Null until playVideo or setPlayMonitor creates it, then reused for the module's lifetime;
     * while null, every control method below is skipped and isPlaying reports false.
     */
    private IController mController;

    /**
     * Restarts discovery and streams its progress to one kept-alive callback: code 0 when the
     * search starts, code 1 with the full device list on every change, and code 2 when it
     * finishes.
     */
    @UniJSMethod(uiThread = true)
    public void startSearch(UniJSCallback jsCallback) {
        //每次执行先停止搜索
        DLNADeviceManager.getInstance().stopDiscovery();
        // The listener captures jsCallback, so events keep reaching the same JavaScript function
        // until discovery is stopped again here or in destroy.
        DLNADeviceManager.getInstance().startDiscovery(new DLNADeviceManager.MediaRenderDeviceChangeListener() {
            @Override
            public void onStarted() {
                Log.d("==LyzmlDLNAModule==", "startSearch onStarted");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                jsonObject.put("desc", "search started!");
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onDeviceListChanged(List<Device> list) {
                Log.d("==LyzmlDLNAModule==", "startSearch onDeviceListChanged");
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < list.size(); i++) {
                    Device device = list.get(i);
                    JSONObject deviceJSON = new JSONObject();
                    deviceJSON.put("ip", getLocalIp(device.getURLBase()));
                    deviceJSON.put("name", device.getFriendlyName());
                    deviceJSON.put("udn", device.getUDN());
                    jsonArray.add(deviceJSON);
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1);
                jsonObject.put("desc", "search result change!");
                jsonObject.put("result", jsonArray);
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onFinished() {
                Log.d("==LyzmlDLNAModule==", "startSearch onFinished");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 2);
                jsonObject.put("desc", "search finished!");
                jsCallback.invokeAndKeepAlive(jsonObject);
            }
        });
    }

    /**
     * Returns the manager's current list once, in the same {ip, name, udn} shape as the search
     * events; a null or empty list gives an empty array rather than an error.
     */
    @UniJSMethod(uiThread = true)
    public void getSearchResult(UniJSCallback jsCallback) {
        List<Device> list = DLNADeviceManager
                .getInstance()
                .getSearchResult();
        JSONArray jsonArray = new JSONArray();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Device device = list.get(i);
                JSONObject deviceJSON = new JSONObject();
                deviceJSON.put("ip", getLocalIp(device.getURLBase()));
                deviceJSON.put("name", device.getFriendlyName());
                deviceJSON.put("udn", device.getUDN());
                jsonArray.add(deviceJSON);
            }
        }

        jsCallback.invoke(jsonArray);
    }

    /**
     * Casts mediaURL to the device whose UDN is options.udn, selecting that device first if
     * needed, and always answers exactly once with code 0 on success or code 1 with a reason.
     */
    @UniJSMethod(uiThread = true)
    public void playVideo(JSONObject options, UniJSCallback jsCallback) {
        JSONObject jsonObject = new JSONObject();
        // A missing udn or mediaURL key yields null here, which the check below treats like an
        // empty string and answers with the parameter-error reply.
        String uid = options.getString("udn");
        //投放视频
        String mediaURL = options.getString("mediaURL");
        if (uid != null && uid.length() > 0
                && mediaURL != null && mediaURL.length() > 0) {
            if (mController == null) {
                mController = new MultiPointController();
            }
            Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            // The list is only scanned when no device is current or the current one has another
            // UDN; the first device with a matching UDN becomes the current device.
            if (currentDevice == null || !uid.equals(currentDevice.getUDN())) {
                List<Device> list = DLNADeviceManager.getInstance()
                        .getSearchResult();
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        Device device = list.get(i);
                        if (device.getUDN().equals(uid)) {
                            DLNADeviceManager.getInstance().setCurrentDevice(device);
                            break;
                        }
                    }
                } else {
                    jsonObject.put("code", 1);
                    jsonObject.put("desc", "设备不存在，请重新搜索");
                }
            }
            // Read again because setCurrentDevice above may have replaced it.
            currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            // Plays only if the current device now carries the requested UDN. E.g. a non-empty
            // list with no matching UDN leaves the old device current, this test fails, the reply
            // is still empty, and the connection-failed reply is written instead.
            if (currentDevice != null && uid.equals(currentDevice.getUDN())) {
                // Code 0 follows directly because nothing from play is checked here; later
                // playback outcomes only reach JavaScript through the setPlayMonitor callback.
                mController.play(currentDevice, mediaURL);
                jsonObject.put("code", 0);
                jsonObject.put("desc", "播放成功");
            } else if (jsonObject.isEmpty()) {
                jsonObject.put("code", 1);
                jsonObject.put("desc", "设备连接失败");
            }

        } else {
            jsonObject.put("code", 1);
            jsonObject.put("desc", "参数错误");
        }
        jsCallback.invoke(jsonObject);
    }

    /**
     * Acts on the manager's current device, not on a UDN argument, and does nothing if there is no
     * current device or no controller yet.
     */
    @UniJSMethod(uiThread = true)
    public void pauseVideo() {
        Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
        if (currentDevice != null
                && mController != null) {
            mController.pause(currentDevice);
        }
    }

    /**
     * speed is forwarded to the controller unchanged, without any range check here.
     */
    @UniJSMethod(uiThread = true)
    public void resumeVideo(int speed) {
        Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
        if (currentDevice != null
                && mController != null) {
            mController.resume(currentDevice, speed);
        }
    }

    /**
     * Same guard as pauseVideo; the current device stays selected after stopping, so playVideo
     * with the same UDN skips the list scan.
     */
    @UniJSMethod(uiThread = true)
    public void stopVideo() {
        Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
        if (currentDevice != null
                && mController != null) {
            mController.stop(currentDevice);
        }
    }

    /**
     * Walks every network interface and address and answers with a non-loopback IPv4 address, or
     * an empty string if none is found.
     */
    @UniJSMethod(uiThread = true)
    public void getIpAddress(UniJSCallback jsCallback) {
        String address = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if ((inetAddress instanceof Inet4Address)
                            && !inetAddress.isLoopbackAddress()) {
                        // There is no break, so the last matching address in enumeration order
                        // wins; with two interfaces such as Wi-Fi and a tunnel, the one listed
                        // later is reported.
                        address = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();

        }

        jsCallback.invoke(address);
    }

    /**
     * Installs a monitor that forwards each player event to one kept-alive callback. Codes 0 to 13
     * map one-to-one to the event callbacks below, and result carries the event's value where it
     * has one. Because it also creates the controller, calling this before playVideo still lets
     * later events arrive.
     */
    @UniJSMethod(uiThread = true)
    public void setPlayMonitor(UniJSCallback jsCallback) {
        if (mController == null) {
            mController = new MultiPointController();
        }
        mController.setPlayMonitor(new IController.PlayerMonitor() {
            @Override
            public void onPreparing() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 0);
                jsonObject.put("desc", "onPreparing");
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onGetTransportState(String state) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 1);
                jsonObject.put("desc", "onGetTransportState");
                jsonObject.put("result", state);
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onGetMediaDuration(int duration) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 2);
                jsonObject.put("desc", "onGetMediaDuration");
                jsonObject.put("result", duration);
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onPlay() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 3);
                jsonObject.put("desc", "onPlay");
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onPause() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 4);
                jsonObject.put("desc", "onPause");
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onStop() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 5);
                jsonObject.put("desc", "onStop");
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onVolumeChanged(int volume) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 6);
                jsonObject.put("desc", "onVolumeChanged");
                jsonObject.put("result", volume);
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            // Each progress report is a separate callback invocation with code 7, so the
            // JavaScript side must expect this one repeatedly during playback.
            @Override
            public void onProgressUpdated(int currentTime) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 7);
                jsonObject.put("desc", "onProgressUpdated");
                jsonObject.put("result", currentTime);
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onSeekComplete() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 8);
                jsonObject.put("desc", "onSeekComplete");
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            // The error text is passed through unchanged as result; code 9 itself says nothing
            // about which command failed.
            @Override
            public void onError(String errorMessage) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 9);
                jsonObject.put("desc", "onError");
                jsonObject.put("result", errorMessage);
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onMuteStatusChanged(boolean isMuted) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 10);
                jsonObject.put("desc", "onMuteStatusChanged");
                jsonObject.put("result", isMuted);
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onComplete() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 11);
                jsonObject.put("desc", "onComplete");
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onPlayItemChanged() {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 12);
                jsonObject.put("desc", "onPlayItemChanged");
                jsCallback.invokeAndKeepAlive(jsonObject);
            }

            @Override
            public void onGetMaxVolume(int maxVolume) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", 13);
                jsonObject.put("desc", "onGetMaxVolume");
                jsonObject.put("result", maxVolume);
                jsCallback.invokeAndKeepAlive(jsonObject);
            }
        });
    }

    /**
     * Answers false when no controller exists; otherwise it gives the controller's own answer even
     * if no current device is set.
     */
    @UniJSMethod(uiThread = true)
    public void isPlaying(UniJSCallback jsCallback) {
        if (mController != null) {
            boolean isPlaying = mController.isPlaying();
            jsCallback.invoke(isPlaying);
        } else {
            jsCallback.invoke(false);
        }
    }

    /**
     * progress is forwarded unchanged to the controller; its unit is whatever the controller's
     * seek expects, and nothing is sent back to JavaScript.
     */
    @UniJSMethod(uiThread = true)
    public void seek(int progress) {
        if (mController != null) {
            Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            if (currentDevice != null) {
                mController.seek(currentDevice, progress);
            }
        }
    }

    /**
     * Skipped without a controller or a current device; no reply is sent, so JavaScript learns the
     * outcome only through the monitor's mute event, if one is installed.
     */
    @UniJSMethod(uiThread = true)
    public void setMute(boolean isMuted) {
        if (mController != null) {
            Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            if (currentDevice != null) {
                mController.setMute(currentDevice, isMuted);
            }
        }
    }

    /**
     * This getter has no callback parameter, so it returns nothing to JavaScript directly; any
     * value has to come back through the setPlayMonitor callback.
     */
    @UniJSMethod(uiThread = true)
    public void getVolume() {
        if (mController != null) {
            Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            if (currentDevice != null) {
                mController.getVolume(currentDevice);
            }
        }
    }

    /**
     * progress is passed to the controller as the new volume with no range check here.
     */
    @UniJSMethod(uiThread = true)
    public void setVolume(int progress) {
        if (mController != null) {
            Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            if (currentDevice != null) {
                mController.setVolume(currentDevice, progress);
            }
        }
    }

    /**
     * Like getVolume, this only triggers the controller call; the duration can only reach
     * JavaScript through the monitor's duration event.
     */
    @UniJSMethod(uiThread = true)
    public void getMediaDuration() {
        if (mController != null) {
            Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            if (currentDevice != null) {
                mController.getMediaDuration(currentDevice);
            }
        }
    }

    /**
     * The request goes to the current device through the controller; the result itself is not
     * returned from this method.
     */
    @UniJSMethod(uiThread = true)
    public void getPositionInfo() {
        if (mController != null) {
            Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            if (currentDevice != null) {
                mController.getPositionInfo(currentDevice);
            }
        }
    }

    /**
     * The state string can reach JavaScript only through the monitor's transport-state event, code
     * 1.
     */
    @UniJSMethod(uiThread = true)
    public void getTransportState() {
        if (mController != null) {
            Device currentDevice = DLNADeviceManager.getInstance().getCurrentDevice();
            if (currentDevice != null) {
                mController.getTransportState(currentDevice);
            }
        }
    }


    /**
     * Only discovery is stopped; the current device stays set in the manager singleton.
     */
    @Override
    public void destroy() {
        DLNADeviceManager.getInstance().stopDiscovery();
    }

    private String getLocalIp(String url) {
        String host = url;
        if (url != null && url.length() > 0) {
            host = url.replaceAll("http://", "").replaceAll("https://", "").split("/")[0];

            int i = host.indexOf(":");
            if (i >= 0) {
                host = host.substring(0, i);
            }
        }
        return host;
    }

}
