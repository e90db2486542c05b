/*
 * Collects object-listing options through chained setters that each return this, then turns them
 * into either the SDK's ListObjectsParams for one bucket or a JSONObject. Both conversions apply
 * the same filter: a prefix or continuation token goes out only when it is non-null and not blank,
 * and a count or offset only when it is above zero. Unset values are therefore left out rather
 * than sent as empty strings or zeros. With the defaults, toJson yields
 * {"numberOfKeys":1000,"ascendingSort":true}.
 */
package zoho.internal.commons.file.startus.config;

import com.zoho.commons.file.stratus.config.ListObjectsParams;

import org.json.JSONObject;

public class ListObjectsParamsImpl implements ListObjectsParams {
	private String prefix;
	/**
	 * Defaults to 1000; setting 0 or a negative value drops the field from both outputs.
	 */
	private int numberOfKeys = 1000;
	private int startAt = 0;
	private boolean ascendingSort = true;
	private boolean retrieveMeta = false;
	private String continuationToken;
	
	public ListObjectsParamsImpl() {
	}
	
	@Override
	public ListObjectsParams prefix(String prefix) {
		this.prefix = prefix;
		return this;
	}
	
	@Override
	public ListObjectsParams numberOfKeys(int numberOfKeys) {
		this.numberOfKeys = numberOfKeys;
		return this;
	}
	
	@Override
	public ListObjectsParams startAt(int startAt) {
		this.startAt = startAt;
		return this;
	}
	
	@Override
	public ListObjectsParams ascendingSort(boolean ascendingSort) {
		this.ascendingSort = ascendingSort;
		return this;
	}
	
	@Override
	public ListObjectsParams retrieveMeta(boolean retrieveMeta) {
		this.retrieveMeta = retrieveMeta;
		return this;
	}
	
	@Override
	public ListObjectsParams continuationToken(String continuationToken) {
		this.continuationToken = continuationToken;
		return this;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	public int getNumberOfKeys() {
		return numberOfKeys;
	}
	
	public int getStartAt() {
		return startAt;
	}
	
	public boolean isAscendingSort() {
		return ascendingSort;
	}
	
	public boolean isRetrieveMeta() {
		return retrieveMeta;
	}
	
	public String getContinuationToken() {
		return continuationToken;
	}
	
	/**
	 * ascendingSort and retrieveMeta are always passed to the builder, and the bucket name is
	 * taken from the caller rather than stored here. So numberOfKeys(0) leaves the builder's own
	 * value in place instead of requesting zero keys.
	 */
	public com.zoho.zos.commons.entity.object.ListObjectsParams toSdkParams(String bucketName) {
		com.zoho.zos.commons.entity.object.ListObjectsParams.Builder builder =
		    com.zoho.zos.commons.entity.object.ListObjectsParams.builder()
		        .withBucketName(bucketName)
		        .isAscendingSort(ascendingSort)
		        .setRetrieveMetadata(retrieveMeta);
		
		if (prefix != null && !prefix.isBlank()) {
			builder.withPrefix(prefix);
		}
		if (numberOfKeys > 0) {
			builder.setNumberOfKeys(numberOfKeys);
		}
		// startAt of 0, the default, is treated as "not set" and is not sent.
		if (startAt > 0) {
			builder.setStartAt(startAt);
		}
		if (continuationToken != null && !continuationToken.isBlank()) {
			builder.withContinuationToken(continuationToken);
		}
		
		return builder.build();
	}
	
	/**
	 * Same filtering as toSdkParams, except that retrieveMeta appears only when true, while
	 * ascendingSort is written even when false. For example, prefix "  " with startAt 5 gives
	 * {"numberOfKeys":1000,"startAt":5,"ascendingSort":true}.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		if (prefix != null && !prefix.isBlank()) {
			json.put("prefix", prefix);
		}
		if (numberOfKeys > 0) {
			json.put("numberOfKeys", numberOfKeys);
		}
		if (startAt > 0) {
			json.put("startAt", startAt);
		}
		json.put("ascendingSort", ascendingSort);
		if (retrieveMeta) {
			json.put("retrieveMeta", true);
		}
		if (continuationToken != null && !continuationToken.isBlank()) {
			json.put("continuationToken", continuationToken);
		}
		return json;
	}
	
}
