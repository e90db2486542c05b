/*
 * Holds the registry of named shard categories. The constructor copies the given map, lets each
 * category that implements Initializes set itself up, and only then keeps an unmodifiable view, so
 * later changes to the caller's map are not seen.
 */
package zoho.internal.commons.cache.shards;

import com.zoho.commons.Initializes;
import com.zoho.commons.cache.shards.Category;
import com.zoho.commons.cache.shards.ShardsHandler;
import com.zoho.commons.exception.ZCLException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ShardsHandlerImpl extends ShardsHandler {

	private final Map<String, Category> shardCategoryMap;

	public ShardsHandlerImpl(Map<String, Category> shardCategoryMap) {
		// Sized to the entry count with load factor 1, so putAll never resizes the table.
		Map<String, Category> categoryMap = new HashMap<>(shardCategoryMap.size(), 1f);
		categoryMap.putAll(shardCategoryMap);
		initializeCategories(categoryMap);
		this.shardCategoryMap = Collections.unmodifiableMap(categoryMap);
	}

	/**
	 * An exception from any category's initialize propagates out of the constructor.
	 */
	protected void initializeCategories(Map<String, Category> categoryMap) {
		categoryMap.values().forEach(category -> {
			if (category instanceof Initializes) {
				((Initializes) category).initialize();
			}
		});
	}

	@Override
	public <T extends Category> T getCategoryByName(String categoryName) {
		// Unchecked cast: asking for the wrong subtype fails with ClassCastException at the
		// caller's assignment, not here. A null name throws NullPointerException.
		T category = (T) shardCategoryMap.get(Objects.requireNonNull(categoryName));
		if (Objects.isNull(category)) {
			throw new ZCLException("[ZCL-Shards] Category " + categoryName + "  not configured");
		}
		return category;
	}

	@Override
	public boolean isCategoryRegistered(String categoryName) {
		return shardCategoryMap.containsKey(categoryName);
	}
}
