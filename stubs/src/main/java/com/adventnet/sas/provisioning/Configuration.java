// Stand-in for the host's provisioning configuration: only the read-only flag of the application
// (system property "app.readonly", default false).
package com.adventnet.sas.provisioning;

public class Configuration {
    public static boolean isAppReadOnly = Boolean.getBoolean("app.readonly");
}
