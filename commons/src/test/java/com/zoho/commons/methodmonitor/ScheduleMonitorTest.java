/*
 * Runs NightlyJob inside a host with method tracking on and the webapp package in the schedule
 * constraint list. It then waits for the metadata file that the job's monitoring writes. The file
 * name is the job class with dots turned into underscores, followed by the job id 42 from
 * NightlyJob. The sibling method file must show DemoService#work called once, with child nodes for
 * its inner calls.
 */
package com.zoho.commons.methodmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** A job run by the scheduler, with ScheduleMonitorListener around it, is monitored as <JobClass>_<jobId>. */
public class ScheduleMonitorTest {

    @Test
    public void scheduledJobWritesCallTree() throws Exception {
        try (MMHost host = MMHost.start(Map.of("com.methodmonitor.track.method", "true"),
                MMHost.MM_PROPERTIES + "mm.schedule.constraint.package.list=com.zoho.commons.methodmonitor.webapp\n", "")) {
            host.call("com.zoho.commons.methodmonitor.webapp.NightlyJob");

            JSONObject meta = host.awaitFile("MM_META_com_zoho_commons_methodmonitor_webapp_NightlyJob_42_");
            assertEquals("-1", meta.getJSONObject("source").getString("owner"));
            JSONObject work = host.sibling(meta, "methodFileName").getJSONObject("com.zoho.commons.methodmonitor.webapp.DemoService#work");
            assertEquals("1", work.getString("count"));
            assertTrue(work.getJSONArray("childNodes").length() > 0);
        }
    }
}
