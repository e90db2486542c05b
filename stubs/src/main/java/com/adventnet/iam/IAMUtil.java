/*
 * Stand-in for the host's IAM (sign-in service) utilities: IP-literal check and the current
 * service organisation (thread-bound, set by the host or a test).
 */
package com.adventnet.iam;

import com.google.common.net.InetAddresses;

public class IAMUtil {

    private static final ThreadLocal<ServiceOrg> CURRENT_SERVICE_ORG = new ThreadLocal<>();

    private IAMUtil() {
    }

    /** True for an IPv4 literal (dotted quad) or an IPv6 literal (optionally in brackets); no name look-up. */
    public static boolean isIP(String value) {
        return value != null && (InetAddresses.isInetAddress(value) || InetAddresses.isUriInetAddress(value));
    }

    public static ServiceOrg getCurrentServiceOrg() {
        return CURRENT_SERVICE_ORG.get();
    }

    /** Sets (or with null clears) the current thread's service organisation. */
    public static void setCurrentServiceOrg(ServiceOrg serviceOrg) {
        if (serviceOrg == null) {
            CURRENT_SERVICE_ORG.remove();
        } else {
            CURRENT_SERVICE_ORG.set(serviceOrg);
        }
    }
}
