/*
 * Stand-in for the event handler type of Agora's RTC engine (io.agora.rtc:full-sdk), whose engine
 * is native Android code that cannot load on this host. See RtcEngine.
 */
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
}
