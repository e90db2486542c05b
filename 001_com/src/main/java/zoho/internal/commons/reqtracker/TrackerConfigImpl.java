/*
 * Holds three tracking switches that start off and can only be turned on through this interface.
 * RequestTrackerImpl reads them through the package-private is-getters.
 */
package zoho.internal.commons.reqtracker;

import com.zoho.commons.reqtracker.TrackerConfig;

public class TrackerConfigImpl implements TrackerConfig 
{
    private boolean trackZLogsRequestId, trackMIMetrics, trackAllRemoteCalls;
    
    public TrackerConfigImpl()
    {
    }
    
    /**
     * Enables the option and returns its earlier state, so the first call returns false and every
     * later call returns true.
     */
    @Override
    public boolean trackZLogsRequestId() 
    {
        boolean oldValue = trackZLogsRequestId;
        trackZLogsRequestId = true;
        return oldValue;
    }

    @Override
    public boolean trackMIMetrics() 
    {
        boolean oldValue = trackMIMetrics;
        trackMIMetrics = true;
        return oldValue;
    }

    @Override
    public boolean trackAllRemoteCalls() 
    {
        boolean oldValue = trackAllRemoteCalls;
        trackAllRemoteCalls = true;
        return oldValue;
    }

    boolean isTrackZLogsRequestId() 
    {
        return trackZLogsRequestId;
    }

    boolean isTrackMIMetrics() 
    {
        return trackMIMetrics;
    }

    boolean isTrackAllRemoteCalls() 
    {
        return trackAllRemoteCalls;
    }
}
