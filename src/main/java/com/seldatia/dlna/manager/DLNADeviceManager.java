/*
 * Singleton that finds UPnP MediaRenderer devices with a CyberLink ControlPoint and keeps a list
 * of them. startDiscovery stops any earlier search and clears the list. It then hooks a device
 * listener that passes each add and removal to changeList, and starts the ControlPoint on a new
 * thread that reports onStarted, waits five seconds and reports onFinished. The ControlPoint keeps
 * listening after onFinished until stopDiscovery stops it. The list is changed only under the
 * manager's lock and is handed out as copies.
 */
package com.seldatia.dlna.manager;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.device.DeviceChangeListener;

public class DLNADeviceManager {
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    //搜索时长(毫秒)
    private static final long SEARCH_TIME = 5000;

    private static DLNADeviceManager sInstance;

    private final List<Device> mDevices = new ArrayList<>();
    private ControlPoint mControlPoint;
    private Thread mSearchThread;
    private Device mCurrentDevice;

    public interface MediaRenderDeviceChangeListener {
        void onStarted();

        void onDeviceListChanged(List<Device> list);

        void onFinished();
    }

    public static synchronized DLNADeviceManager getInstance() {
        if (sInstance == null) {
            sInstance = new DLNADeviceManager();
        }
        return sInstance;
    }

    public synchronized void startDiscovery(MediaRenderDeviceChangeListener listener) {
        // Stopping first leaves at most one ControlPoint running; an older one would still call
        // changeList with its own listener.
        stopDiscovery();
        mDevices.clear();
        ControlPoint controlPoint = new ControlPoint();
        controlPoint.addDeviceChangeListener(new DeviceChangeListener() {
            @Override
            public void deviceAdded(Device device) {
                // Only renderers are stored. Removals are not filtered, since changeList reports
                // nothing for a device it never stored.
                if (device.isDeviceType(MEDIA_RENDERER)) {
                    changeList(listener, device, true);
                }
            }

            @Override
            public void deviceRemoved(Device device) {
                changeList(listener, device, false);
            }
        });
        mControlPoint = controlPoint;
        mSearchThread = new Thread(() -> {
            listener.onStarted();
            //搜索根设备, 只保留 MediaRenderer
            controlPoint.start();
            try {
                Thread.sleep(SEARCH_TIME);
            } catch (InterruptedException e) {
                // An interrupt from stopDiscovery ends this thread without onFinished.
                return;
            }
            listener.onFinished();
        });
        mSearchThread.start();
    }

    public synchronized void stopDiscovery() {
        if (mControlPoint != null) {
            mSearchThread.interrupt();
            mControlPoint.stop();
            mControlPoint = null;
        }
    }

    private synchronized void changeList(MediaRenderDeviceChangeListener listener, Device device, boolean added) {
        // Devices are matched by UDN. A repeated announcement swaps the stored Device without a
        // report, because added and known are both true. Only a new device, or the removal of a
        // stored one, reports a copy of the list.
        boolean known = mDevices.removeIf(item -> item.getUDN().equals(device.getUDN()));
        if (added) {
            mDevices.add(device);
        }
        if (added != known) {
            listener.onDeviceListChanged(new ArrayList<>(mDevices));
        }
    }

    public synchronized List<Device> getSearchResult() {
        return new ArrayList<>(mDevices);
    }

    public Device getCurrentDevice() {
        return mCurrentDevice;
    }

    public void setCurrentDevice(Device device) {
        mCurrentDevice = device;
    }
}
