/*
 * Robolectric tests that drive the plug-in module through its JavaScript-facing methods against
 * StandInTV renderers on the loopback address. Each test builds the module through UniAppHost and
 * routes play events into the shared mMonitor queue. Events stores every callback payload in a
 * blocking queue. Its await method discards payloads until one whose desc matches arrives, so
 * awaits must follow the order in which the module reports. tearDown destroys the module and stops
 * every TV that tv started.
 */
package com.seldatia.dlna;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.weex.UniAppHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.StandInTV;

@RunWith(RobolectricTestRunner.class)
public class SeldatiaDLNAWXModuleTest {
    /**
     * Every TV made by tv is kept here, so tearDown can stop it and cast knows how many to wait
     * for.
     */
    private final ArrayList<StandInTV> mTVs = new ArrayList<>();
    private final Events mMonitor = new Events();
    private SeldatiaDLNAWXModule mModule;

    @Before
    public void setUp() throws Exception {
        mModule = (SeldatiaDLNAWXModule) UniAppHost.createModule();
        mModule.setPlayMonitor(mMonitor);
    }

    @After
    public void tearDown() {
        mModule.destroy();
        mTVs.forEach(StandInTV::stop);
    }

    @Test
    public void registersTheModuleFromHooksClass() throws Exception {
        assertEquals(SeldatiaDLNAWXModule.class, UniAppHost.createModule().getClass());
    }

    @Test
    public void answersTheOwnAddress() {
        assertEquals("198.51.100.7", answer(mModule::getIpAddress));
    }

    @Test
    public void findsOnlyTheTVsAndDropsOneThatStops() throws Exception {
        StandInTV first = tv("find-1", 60);
        tv("find-2", 60);
        // A MediaServer runs alongside the TVs to check that the search leaves it out of the list.
        tv("server", 60).setDeviceType("urn:schemas-upnp-org:device:MediaServer:1");
        Events search = new Events();
        mModule.startSearch(search);
        // poll rather than await, so the very first event must be the start report.
        assertEquals("search started!", ((JSONObject) search.poll(9, TimeUnit.SECONDS)).get("desc"));
        HashSet<Object> both = new HashSet<>(JSON.parseArray("[" + json("find-1") + "," + json("find-2") + "]"));
        // list waits for a change report of size 2. The HashSet comparison ignores the order in
        // which the TVs answered.
        assertEquals(both, new HashSet<>(list(search, 2)));
        search.await("search finished!");
        assertEquals(both, new HashSet<>((JSONArray) answer(mModule::getSearchResult)));
        // Stopping a TV must produce a removal report that lists only the other TV.
        first.stop();
        assertEquals(JSON.parseArray("[" + json("find-2") + "]"), list(search, 1));
    }

    @Test
    public void castsToTheChosenTVOnly() throws Exception {
        StandInTV other = tv("cast-2", 60);
        assertEquals("PLAYING", cast(tv("cast-1", 60)).getTransportState());
        assertEquals("NO_MEDIA_PRESENT", other.getTransportState());
        // An empty udn is refused with the 参数错误 description, and an unknown udn with code 1.
        assertEquals("参数错误", play("").get("desc"));
        assertEquals(1, play("uuid:gone").get("code"));
    }

    @Test
    public void pausesResumesStopsAndRefusesASeekPastTheEnd() throws Exception {
        StandInTV tv = cast(tv("control", 60));
        mModule.pauseVideo();
        mMonitor.await("onPause");
        assertEquals("PAUSED_PLAYBACK", tv.getTransportState());
        mModule.resumeVideo(1);
        mMonitor.await("onPlay");
        assertEquals(true, answer(mModule::isPlaying));
        mModule.stopVideo();
        mMonitor.await("onStop");
        assertEquals("STOPPED", tv.getTransportState());
        assertEquals(false, answer(mModule::isPlaying));
        // 61 seconds is past the 60-second track, so StandInTV refuses with 711 and the
        // controller's fail builds the error text.
        mModule.seek(61);
        assertEquals("Seek: 711 Illegal seek target", mMonitor.await("onError").get("result"));
    }

    @Test
    public void setsAndReportsTheVolume() throws Exception {
        cast(tv("volume", 60));
        mModule.setVolume(30);
        mModule.getVolume();
        mModule.setMute(true);
        // The three calls are queued in order on the controller's single thread. The events
        // therefore arrive as SetVolume's onVolumeChanged(30), then GetVolume's
        // onGetMaxVolume(100) and onVolumeChanged(30), then onMuteStatusChanged.
        assertEquals(30, mMonitor.await("onVolumeChanged").get("result"));
        assertEquals(100, mMonitor.await("onGetMaxVolume").get("result"));
        assertEquals(30, mMonitor.await("onVolumeChanged").get("result"));
        assertEquals(true, mMonitor.await("onMuteStatusChanged").get("result"));
        StandInTV noMaximum = tv("no-maximum", 60);
        // Without allowedValueRange there is no maximum, and getVolume must still report the
        // current volume.
        noMaximum.getStateVariable("Volume").getStateVariableNode().removeNode("allowedValueRange");
        cast(noMaximum);
        mModule.getVolume();
        mMonitor.await("onVolumeChanged");
    }

    @Test
    public void reportsPositionDurationAndCompletion() throws Exception {
        // A two-second track. Pausing first holds the position at the seek target of 1 second
        // while position and duration are read.
        cast(tv("status", 2));
        mModule.pauseVideo();
        mModule.seek(1);
        mModule.getPositionInfo();
        mModule.getMediaDuration();
        assertEquals(1, mMonitor.await("onProgressUpdated").get("result"));
        assertEquals(2, mMonitor.await("onGetMediaDuration").get("result"));
        mModule.resumeVideo(1);
        mMonitor.await("onPlay");
        // Resuming from 1 second and waiting 1.5 seconds passes the 2-second end. StandInTV has
        // then switched itself to STOPPED, and the controller, still marked playing, reports
        // onComplete.
        Thread.sleep(1500);
        mModule.getTransportState();
        assertEquals("STOPPED", mMonitor.await("onGetTransportState").get("result"));
        mMonitor.await("onComplete");
    }

    private StandInTV tv(String name, int duration) throws Exception {
        StandInTV tv = new StandInTV("uuid:" + name, duration, "TV " + name);
        tv.start();
        mTVs.add(tv);
        return tv;
    }

    private StandInTV cast(StandInTV tv) throws Exception {
        Events search = new Events();
        mModule.startSearch(search);
        // Waits for a report that lists every TV started so far, so all must be renderers.
        list(search, mTVs.size());
        // Code 0 means accepted. The three awaits follow the order in which
        // MultiPointController.play reports.
        assertEquals(0, play(tv.getUDN()).get("code"));
        mMonitor.await("onPreparing");
        mMonitor.await("onPlayItemChanged");
        mMonitor.await("onPlay");
        return tv;
    }

    private JSONObject play(String udn) {
        JSONObject options = new JSONObject().fluentPut("udn", udn).fluentPut("mediaURL", "http://127.0.0.1/a.mp4");
        return (JSONObject) answer(callback -> mModule.playVideo(options, callback));
    }

    private static String json(String name) {
        return "{\"ip\":\"127.0.0.1\",\"name\":\"TV " + name + "\",\"udn\":\"uuid:" + name + "\"}";
    }

    private static JSONArray list(Events search, int size) throws InterruptedException {
        JSONArray list;
        do {
            list = search.await("search result change!").getJSONArray("result");
        } while (list.size() != size);
        return list;
    }

    private static Object answer(Consumer<UniJSCallback> call) {
        Events answer = new Events();
        call.accept(answer);
        // poll without a timeout, so the module must answer before call returns, or the result is
        // null.
        return answer.poll();
    }

    /**
     * Both callback kinds feed the same queue, so one Events can gather a whole series of reports.
     */
    private static class Events extends LinkedBlockingQueue<Object> implements UniJSCallback {
        @Override
        public void invoke(Object data) {
            add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            add(data);
        }

        JSONObject await(String desc) throws InterruptedException {
            // Waits up to 9 seconds for each event. An event with another desc is dropped, not put
            // back.
            for (Object event; (event = poll(9, TimeUnit.SECONDS)) != null; ) {
                if (event instanceof JSONObject && desc.equals(((JSONObject) event).get("desc"))) {
                    return (JSONObject) event;
                }
            }
            throw new AssertionError("no " + desc);
        }
    }
}
