// Stand-in for the host's SAS data source: only the "service started" flag.
package com.adventnet.sas.ds;

public class SASDataSource {
    /** False while the application registers its handlers; set true once the server has started. */
    public static volatile boolean SAS_SERVICE_STARTED = false;
}
