/*
 * Sends UPnP AVTransport and RenderingControl actions to a device and turns each outcome into
 * PlayerMonitor calls. Each command queues a task through send on one background thread, so
 * commands run in call order and monitor callbacks run on that thread. send posts the action with
 * post and runs its callback only on success; failures are logged and reported as onError by fail.
 * mIsPlaying is set by the Play, Pause and Stop callbacks, and cleared by getTransportState when a
 * playing device turns up STOPPED.
 */
package com.seldatia.dlna.player.control;

import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnPStatus;

public class MultiPointController implements IController {
    private static final String TAG = "==MultiPointController==";
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

    //按顺序在一个后台线程发送 SOAP 请求
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set from the caller's thread and read on the executor thread, hence volatile. report reads
     * it once, so a concurrent change to null cannot slip between its check and the call.
     */
    private volatile PlayerMonitor mPlayerMonitor;
    private volatile boolean mIsPlaying;

    @Override
    public void play(Device device, String url) {
        // onPreparing is queued too, so it fires before any callback of the SOAP task queued after
        // it.
        mExecutor.execute(() -> report(PlayerMonitor::onPreparing));
        send(device, AV_TRANSPORT, "SetAVTransportURI", action -> {
            report(PlayerMonitor::onPlayItemChanged);
            // Play is posted inside the SetAVTransportURI task rather than queued, so no other
            // command runs between setting the URI and playing. If Play fails, post reports
            // onError and mIsPlaying stays unchanged.
            if (post(device, AV_TRANSPORT, "Play", "Speed", "1") != null) {
                onPlayed(action);
            }
        }, "CurrentURI", url, "CurrentURIMetaData", "");
    }

    @Override
    public void pause(Device device) {
        send(device, AV_TRANSPORT, "Pause", action -> {
            mIsPlaying = false;
            report(PlayerMonitor::onPause);
        });
    }

    @Override
    public void resume(Device device, int speed) {
        send(device, AV_TRANSPORT, "Play", this::onPlayed, "Speed", String.valueOf(speed));
    }

    private void onPlayed(Action action) {
        mIsPlaying = true;
        report(PlayerMonitor::onPlay);
    }

    @Override
    public void stop(Device device) {
        send(device, AV_TRANSPORT, "Stop", action -> {
            mIsPlaying = false;
            report(PlayerMonitor::onStop);
        });
    }

    @Override
    public void seek(Device device, int seconds) {
        // For example, 3725 seconds gives 01:02:05. Hours are not capped, so 360000 gives
        // 100:00:00.
        String target = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        send(device, AV_TRANSPORT, "Seek", action -> report(PlayerMonitor::onSeekComplete), "Unit", "REL_TIME", "Target", target);
    }

    @Override
    public void setMute(Device device, boolean isMuted) {
        send(device, RENDERING_CONTROL, "SetMute", action -> report(monitor -> monitor.onMuteStatusChanged(isMuted)),
                "Channel", "Master", "DesiredMute", isMuted ? "1" : "0");
    }

    @Override
    public void getVolume(Device device) {
        send(device, RENDERING_CONTROL, "GetVolume", action -> {
            try {
                // The maximum comes from the allowedValueRange of the service's Volume state
                // variable. A missing or non-numeric maximum is caught and logged, and then only
                // the current volume is reported.
                int max = Integer.parseInt(action.getService().getStateVariable("Volume").getAllowedValueRange().getMaximum());
                report(monitor -> monitor.onGetMaxVolume(max));
            } catch (NullPointerException | NumberFormatException e) {
                Log.e(TAG, "no maximum volume");
            }
            report(monitor -> monitor.onVolumeChanged(action.getArgumentIntegerValue("CurrentVolume")));
        }, "Channel", "Master");
    }

    @Override
    public void setVolume(Device device, int volume) {
        send(device, RENDERING_CONTROL, "SetVolume", action -> report(monitor -> monitor.onVolumeChanged(volume)),
                "Channel", "Master", "DesiredVolume", String.valueOf(volume));
    }

    @Override
    public void getMediaDuration(Device device) {
        // Duration and position both use GetPositionInfo. Each call sends its own request and
        // reads a different output argument.
        send(device, AV_TRANSPORT, "GetPositionInfo",
                action -> report(monitor -> monitor.onGetMediaDuration(toSeconds(action.getArgumentValue("TrackDuration")))));
    }

    @Override
    public void getPositionInfo(Device device) {
        send(device, AV_TRANSPORT, "GetPositionInfo",
                action -> report(monitor -> monitor.onProgressUpdated(toSeconds(action.getArgumentValue("RelTime")))));
    }

    @Override
    public void getTransportState(Device device) {
        send(device, AV_TRANSPORT, "GetTransportInfo", action -> {
            String state = action.getArgumentValue("CurrentTransportState");
            report(monitor -> monitor.onGetTransportState(state));
            //播放中变为 STOPPED: 电视已播放完毕
            if (mIsPlaying && "STOPPED".equals(state)) {
                mIsPlaying = false;
                report(PlayerMonitor::onComplete);
            }
        });
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        mPlayerMonitor = monitor;
    }

    private void report(Consumer<PlayerMonitor> event) {
        PlayerMonitor monitor = mPlayerMonitor;
        if (monitor != null) {
            event.accept(monitor);
        }
    }

    private void send(Device device, String serviceType, String actionName, Consumer<Action> done, String... arguments) {
        // Commands keep call order because the executor has a single thread.
        mExecutor.execute(() -> {
            Action action = post(device, serviceType, actionName, arguments);
            if (action != null) {
                done.accept(action);
            }
        });
    }

    //参数按 名称, 值 成对给出
    private Action post(Device device, String serviceType, String actionName, String... arguments) {
        Service service = device.getService(serviceType);
        // A missing service or action becomes an onError "not supported" and a null return, not an
        // exception.
        Action action = service == null ? null : service.getAction(actionName);
        if (action == null) {
            return fail(actionName + ": not supported");
        }
        // InstanceID 0 is set on every action. The arguments that follow must be an even number of
        // strings, read as name, value pairs.
        action.setArgumentValue("InstanceID", "0");
        for (int i = 0; i < arguments.length; i += 2) {
            action.setArgumentValue(arguments[i], arguments[i + 1]);
        }
        if (action.postControlAction()) {
            return action;
        }
        UPnPStatus status = action.getControlStatus();
        // For example, a refused Seek reports "Seek: 711 Illegal seek target".
        return fail(actionName + ": " + status.getCode() + " " + status.getDescription());
    }

    /**
     * Returns null so post can end with return fail(...). Here fail is only reached from executor
     * tasks, so onError arrives on that thread.
     */
    private Action fail(String error) {
        Log.e(TAG, error);
        report(monitor -> monitor.onError(error));
        return null;
    }

    private static int toSeconds(String time) {
        int seconds = 0;
        try {
            // Any fraction after the first dot is dropped and H:MM:SS is folded into seconds:
            // "0:01:05.500" gives 65. A non-numeric part is logged, and the sum made before it is
            // returned, for example 0 for "NOT_IMPLEMENTED".
            for (String part : time.split("\\.")[0].split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "not a time: " + time);
        }
        return seconds;
    }
}
