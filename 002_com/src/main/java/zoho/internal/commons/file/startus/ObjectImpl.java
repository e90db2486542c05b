/*
 * Adapts a stored object entity to ObjectInfoWithContent, exposing its id, key, version, metadata,
 * creation time and content stream. The object's version history is fetched from StratusClientAPI
 * on the first version call and then cached for both version methods. The static getAsJson
 * overloads turn an object key and a create, update or fetch config into the JSON request sent to
 * the client, adding optional keys only when the config sets them.
 */
package zoho.internal.commons.file.startus;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.google.common.collect.Iterators;
import com.zoho.commons.file.stratus.ObjectInfoWithContent;
import com.zoho.commons.file.stratus.VersionInfo;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.commons.file.stratus.config.ObjectFetchConfig;
import com.zoho.commons.file.stratus.config.ObjectUpdateConfig;
import com.zoho.commons.io.IOUtils;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import zoho.internal.commons.file.startus.config.ObjectCreateConfigImpl;
import zoho.internal.commons.file.startus.config.ObjectFetchConfigImpl;
import zoho.internal.commons.file.startus.config.ObjectUpdateConfigImpl;

/**
 * <code>ObjectImpl</code>
 */
public class ObjectImpl implements ObjectInfoWithContent {

    /**
     * Version cache, null until getAllVersionsInfo or getNumberOfVersions first runs; it is never
     * refreshed afterwards.
     */
    private List<VersionSummary> allVersionSummary;
    private final ZOSObject encapsulatingZOSObject;

    private ObjectImpl(ZOSObject zosObject){
        checkArgument(Objects.nonNull(zosObject));
        this.encapsulatingZOSObject = zosObject;
    }

    @Override
    public long getObjectId() {
        return encapsulatingZOSObject.getId();
    }

    @Override
    public String getObjectKey() {
        return encapsulatingZOSObject.getKey();
    }

    @Override
    public String getCurrentVersionId() {
        return encapsulatingZOSObject.getVersion();
    }


    @Override
    public String getAdditionalMetaData() {
        return encapsulatingZOSObject.getObjectUserMetadata();
    }

    @Override
    public Timestamp getCreatedAt() {
        return encapsulatingZOSObject.getCreatedAt();
    }

    @Override
    public Iterator<VersionInfo> getAllVersionsInfo() throws ZOSException {
        // Only the first call makes the remote listing; later calls reuse the cached list, so
        // versions written after that point are not seen by this instance.
        if (allVersionSummary == null) {
            allVersionSummary = getAllVersionSummary();
        }

        // Each cached summary is wrapped in a VersionInfoImpl lazily, as the caller advances the
        // iterator.
        return Iterators.transform(allVersionSummary.iterator(), VersionInfoImpl::new);
    }

    @Override
    public int getNumberOfVersions() throws ZOSException {
        if (allVersionSummary == null) {
            allVersionSummary = getAllVersionSummary();
        }

        // Counts the same cached list, so the count always agrees with what getAllVersionsInfo
        // iterates.
        return allVersionSummary.size();
    }

    @Override
    public Long getContentLength() {
        return encapsulatingZOSObject.getContentLength();
    }

    @Override
    public InputStream getContentStream() {
        // Returns null instead of a stream when the entity carries no content, so callers must
        // check before reading.
        return encapsulatingZOSObject != null && encapsulatingZOSObject.getObjectContent() != null ?
                IOUtils.wrap(encapsulatingZOSObject.getObjectContent()) : null;
    }

    private List<VersionSummary> getAllVersionSummary() throws ZOSException {
        JSONObject jsonObject = new JSONObject();

        // Only the bucket name and key are sent, with no version, so every version stored under
        // the key is listed.
        jsonObject.put("bucketName", encapsulatingZOSObject.getBucket().getName());
        jsonObject.put("key", encapsulatingZOSObject.getKey());

        // The list is made unmodifiable before caching, so callers cannot alter the cached
        // history.
        return Collections.unmodifiableList(StratusClientAPI.listKeyVersions(jsonObject));
    }

    static ObjectImpl wrap(ZOSObject zosObject) {
        return new ObjectImpl(zosObject);
    }

    //Converts the entity to json
    static JSONObject getAsJson(String objectKey, ObjectCreateConfig objectCreateConfig){

        // A config of any other implementation fails here with ClassCastException, and a null
        // config fails with NullPointerException at its first getter call.
        ObjectCreateConfigImpl objectCreateConfigImpl = (ObjectCreateConfigImpl) objectCreateConfig;

        JSONObject objectDetailsJson = new JSONObject();

        // A null key throws NullPointerException before any request leaves this method.
        objectDetailsJson.put("key", Objects.requireNonNull(objectKey));

        // The overwrite key is added only when true. TTL is added only when positive, so 600 gives
        // "ttl": 600 while 0 or -1 leaves it out.
        if (objectCreateConfigImpl.isOverwriteExisting())
            objectDetailsJson.put("overwrite", objectCreateConfigImpl.isOverwriteExisting());

        if (objectCreateConfigImpl.getTTL() > 0L)
            objectDetailsJson.put("ttl", objectCreateConfigImpl.getTTL());

        // Blank metadata, meaning null, empty or whitespace only, is left out of the request.
        if (isNotBlank(objectCreateConfigImpl.getMetaData()))
            objectDetailsJson.put("userMetadata", objectCreateConfigImpl.getMetaData());

        return objectDetailsJson;
    }

    //Converts the entity to json
    static JSONObject getAsJson(String objectKey, ObjectUpdateConfig objectUpdateConfig){

        // Same cast rule as the create overload; an update request carries only the key, an
        // optional non-blank version and an optional positive TTL.
        ObjectUpdateConfigImpl objectUpdateConfigImpl = (ObjectUpdateConfigImpl) objectUpdateConfig;

        JSONObject objectDetailsJson = new JSONObject();

        objectDetailsJson.put("key", Objects.requireNonNull(objectKey));

        if (isNotBlank(objectUpdateConfigImpl.getVersion()))
            objectDetailsJson.put("version", objectUpdateConfigImpl.getVersion());

        if (objectUpdateConfigImpl.getTTL() > 0L)
            objectDetailsJson.put("ttl", objectUpdateConfigImpl.getTTL());

        return objectDetailsJson;
    }

    //Converts the entity to json
    static JSONObject getAsJson(String objectKey, ObjectFetchConfig objectFetchConfig){

        // A fetch request carries the key, a version only when it is not blank, and retrieveMeta
        // only when that flag is true.
        ObjectFetchConfigImpl objectFetchConfigImpl = (ObjectFetchConfigImpl) objectFetchConfig;

        JSONObject objectDetailsJson = new JSONObject();

        objectDetailsJson.put("key", Objects.requireNonNull(objectKey));

        if (isNotBlank(objectFetchConfigImpl.getVersion()))
            objectDetailsJson.put("version", objectFetchConfigImpl.getVersion());

        if (objectFetchConfigImpl.isRetrieveMeta())
            objectDetailsJson.put("retrieveMeta", true);

        return objectDetailsJson;
    }

    @Override
    public String toString() {
        // Prints the cached version list as null until a version method has run, and appends the
        // whole wrapped entity.
        return "ObjectImpl{" +
                "key='" + encapsulatingZOSObject.getKey() + '\'' +
                ", version='" + encapsulatingZOSObject.getVersion() +'\'' +
                ", isOverwrite=" + encapsulatingZOSObject.isOverwrite() +
                ", ttlInSeconds=" + encapsulatingZOSObject.getTtl() +
                ", additionalMetaData=" + encapsulatingZOSObject.getObjectUserMetadata() +
                ", allVersionSummary=" + allVersionSummary +
                ", encapsulatingZOSObject=" + encapsulatingZOSObject +
                '}';
    }
}
