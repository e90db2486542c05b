// Stand-in for the host's per-request SAS context (user id and cluster address of the request).
package com.adventnet.sas.ds;

public class SASThreadLocal {
    private static final ThreadLocal<Long> USER_ID = ThreadLocal.withInitial(() -> -1L);
    private static final ThreadLocal<String> CLUSTER_IP = ThreadLocal.withInitial(() -> "127.0.0.1");

    public static long getUserId() {
        return USER_ID.get();
    }

    public static String getClusterIp() {
        return CLUSTER_IP.get();
    }

    public static void setClusterIp(String clusterIp) {
        CLUSTER_IP.set(clusterIp);
    }
}
