package tv;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.device.InvalidDescriptionException;

/** Stand-in for a DLNA TV: a MediaRenderer serving only the actions that the plug-in sends. */
public class StandInTV extends Device implements ActionListener {
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String DESCRIPTION = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><serviceList>"
            + service(AV_TRANSPORT, "avt") + service(RENDERING_CONTROL, "rc")
            + "</serviceList></device></root>";

    private final long mDuration;
    private String mUri;
    private String mState = "NO_MEDIA_PRESENT";
    private long mPosition;
    private long mSince;
    private int mVolume = 50;
    private boolean mMuted;

    public StandInTV(String udn, int durationSeconds, String friendlyName) throws InvalidDescriptionException {
        loadDescription(DESCRIPTION);
        setUDN(udn);
        setFriendlyName(friendlyName);
        getService(AV_TRANSPORT).loadSCPD(scpd("SetAVTransportURI CurrentURI CurrentURIMetaData;Play Speed;Pause;Stop;"
                + "Seek Unit Target;GetPositionInfo >TrackDuration >RelTime;GetTransportInfo >CurrentTransportState", ""));
        getService(RENDERING_CONTROL).loadSCPD(scpd("GetVolume Channel >CurrentVolume;"
                + "SetVolume Channel DesiredVolume;SetMute Channel DesiredMute",
                "<stateVariable><name>Volume</name><allowedValueRange><minimum>0</minimum><maximum>100</maximum>"
                        + "</allowedValueRange></stateVariable>"));
        setActionListener(this);
        mDuration = durationSeconds * 1000L;
    }

    public synchronized String getTransportState() {
        position();
        return mState;
    }

    @Override
    public synchronized boolean actionControlReceived(Action action) {
        long position = position();
        switch (action.getName()) {
            case "SetAVTransportURI":
                mUri = action.getArgumentValue("CurrentURI");
                setState("STOPPED", 0);
                return true;
            case "Play":
                // The Speed argument is ignored and play always runs at normal rate. A renderer
                // following AVTransport plays at the requested speed or refuses a speed it does
                // not support.
                return mUri == null ? refuse(action, 701, "Transition not available") : setState("PLAYING", position);
            case "Pause":
                return setState("PAUSED_PLAYBACK", position);
            case "Stop":
                return setState("STOPPED", 0);
            case "Seek":
                // Unit is not read: Target is always parsed as H:MM:SS time. In AVTransport, Unit
                // can choose other seek modes, such as a track number.
                long target = toMillis(action.getArgumentValue("Target"));
                if (target > mDuration) {
                    return refuse(action, 711, "Illegal seek target");
                }
                return setState(mState, target);
            case "GetPositionInfo":
                action.setArgumentValue("TrackDuration", time(mDuration));
                action.setArgumentValue("RelTime", time(position));
                return true;
            case "GetTransportInfo":
                action.setArgumentValue("CurrentTransportState", mState);
                return true;
            case "GetVolume":
                action.setArgumentValue("CurrentVolume", mVolume);
                return true;
            case "SetVolume":
                mVolume = action.getArgumentIntegerValue("DesiredVolume");
                return true;
            case "SetMute":
                mMuted = "1".equals(action.getArgumentValue("DesiredMute"));
                return true;
            default:
                return false;
        }
    }

    //播放中位置随时间前进, 到结尾时自行停止
    private long position() {
        if ("PLAYING".equals(mState)) {
            long now = System.currentTimeMillis();
            mPosition += now - mSince;
            mSince = now;
            if (mPosition >= mDuration) {
                setState("STOPPED", 0);
            }
        }
        return mPosition;
    }

    private boolean setState(String state, long position) {
        mState = state;
        mPosition = position;
        mSince = System.currentTimeMillis();
        return true;
    }

    private static boolean refuse(Action action, int code, String description) {
        action.setStatus(code, description);
        return false;
    }

    private static long toMillis(String time) {
        long seconds = 0;
        for (String part : time.split(":")) {
            seconds = seconds * 60 + Long.parseLong(part);
        }
        return seconds * 1000;
    }

    private static String time(long millis) {
        long seconds = millis / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static String service(String type, String path) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>" + type + "</serviceId><SCPDURL>/" + path + ".xml</SCPDURL><controlURL>/" + path
                + "</controlURL></service>";
    }

    //动作说明: "名称 输入参数 >输出参数;...", 每个动作另有输入参数 InstanceID
    private static String scpd(String actions, String stateVariables) {
        StringBuilder xml = new StringBuilder("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>");
        for (String action : actions.split(";")) {
            String[] words = (action + " InstanceID").split(" ");
            xml.append("<action><name>").append(words[0]).append("</name><argumentList>");
            for (int i = 1; i < words.length; i++) {
                boolean out = words[i].startsWith(">");
                xml.append("<argument><name>").append(words[i].substring(out ? 1 : 0))
                        .append("</name><direction>").append(out ? "out" : "in").append("</direction></argument>");
            }
            xml.append("</argumentList></action>");
        }
        return xml.append("</actionList><serviceStateTable>").append(stateVariables).append("</serviceStateTable></scpd>").toString();
    }
}
