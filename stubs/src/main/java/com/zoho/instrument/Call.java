/*
 * Stand-in for the host instrumentation's remote call record (com.zoho.instrument.Call).
 */
package com.zoho.instrument;

public class Call {
    private final int callId;
    private final String callType;
    private final long duration;

    public Call(int callId, String callType, long duration) {
        this.callId = callId;
        this.callType = callType;
        this.duration = duration;
    }

    public int getCallId() {
        return callId;
    }

    public String getCallType() {
        return callType;
    }

    public long getDuration() {
        return duration;
    }
}
