package com.zoho.commons.util;

import com.zoho.commons.exception.ResourceLeakException;
import com.zoho.security.threadlocal.ZSecThreadLocal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Resource tracker class helps track resource leaks if resource are not closed properly
 */
public class ResourceTracker
{

    private static final Logger LOGGER = Logger.getLogger( ResourceTracker.class.getName() );
    /**
     * Both flags are read once at class load. A missing key or unreadable config leaves them
     * false.
     */
    private static final boolean THROW_RESOURCE_LEAK_EXCEPTION = PropertiesUtil.ZCLProperties.getBoolean( "throwResourceLeakException" );
    private static final boolean CAPTURE_STACK_TRACE_FOR_RESOURCE = PropertiesUtil.ZCLProperties.getBoolean( "captureStackTraceForResource" );

    /**
     * Each thread has its own map, so a resource must be opened, closed and checked on the same
     * thread.
     */
    private static final ThreadLocal<Map<AutoCloseable, Optional<StackTraceElement[]>>> OPEN_RESOURCE_TRACKER = ZSecThreadLocal.withInitial( HashMap::new );

    /**
     * Register the resource for tracking at which the resource is not closed properly
     * <p>
     * The stack trace of the caller is captured only when captureStackTraceForResource is enabled
     *
     * @param resource the resource to be tracked
     */
    public static void openResource( AutoCloseable resource )
    {
        // Registering the same resource again replaces its trace. With capture off, an empty
        // Optional is stored, which still counts as a leak.
        OPEN_RESOURCE_TRACKER
            .get()
            .put( resource, Optional.ofNullable( CAPTURE_STACK_TRACE_FOR_RESOURCE ? Thread.currentThread().getStackTrace() : null ) );
    }

    /**
     * Removes the resource from being tracked
     *
     * @param resource - removes the resource from being tracked. usually this method is called for the resource that is properly closed
     */
    public static void closeResource( AutoCloseable resource )
    {
        OPEN_RESOURCE_TRACKER.get().remove( resource );
    }


    /**
     * Checks whether there are any leaks exists and logs the leaked places.,
     *
     * @throws ResourceLeakException when leaks exist and throwResourceLeakException is enabled
     */
    public static void checkForLeak() throws ResourceLeakException
    {
        boolean leaked = false;
        if ( !OPEN_RESOURCE_TRACKER.get().isEmpty() )
        {
            leaked = true;
            LOGGER.log( Level.SEVERE,
                "Resource Leak(s) were detected; Close the connections properly, No.of leaks : {0} \n {1}",
                new Object[] { OPEN_RESOURCE_TRACKER.get().size(), getStackTraces( OPEN_RESOURCE_TRACKER.get().values() ) } );
        }

        // Clears this thread's map so the next check starts empty, also when the exception below
        // is thrown.
        OPEN_RESOURCE_TRACKER.remove();

        if ( leaked && THROW_RESOURCE_LEAK_EXCEPTION )
        {
            throw new ResourceLeakException( "Resource(Connection/Input Stream/Output Stream) Leak(s) were detected; handle the resource(s) properly" );
        }
    }

    private static StringBuilder getStackTraces( Collection<Optional<StackTraceElement[]>> traces )
    {
        StringBuilder mesage = new StringBuilder();

        if ( traces != null && !traces.isEmpty() )
        {
            int noOfLeaks = 0;
            for ( Optional<StackTraceElement[]> trace : traces )
            {
                if ( trace.isPresent() )
                {
                    noOfLeaks++;
                    mesage.append( "\nResource was Leaked at the place (leak " ).append( noOfLeaks ).append( ")" );
                    StackTraceElement[] elements = trace.get();

                    // Frames shown: all below 15, length minus 5 up to 30, else about 30%. For
                    // example, 20 gives 15, and 40 gives 40 - 28 = 12.
                    int trackingLimit = elements.length < 15 ? elements.length : elements.length > 30 ? elements.length - ( int ) ( elements.length * .7 ) : elements.length - 5;

                    // Skips frames 0 and 1 (getStackTrace and openResource) unless the trace is
                    // that short.
                    for ( int i = elements.length > 2 ? 2 : 0; i < trackingLimit; i++ )
                    {
                        mesage.append( "\n\tat " ).append( elements[ i ] );
                    }
                }
            }
        }

        return mesage;
    }
}
