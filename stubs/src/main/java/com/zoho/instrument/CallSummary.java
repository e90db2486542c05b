/*
 * Stand-in for the host instrumentation's call summary (com.zoho.instrument.CallSummary):
 * call id -> {101: hits, 120: total duration}.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallSummary {
    public static final int HITS = 101;
    public static final int TOTAL_DURATION = 120;
    private final Map<Integer, Map<Integer, Long>> summary = new HashMap<>();

    CallSummary(List<Call> calls) {
        for (Call call : calls) {
            Map<Integer, Long> params = summary.computeIfAbsent(call.getCallId(), id -> new HashMap<>());
            params.merge(HITS, 1L, Long::sum);
            params.merge(TOTAL_DURATION, call.getDuration(), Long::sum);
        }
    }

    public Map<Integer, Map<Integer, Long>> asMap() {
        return summary;
    }
}
