/*
 * Commands a player sends to a renderer Device, plus the PlayerMonitor callbacks that carry their
 * outcome. Every command returns void, so values read back such as volume, duration or transport
 * state, and any error, reach the caller only through the monitor given to setPlayMonitor.
 */
package com.seldatia.dlna.player.control;

import org.cybergarage.upnp.Device;

public interface IController {

    void play(Device device, String url);

    void pause(Device device);

    void resume(Device device, int speed);

    void stop(Device device);

    void seek(Device device, int seconds);

    void setMute(Device device, boolean isMuted);

    void getVolume(Device device);

    void setVolume(Device device, int volume);

    void getMediaDuration(Device device);

    void getPositionInfo(Device device);

    void getTransportState(Device device);

    boolean isPlaying();

    void setPlayMonitor(PlayerMonitor monitor);

    interface PlayerMonitor {
        void onPreparing();

        void onGetTransportState(String state);

        void onGetMediaDuration(int duration);

        void onPlay();

        void onPause();

        void onStop();

        void onVolumeChanged(int volume);

        void onProgressUpdated(int currentTime);

        void onSeekComplete();

        void onError(String errorMessage);

        void onMuteStatusChanged(boolean isMuted);

        void onComplete();

        void onPlayItemChanged();

        void onGetMaxVolume(int maxVolume);
    }
}
