/*
 * Stand-in for the host instrumentation's current request (com.zoho.instrument.Request): start
 * time, log id and the remote calls made so far.
 */
package com.zoho.instrument;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Request {
    private final long startTime = System.currentTimeMillis();
    private final String logId;
    private final List<Call> calls = new ArrayList<>();

    public Request(String logId) {
        this.logId = logId;
    }

    public void addCall(Call call) {
        calls.add(call);
    }

    public String getLogId() {
        return logId;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getNoOfRemoteCalls() {
        return calls.size();
    }

    public Iterator<Call> getRemoteCalls() {
        return new ArrayList<>(calls).iterator();
    }

    public CallSummary getCallSummary() {
        return new CallSummary(calls);
    }
}
