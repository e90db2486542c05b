/*
 * Converts between the bucket names callers use and the names stored in Stratus by adding or
 * removing a prefix made of the lowercased configured service name and an id from
 * ServiceInfoHolder. A single instance is created lazily on the first getInstance call; its
 * constructor reads and validates the service name, and every later conversion rebuilds the prefix
 * from that name.
 */
package zoho.internal.commons.file.startus;

import com.google.common.base.Preconditions;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class BucketResolver {

    private static final Logger LOGGER = Logger.getLogger(BucketResolver.class.getName());

    private final String serviceName;

    private static BucketResolver bucketResolver;

    /**
     * Creates the instance on the first call and returns the same one after that; if construction
     * throws, the field stays null and the next call tries again.
     */
    public static BucketResolver getInstance() {
        if (bucketResolver == null) {
            bucketResolver = new BucketResolver();
        }

        return bucketResolver;
    }

    private BucketResolver() {
        // Lowercasing means a configured name such as "SVC" yields the prefix "svc"; a blank or
        // missing name throws ZCLException here.
        String stratusServiceName = StringUtils.lowerCase(ComponentRegistry.resolve(ConfigurationService.class)
                .getServiceName());
        if (StringUtils.isBlank(stratusServiceName)) {
            LOGGER.log(Level.SEVERE,
                    "[ZCL-Stratus] invalid stratus service name in stratus.properties. StratusAccessApi cannot be used "
                            + ":: stratusServiceName : {0}", stratusServiceName);
            throw new ZCLException(
                    "[ZCL-Stratus] invalid stratus service name in stratus.properties. StratusAccessApi cannot be used "
                            + ":: stratusServiceName : " + stratusServiceName);
        }

        this.serviceName = stratusServiceName;
    }

    private String getBucketNamePrefix() {
        if (serviceName == null) {
            throw new ZCLException(
                    "Service name not configured in Stratus.properties. Cannot Use StratusAccessApi without "
                            + "configuring service");
        }

        // With service "svc" and id "7", the prefix is "svc-7"; the id is read again on every
        // call.
        return serviceName + "-" + ServiceInfoHolder.getIdForStratusBucketName();
    }

    public String getActualBucketName(final String bucketName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(bucketName), "Invalid bucket name : %s", bucketName);

        // replaceFirst treats the prefix plus "-" as a regular expression and removes only the
        // first match: "svc-7-photos" gives "photos", and a name without the prefix comes back
        // unchanged.
        return bucketName.replaceFirst(getBucketNamePrefix() + "-", "");
    }

    public String getModifiedBucketName(final String bucketName) {
        Preconditions.checkArgument(StringUtils.isNotBlank(bucketName), "Invalid bucket name : %s", bucketName);

        // Inverse of getActualBucketName: "photos" becomes "svc-7-photos".
        return getBucketNamePrefix() + "-" + bucketName;
    }
}
