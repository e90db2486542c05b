/*
 * Adapts a ZOSObject to ObjectInfoWithContent: simple getters read the wrapped object directly.
 * Version queries call StratusClientAPI.listKeyVersions with the object's bucket name and key. The
 * full version list is fetched once and kept for later calls; page queries go remote each time.
 * Static getAsJson overloads turn create, update and fetch configs into request JSON, adding only
 * options that are set.
 */
package zoho.internal.commons.file.startus;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.zoho.commons.file.stratus.ObjectInfoWithContent;
import com.zoho.commons.file.stratus.VersionInfo;
import com.zoho.commons.file.stratus.config.ObjectCreateConfig;
import com.zoho.commons.file.stratus.config.ObjectFetchConfig;
import com.zoho.commons.file.stratus.config.ObjectUpdateConfig;
import com.zoho.commons.io.IOUtils;
import com.zoho.commons.util.ServiceInfoHolder;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.interfaces.api.StratusClientAPI;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

import zoho.internal.commons.file.startus.config.ObjectCreateConfigImpl;
import zoho.internal.commons.file.startus.config.ObjectFetchConfigImpl;
import zoho.internal.commons.file.startus.config.ObjectUpdateConfigImpl;

public class ObjectImpl implements ObjectInfoWithContent {

    private ObjectImpl(ZOSObject zosObject) {
        Preconditions.checkArgument(Objects.nonNull(zosObject));
        this.encapsulatingZOSObject = zosObject;
    }

    /**
     * Filled on the first call to getAllVersionsInfo or getNumberOfVersions, then reused. Later
     * version changes are not seen by this instance.
     */
    private List<VersionSummary> allVersionSummary;
    private final ZOSObject encapsulatingZOSObject;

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
    public long getUpdatedAt() {
        return encapsulatingZOSObject.getUpdatedAt();
    }

    @Override
    public long getOwner() {
        return encapsulatingZOSObject.getOwner();
    }

    @Override
    public Iterator<VersionInfo> getAllVersionsInfo() throws ZOSException {
        if (allVersionSummary == null) {
            allVersionSummary = getAllVersionSummary();
        }
        // Iterators.transform gives a lazy view that builds a VersionInfoImpl for each summary as
        // it is read. The cached list is unmodifiable, so the view cannot change it.
        return Iterators.transform(allVersionSummary.iterator(), VersionInfoImpl::new);
    }

    @Override
    public int getNumberOfVersions() throws ZOSException {
        if (allVersionSummary == null) {
            allVersionSummary = getAllVersionSummary();
        }
        // Costs one remote call at most per instance. After that it is the size of the cached
        // list.
        return allVersionSummary.size();
    }

    @Override
    public Long getContentLength() {
        return encapsulatingZOSObject.getContentLength();
    }

    @Override
    public InputStream getContentStream() {
        // Returns null when the object carries no content, for example when it was fetched for
        // metadata only. Otherwise it returns the content wrapped by IOUtils.
        return (encapsulatingZOSObject != null && encapsulatingZOSObject.getObjectContent() != null) ? IOUtils.wrap(encapsulatingZOSObject.getObjectContent()) : null;
    }


    private List<VersionSummary> getAllVersionSummary() throws ZOSException {
        var jsonObject = new JSONObject();
        jsonObject.put("bucketName", encapsulatingZOSObject.getBucket().getName());
        jsonObject.put("key", encapsulatingZOSObject.getKey());
        // No maxKeys or startAt is sent, so the listing is whatever the service returns for the
        // whole key.
        return Collections.unmodifiableList(StratusClientAPI.listKeyVersions(jsonObject));
    }

    @Override
    public List<VersionInfo> getVersionsInfoPage(int startAt, int maxKeys) throws ZOSException {
        // Example: maxKeys 0 or 501 throws IllegalArgumentException, while 1 and 500 pass.
        Preconditions.checkArgument(maxKeys >= 1 && maxKeys <= 500, "maxKeys should be between 1 and 500 inclusive");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("bucketName", encapsulatingZOSObject.getBucket().getName());
        jsonObject.put("key", encapsulatingZOSObject.getKey());
        jsonObject.put("maxKeys", maxKeys);
        // startAt is sent only when positive. Zero or a negative value asks for the first page.
        if (startAt > 0) {
            jsonObject.put("startAt", startAt);
        }
        List<VersionSummary> page = StratusClientAPI.listKeyVersions(jsonObject);
        // A null or empty page gives an empty list, never null.
        if (page == null || page.isEmpty()) {
            return Collections.emptyList();
        }
        List<VersionInfo> result = new ArrayList<>(page.size());
        for (VersionSummary vs : page) {
            result.add(new VersionInfoImpl(vs));
        }
        return Collections.unmodifiableList(result);
    }


    static ObjectImpl wrap(ZOSObject zosObject) {
        return new ObjectImpl(zosObject);
    }

    /**
     * The config is cast to the package's own class, so any other ObjectCreateConfig throws
     * ClassCastException.
     */
    static JSONObject getAsJson(String objectKey, ObjectCreateConfig objectCreateConfig) {
        var objectCreateConfigImpl = (ObjectCreateConfigImpl) objectCreateConfig;
        var objectDetailsJson = new JSONObject();
        objectDetailsJson.put("key", Objects.requireNonNull(objectKey));
        objectDetailsJson.put("enterpriseClientType", ServiceInfoHolder.getDFSClientType().getValue());
        // Overwrite is sent only when true.
        if (objectCreateConfigImpl.isOverwriteExisting()) {
            objectDetailsJson.put("overwrite", objectCreateConfigImpl.isOverwriteExisting());
        }
        // TTL is sent only when positive; zero or negative leaves it out.
        if (objectCreateConfigImpl.getTTL() > 0) {
            objectDetailsJson.put("ttl", objectCreateConfigImpl.getTTL());
        }
        // Null or blank metadata is left out.
        if (objectCreateConfigImpl.getMetaData() != null && !objectCreateConfigImpl.getMetaData().isBlank()) {
            objectDetailsJson.put("userMetadata", objectCreateConfigImpl.getMetaData());
        }
        if (objectCreateConfigImpl.hasOwner()) {
            objectDetailsJson.put("owner", objectCreateConfigImpl.getOwner());
        }
        // Compression is never sent as true; "compress" appears only, as false, when it is
        // disabled.
        if (objectCreateConfigImpl.isCompressionDisabled()) {
            objectDetailsJson.put("compress", false);
        }
        return objectDetailsJson;
    }

    /**
     * Cast to the package class as with create; key is required.
     */
    static JSONObject getAsJson(String objectKey, ObjectUpdateConfig objectUpdateConfig) {
        var objectUpdateConfigImpl = (ObjectUpdateConfigImpl) objectUpdateConfig;
        var objectDetailsJson = new JSONObject();
        objectDetailsJson.put("key", Objects.requireNonNull(objectKey));
        // Version is sent only when non-blank, and TTL only when positive.
        if (objectUpdateConfigImpl.getVersion() != null && !objectUpdateConfigImpl.getVersion().isBlank()) {
            objectDetailsJson.put("version", objectUpdateConfigImpl.getVersion());
        }
        if (objectUpdateConfigImpl.getTTL() > 0) {
            objectDetailsJson.put("ttl", objectUpdateConfigImpl.getTTL());
        }
        return objectDetailsJson;
    }

    /**
     * Same pattern for fetch: a non-blank version, and retrieveMeta only when true.
     */
    static JSONObject getAsJson(String objectKey, ObjectFetchConfig objectFetchConfig) {
        var objectFetchConfigImpl = (ObjectFetchConfigImpl) objectFetchConfig;
        var objectDetailsJson = new JSONObject();
        objectDetailsJson.put("key", Objects.requireNonNull(objectKey));
        if (objectFetchConfigImpl.getVersion() != null && !objectFetchConfigImpl.getVersion().isBlank()) {
            objectDetailsJson.put("version", objectFetchConfigImpl.getVersion());
        }
        if (objectFetchConfigImpl.isRetrieveMeta()) {
            objectDetailsJson.put("retrieveMeta", true);
        }
        return objectDetailsJson;
    }

    @Override
    public String toString() {
        // allVersionSummary prints as null until a version method has filled it. toString itself
        // makes no remote call.
        return "ObjectImpl{" +
                "key='" + encapsulatingZOSObject.getKey() + '\'' +
                ", version='" + encapsulatingZOSObject.getVersion() + '\'' +
                ", isOverwrite=" + encapsulatingZOSObject.isOverwrite() +
                ", ttlInSeconds=" + encapsulatingZOSObject.getTtl() +
                ", additionalMetaData=" + encapsulatingZOSObject.getObjectUserMetadata() +
                ", allVersionSummary=" + allVersionSummary +
                ", encapsulatingZOSObject=" + encapsulatingZOSObject + '}';
    }
}
