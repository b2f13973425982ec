/*
 * Stand-in for Agora's RTC engine (io.agora.rtc:full-sdk): the real engine is native Android code
 * that cannot load on this host. It carries no audio; it only keeps which channel it is in and
 * answers with the engine's result codes (0 success, -2 invalid argument, -17 already in a channel).
 */
package io.agora.rtc2;

import android.content.Context;

public class RtcEngine {
    private String channel;

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (appId == null || appId.isEmpty()) {
            throw new Exception("appId 为空");
        }
        return new RtcEngine();
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        if (channel != null) {
            return -17;
        }
        channel = channelName;
        return 0;
    }

    public int leaveChannel() {
        channel = null;
        return 0;
    }
}
