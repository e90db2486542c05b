/*
 * Converts bucket names between the form callers use and the prefixed form sent to storage. The
 * prefix is the configured service name in lower case, a hyphen, and an id from ServiceInfoHolder.
 * One lazily created instance reads the service name once. getModifiedBucketName adds the prefix
 * and getActualBucketName strips it, so the two undo each other.
 */
package zoho.internal.commons.file.startus;

import com.google.common.base.Preconditions;
import com.zoho.commons.exception.ZCLException;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BucketResolver {

    private static final Logger LOGGER = Logger.getLogger(BucketResolver.class.getName());
    private final String serviceName;
    private static BucketResolver bucketResolver;

    /**
     * Creates the instance on first call. If the constructor throws, the field stays null and the
     * next call tries again.
     */
    public static BucketResolver getInstance() {
        if (bucketResolver == null) {
            bucketResolver = new BucketResolver();
        }
        return bucketResolver;
    }

    private BucketResolver() {
        // Lower-cased before the blank check, so a whitespace-only name is rejected and the stored
        // name is lower case.
        var stratusServiceName = ComponentRegistry.resolve(ConfigurationService.class).getServiceName().toLowerCase();
        if (stratusServiceName.isBlank()) {
            LOGGER.log(Level.SEVERE, "[ZCL-Stratus] invalid stratus service name in stratus.properties. StratusAccessApi cannot be used :: stratusServiceName : {0}", stratusServiceName);
            throw new ZCLException("[ZCL-Stratus] invalid stratus service name in stratus.properties. StratusAccessApi cannot be used :: stratusServiceName : " + stratusServiceName);
        }
        this.serviceName = stratusServiceName;
    }


    private String getBucketNamePrefix() {
        if (serviceName == null) {
            throw new ZCLException("Service name not configured in Stratus.properties. Cannot Use StratusAccessApi without configuring service");
        }
        // The id is read from ServiceInfoHolder on every call, not cached.
        return serviceName + '-' + ServiceInfoHolder.getIdForStratusBucketName();
    }

    /**
     * @return bucket name that will be used to process the API calls by replacing the prefix
     */
    public String getActualBucketName(String bucketName) {
        Preconditions.checkArgument(bucketName != null && !bucketName.isBlank(), "Invalid bucket name : %s", bucketName);
        // replaceFirst reads the prefix as a regular expression and removes its first match
        // wherever it occurs. Example: with service files and id 7, files-7-logs gives logs. A
        // name without the prefix comes back unchanged.
        return bucketName.replaceFirst(getBucketNamePrefix() + "-", "");
    }

    /**
     * @param bucketName bucket name that will be used to process the API calls by appending with the prefix
     * @return get modified bucket name
     */
    public String getModifiedBucketName(String bucketName) {
        Preconditions.checkArgument(bucketName != null && !bucketName.isBlank(), "Invalid bucket name : %s", bucketName);
        return getBucketNamePrefix() + '-' + bucketName;
    }
}
