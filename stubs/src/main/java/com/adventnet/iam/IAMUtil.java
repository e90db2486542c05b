/*
 * Stand-in for the host's IAM (sign-in service) utilities: IP-literal check and the current
 * service organisation (thread-bound, set by the host or a test).
 */
package com.adventnet.iam;

import java.util.regex.Pattern;

public class IAMUtil {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9A-Fa-f:.]+");

    private static final ThreadLocal<ServiceOrg> CURRENT_SERVICE_ORG = new ThreadLocal<>();

    private IAMUtil() {
    }

    /** True for an IPv4 literal (dotted quad) or an IPv6 literal (optionally in brackets); no name look-up. */
    public static boolean isIP(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        if (IPV4.matcher(value).matches()) {
            return true;
        }
        String v = value.startsWith("[") && value.endsWith("]") ? value.substring(1, value.length() - 1) : value;
        int zone = v.indexOf('%');
        if (zone > 0) {
            v = v.substring(0, zone);
        }
        return v.indexOf(':') >= 0 && IPV6_CHARS.matcher(v).matches() && isIPv6(v);
    }

    private static boolean isIPv6(String v) {
        int doubleColon = v.indexOf("::");
        if (doubleColon >= 0 && v.indexOf("::", doubleColon + 1) >= 0) {
            return false;
        }
        String[] groups = v.split(":", -1);
        int count = 0;
        for (int i = 0; i < groups.length; i++) {
            String g = groups[i];
            if (g.isEmpty()) {
                continue;
            }
            if (i == groups.length - 1 && g.indexOf('.') >= 0) {
                if (!IPV4.matcher(g).matches()) {
                    return false;
                }
                count += 2;
            } else if (g.length() > 4 || g.indexOf('.') >= 0) {
                return false;
            } else {
                count++;
            }
        }
        if (doubleColon < 0) {
            return count == 8 && !v.startsWith(":") && !v.endsWith(":");
        }
        if ((v.startsWith(":") && !v.startsWith("::")) || (v.endsWith(":") && !v.endsWith("::"))) {
            return false;
        }
        return count < 8;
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
