/*
 * Gives method-monitor code its fixed object-store bucket, creating the bucket when the lookup
 * returns null and then looking it up again. Store errors from lookup or creation become
 * RuntimeException. doesObjectExists runs the existence check through MangoBean in the configured
 * bucket dataspace and casts the result to boolean.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.bean.MangoBean;
import com.zoho.commons.file.stratus.Bucket;
import com.zoho.commons.file.stratus.StratusAccessApi;
import com.zoho.duk.instrument.bytebuddy.methodmonitor.util.MethodMonitorConfigurationUtil;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.util.Objects;

public class MethodMonitorStratusUtil {

    private static final String BUCKETNAME = "methodmonitor";

    private MethodMonitorStratusUtil() {
    }

    public static Bucket getBucket() {
        try {
            Bucket bucket = StratusAccessApi.getBucket(BUCKETNAME);
            if(Objects.nonNull(bucket)) {
                return bucket;
            }
            StratusAccessApi.createBucket(BUCKETNAME, false, false);
            return StratusAccessApi.getBucket(BUCKETNAME);
        } catch (ZOSException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean doesObjectExists(String objectPath) throws Exception {
        return (boolean) MangoBean.newBiter(MethodMonitorConfigurationUtil.getStratusBucketDataSpace())
                .sourBite(() -> getBucket().doesObjectExists(objectPath));
    }
}
