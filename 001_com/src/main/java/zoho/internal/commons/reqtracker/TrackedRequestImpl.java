/*
 * Result record of one tracked request, filled by RequestTrackerImpl through package-private
 * setters and read through the TrackedRequest getters.
 */
package zoho.internal.commons.reqtracker;

import com.zoho.commons.reqtracker.ReqMetrics;
import com.zoho.commons.reqtracker.TrackedRequest;

import java.util.Optional;

public class TrackedRequestImpl implements TrackedRequest 
{
    /**
     * -1 marks a value never set: the status code stays -1 when complete() gets no response, and
     * the end time stays -1 until complete() runs.
     */
    private int statusCode = -1;
    private long startTime = -1, endTime = -1;
    /**
     * Either may be null: the log id when its tracking is off, the host address when the local
     * host lookup failed. Only the log id is wrapped in Optional by its getter.
     */
    private String zLogsRequestId, hostIp;
    private ReqMetrics reqMetrics;
    
    TrackedRequestImpl()
    {
    }
    
    void setStatusCode(int statusCode) 
    {
        this.statusCode = statusCode;
    }

    void setStartTime(long startTime) 
    {
        this.startTime = startTime;
    }

    void setEndTime(long endTime) 
    {
        this.endTime = endTime;
    }

    void setZLogsRequestId(String logId) 
    {
        this.zLogsRequestId = logId;
    }
    
    void setHostIp(String hostIp) 
    {
        this.hostIp = hostIp;
    }    

    @Override
    public int getStatusCode() 
    {
        return statusCode;
    }

    @Override
    public long getStartTime() 
    {
        return startTime;
    }

    @Override
    public long getEndTime() 
    {
        return endTime;
    }

    @Override
    public String getHostIp() 
    {
        return hostIp;
    }

    @Override
    public Optional<String> getZLogsRequestId() 
    {
        return Optional.ofNullable(zLogsRequestId);
    }

    @Override
    public Optional<ReqMetrics> getReqMetrics() 
    {
        return Optional.ofNullable(reqMetrics);
    }

    /**
     * Creates the metrics lazily, so getReqMetrics stays empty unless metric tracking called this.
     */
    ReqMetricsImpl initIfNotAndGetReqMetrics() 
    {
        if(reqMetrics == null)
        {
            reqMetrics = new ReqMetricsImpl();
        }
        return (ReqMetricsImpl) reqMetrics;
    }
}
