/*
 * Reads and writes Redis values through shard categories: each key is routed to a RedisShard by
 * its category, and a JJedis connection for that shard is taken from the RedisConnectionHandler
 * per call or per batch and closed afterwards. Bulk writes group pairs by shard and send them in
 * chunks of at most multiGetSetLimit pairs. Bulk reads return a lazy iterator that groups keys by
 * shard and queries Redis one batch at a time as results are consumed. computeIfAbsent reads one
 * key and, on a miss, hands a connection supplier to the caller's function; getDbSizeStat reports
 * the key count of each distinct shard.
 */
package zoho.internal.commons.cache;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterators;
import com.google.common.collect.Multimap;
import com.zoho.commons.cache.RedisAccessApi;
import com.zoho.commons.cache.redis.JJedis;
import com.zoho.commons.cache.redis.RedisConnectionHandler;
import com.zoho.commons.cache.redis.RedisKey;
import com.zoho.commons.cache.shards.ShardsHandler;
import com.zoho.commons.cache.shards.redis.RedisCategory;
import com.zoho.commons.cache.shards.redis.RedisShard;
import com.zoho.commons.cache.shards.redis.ShardedRedisCategory;
import com.zoho.commons.util.PropertiesUtil.ZCLProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RedisAccessApiImpl extends RedisAccessApi {

  private final RedisConnectionHandler redisConnectionHandler;
  private final ShardsHandler shardsHandler;
  /**
   * Maximum number of keys sent in one setMulti or getMulti call; it must be positive, since
   * Guava's Iterators.partition and RedisShardResultIterator reject a size below 1.
   */
  private final int multiGetSetLimit;

  public RedisAccessApiImpl() {
    this.redisConnectionHandler = RedisConnectionHandler.getInstance();
    this.shardsHandler = ShardsHandler.getInstance();
    this.multiGetSetLimit = ZCLProperties.getInt("redis.multi.operation.batch.limit");
  }

  /**
   * Same wiring as the default constructor, but the collaborators and limit come from the caller
   * instead of the singletons and the property.
   */
  protected RedisAccessApiImpl(RedisConnectionHandler redisConnectionHandler, ShardsHandler shardsHandler, int multiGetSetLimit) {
    this.redisConnectionHandler = redisConnectionHandler;
    this.shardsHandler = shardsHandler;
    this.multiGetSetLimit = multiGetSetLimit;
  }

  private RedisCategory getShardCategoryByName(String shardCategoryName) {
    // The cast requires the named category to be Redis-backed; any other category fails here with
    // ClassCastException.
    return (RedisCategory) shardsHandler.getCategoryByName(shardCategoryName);
  }

  @Override
  public JJedis connectToRedisShardCategory(String shardCategoryName, String key) {
    return connectToRedisShardCategory(getShardCategoryByName(shardCategoryName), key);
  }

  @Override
  public JJedis connectToRedisShardCategory(String shardCategoryName, RedisKey key) {
    return connectToRedisShardCategory(getShardCategoryByName(shardCategoryName), key);
  }

  @Override
  public JJedis connectToRedisShardCategory(RedisCategory redisCategory, String key) {
    // Picks the shard from the key and returns an open connection that the caller must close;
    // every method in this class does so with try-with-resources.
    return redisConnectionHandler.getRedisConnection(redisCategory.computeShardForKey(key));
  }

  @Override
  public JJedis connectToRedisShardCategory(RedisCategory shardCategory, RedisKey key) {
    return redisConnectionHandler.getRedisConnection(shardCategory.computeShardForKey(key));
  }

  @Override
  public void setMulti(String shardCategoryName, Iterator<Pair<RedisKey, byte[]>> keyValuePairIterator) {
    Preconditions.checkArgument(StringUtils.isNotBlank(shardCategoryName));
    setMulti(getShardCategoryByName(shardCategoryName), keyValuePairIterator);
  }

  @Override
  public void setMulti(RedisCategory redisCategory, Iterator<Pair<RedisKey, byte[]>> keyValuePairIterator) {
    Preconditions.checkNotNull(redisCategory);
    // An empty iterator is rejected up front, so every later path has at least one pair.
    Preconditions.checkArgument(keyValuePairIterator != null && keyValuePairIterator.hasNext());
    // A sharded category sends each pair to the shard of its key and writes each shard in its own
    // chunks; any other category sends all pairs to one shard without looking at keys.
    if (redisCategory instanceof ShardedRedisCategory) {
      Multimap<RedisShard, Pair<RedisKey, byte[]>> redisShardsAndRespectiveKeyValuePair = splitShardWisePairs(redisCategory, keyValuePairIterator);
      redisShardsAndRespectiveKeyValuePair.asMap().forEach((redisShard, pairs) -> setMulti(redisShard, pairs.iterator()));
    } else {
      // The key is null because no per-key routing is done on this path; the returned shard
      // receives the whole batch.
      RedisShard onlyRedisShard = redisCategory.computeShardForKey((String) null);
      setMulti(onlyRedisShard, keyValuePairIterator);
    }
  }

  protected Multimap<RedisShard, Pair<RedisKey, byte[]>> splitShardWisePairs(RedisCategory redisCategory, Iterator<Pair<RedisKey, byte[]>> keyValuePairIterator) {
    Multimap<RedisShard, Pair<RedisKey, byte[]>> redisShardsAndRespectiveKeyValuePair = ArrayListMultimap.create();
    // Throws NullPointerException on a null pair or key; the iterator is fully consumed before any
    // write, so a bad pair stops the call before anything reaches Redis.
    keyValuePairIterator.forEachRemaining(pair -> redisShardsAndRespectiveKeyValuePair.put(redisCategory.computeShardForKey(Objects.requireNonNull(Objects.requireNonNull(pair).getKey())), pair));
    return redisShardsAndRespectiveKeyValuePair;
  }

  /**
   * Chunks never split a pair: the flattened stream runs key, value, key, value and each chunk
   * holds an even count. With limit 3 and 7 pairs, 14 arrays go out as chunks of 6, 6 and 2 in
   * three setMulti calls, each on its own connection, and a failing chunk leaves earlier chunks
   * already written.
   */
  protected void setMulti(RedisShard redisShard, Iterator<Pair<RedisKey, byte[]>> keyValuePairIterator) {
    Preconditions.checkNotNull(redisShard);

    // Partition into chunks of multiGetSetLimit pairs (*2 since each pair yields a key and a value)
    Iterators.partition(new KeyValueToByteArrayTransformIterator(keyValuePairIterator), multiGetSetLimit * 2).forEachRemaining(keyValuesCombined -> {
      // Convert the List<byte[]> to byte[][]
      byte[][] toRedis = keyValuesCombined.toArray(new byte[0][0]);

      // Get the Jedis connection
      try (JJedis jedis = redisConnectionHandler.getRedisConnection(redisShard)) {
        // Ask Jedis to set byte[][] data to Redis instance
        jedis.setMulti(toRedis);
      }
    });
  }

  /**
   * Flattens pairs into alternating key and value bytes: (k1,v1),(k2,v2) yields k1's
   * getKeyToRedis() bytes, v1, k2's bytes, v2; moveToNextPair is true when a key is due and false
   * while the current pair's value is still owed.
   */
  protected static class KeyValueToByteArrayTransformIterator implements Iterator<byte[]> {

    private final Iterator<Pair<RedisKey, byte[]>> keyValuePairIterator;
    private Pair<RedisKey, byte[]> currentPair;
    private boolean moveToNextPair = true;

    protected KeyValueToByteArrayTransformIterator(Iterator<Pair<RedisKey, byte[]>> keyValuePairIterator) {
      Preconditions.checkArgument(keyValuePairIterator != null && keyValuePairIterator.hasNext());
      this.keyValuePairIterator = keyValuePairIterator;
    }

    @Override
    public boolean hasNext() {
      // True while a value is owed, or while the source has another pair when a key is due; the
      // first clause covers the state before any pair has been read.
      return (currentPair == null && keyValuePairIterator.hasNext()) || (moveToNextPair && keyValuePairIterator.hasNext()) || (!moveToNextPair);
    }

    @Override
    public byte[] next() {
      if (currentPair == null || moveToNextPair) {
        // A new pair is pulled only when a key is due, so the value returned on the following call
        // belongs to the same pair.
        currentPair = Objects.requireNonNull(keyValuePairIterator.next());
      }

      // Converting RedisKey to byte[] if moveToNextPair == true, else outputting the pair's value
      if (moveToNextPair) {
        moveToNextPair = false;
        // Key bytes come from String.getBytes(), the platform default charset; a null pair, key,
        // key string or value throws NullPointerException.
        return Objects.requireNonNull(Objects.requireNonNull(currentPair.getKey()).getKeyToRedis()).getBytes();
      } else {
        moveToNextPair = true;
        return Objects.requireNonNull(currentPair.getValue());
      }
    }
  }

  @Override
  public Iterator<Pair<RedisKey, byte[]>> getMulti(String shardCategoryName, Iterator<RedisKey> keysIterator) {
    Preconditions.checkArgument(StringUtils.isNotBlank(shardCategoryName));
    return getMulti(getShardCategoryByName(shardCategoryName), keysIterator);
  }

  @Override
  public Iterator<Pair<RedisKey, byte[]>> getMulti(RedisCategory redisCategory, Iterator<RedisKey> keysIterator) {
    Preconditions.checkNotNull(redisCategory);
    // Only the arguments are checked here; Redis is queried later, as the returned iterator is
    // read.
    Preconditions.checkArgument(keysIterator != null && keysIterator.hasNext());
    // On a sharded category results come out grouped by shard, in the grouping map's order and in
    // input order within each shard; a single shard keeps full input order.
    if (redisCategory instanceof ShardedRedisCategory) {
      return createMultipleRedisShardResultIterator(redisCategory, keysIterator);
    } else {
      return createSingleShardResultIterator(redisCategory, keysIterator);
    }

  }

  protected Multimap<RedisShard, RedisKey> splitShardWiseKeys(RedisCategory redisCategory, Iterator<RedisKey> keysIterator) {
    Multimap<RedisShard, RedisKey> redisShardMultimap = ArrayListMultimap.create();
    // Consumes every key eagerly, so the caller's iterator is exhausted before any Redis call; a
    // null key throws NullPointerException.
    keysIterator.forEachRemaining(key -> redisShardMultimap.put(redisCategory.computeShardForKey(Objects.requireNonNull(key)), key));
    return redisShardMultimap;
  }

  protected MultipleRedisShardResultIterator createMultipleRedisShardResultIterator(RedisCategory redisCategory, Iterator<RedisKey> keysIterator) {
    // Guava asMap views never expose an empty collection, so each shard's key iterator passes the
    // non-empty check of RedisShardResultIterator.
    return new MultipleRedisShardResultIterator(splitShardWiseKeys(redisCategory, keysIterator).asMap().entrySet().iterator());
  }

  protected RedisShardResultIterator createSingleShardResultIterator(RedisCategory redisCategory, Iterator<RedisKey> keysIterator) {
    return new RedisShardResultIterator(redisCategory.computeShardForKey((String) null), keysIterator, multiGetSetLimit);
  }

  /**
   * Chains one RedisShardResultIterator per shard and opens the next one only when the current one
   * is used up, so shards are queried one after another as results are consumed.
   */
  protected class MultipleRedisShardResultIterator implements Iterator<Pair<RedisKey, byte[]>> {

    private final Iterator<Map.Entry<RedisShard, Collection<RedisKey>>> redisShardsAndKeysIterator;

    private Iterator<Pair<RedisKey, byte[]>> currentShardIterator;

    private MultipleRedisShardResultIterator(Iterator<Map.Entry<RedisShard, Collection<RedisKey>>> redisShardsAndKeysIterator) {
      Preconditions.checkArgument(redisShardsAndKeysIterator != null && redisShardsAndKeysIterator.hasNext());
      this.redisShardsAndKeysIterator = redisShardsAndKeysIterator;
    }

    @Override
    public boolean hasNext() {
      // Because every shard has at least one key, an unopened next shard always promises at least
      // one result.
      return (currentShardIterator == null && redisShardsAndKeysIterator.hasNext()) || (currentShardIterator != null && (currentShardIterator.hasNext() || redisShardsAndKeysIterator.hasNext()));
    }

    @Override
    public Pair<RedisKey, byte[]> next() {
      checkConditionAndFetchNextShard();
      return currentShardIterator.next();
    }

    private void checkConditionAndFetchNextShard() {
      if ((currentShardIterator == null || !currentShardIterator.hasNext()) && redisShardsAndKeysIterator.hasNext()) {
        fetchNextShard();
      }
    }

    private void fetchNextShard() {
      Map.Entry<RedisShard, Collection<RedisKey>> nextShard = redisShardsAndKeysIterator.next();
      currentShardIterator = constructRedisShardResultIterator(nextShard.getKey(), nextShard.getValue().iterator());
    }

    private RedisShardResultIterator constructRedisShardResultIterator(RedisShard redisShard, Iterator<RedisKey> keysIterator) {
      return new RedisShardResultIterator(redisShard, keysIterator, multiGetSetLimit);
    }

  }

  /**
   * Fetches one shard's values in batches of at most batchLimit keys, asking Redis for a batch
   * only when the previous batch's results are used up; with batchLimit 2 and keys a, b, c, the
   * first next() queries a and b and the third queries c.
   */
  protected class RedisShardResultIterator implements Iterator<Pair<RedisKey, byte[]>> {
    private final RedisShard redisShard;
    private final Iterator<List<RedisKey>> batchOfKeys;

    /**
     * Reused across batches; clearing it is only done once the previous results iterator is
     * exhausted, since a new batch is fetched only then.
     */
    private ArrayList<Pair<RedisKey, byte[]>> results;
    private Iterator<Pair<RedisKey, byte[]>> currentResultBatchIterator;

    private RedisShardResultIterator(RedisShard redisShard, Iterator<RedisKey> keysIterator, int batchLimit) {
      Preconditions.checkArgument(keysIterator != null && keysIterator.hasNext());
      Preconditions.checkArgument(batchLimit > 0);
      this.redisShard = Objects.requireNonNull(redisShard);
      this.batchOfKeys = Iterators.partition(keysIterator, batchLimit);
    }

    @Override
    public boolean hasNext() {
      return (currentResultBatchIterator == null && batchOfKeys.hasNext()) || (currentResultBatchIterator != null && (currentResultBatchIterator.hasNext() || batchOfKeys.hasNext()));
    }

    @Override
    public Pair<RedisKey, byte[]> next() {
      checkConditionAndFetchNewBatch();
      return currentResultBatchIterator.next();
    }

    private void checkConditionAndFetchNewBatch() {
      if ((currentResultBatchIterator == null || !currentResultBatchIterator.hasNext()) && batchOfKeys.hasNext()) {
        fetchNewBatchFromRedis();
      }
    }

    private void fetchNewBatchFromRedis() {
      // Getting the new batch to fetch from Redis
      List<RedisKey> nextBatchToFetch = getNextBatchOfKeys();

      // Convert the redis keys to byte[][] for Jedis
      byte[][] inputKeysToRedis = getBytes(nextBatchToFetch);

      Collection<byte[]> valuesFromRedis;

      // Get the Jedis connection
      try (JJedis jedis = redisConnectionHandler.getRedisConnection(redisShard)) {
        // Ask Jedis to get the values for the keys
        valuesFromRedis = jedis.getMulti(inputKeysToRedis);
      }

      // Process the result
      processResults(nextBatchToFetch, valuesFromRedis);
    }

    protected byte[][] getBytes(List<RedisKey> keys) {
      byte[][] bytes = new byte[keys.size()][];
      for (int i = 0; i < keys.size(); i++) {
        // Uses the same key string and default charset as the write path, so keys written by
        // setMulti are read back under the same bytes.
        bytes[i] = Objects.requireNonNull(Objects.requireNonNull(keys.get(i)).getKeyToRedis()).getBytes();
      }
      return bytes;
    }

    private void processResults(List<RedisKey> fetchedBatchKeys, Collection<byte[]> valuesFromRedis) {
      Iterator<RedisKey> fetchedBatchKeysIterator = fetchedBatchKeys.iterator();
      Iterator<byte[]> valuesFromRedisIterator = valuesFromRedis.iterator();

      if (results == null) {
        results = new ArrayList<>(fetchedBatchKeys.size());
      } else {
        results.clear();
      }

      // Pairs keys and values by position; the do-while calls next() on both before any test, so
      // an empty value collection throws NoSuchElementException.
      do {
        results.add(Pair.of(fetchedBatchKeysIterator.next(), valuesFromRedisIterator.next()));
        // Throws IllegalStateException when Redis returns more values than keys; with fewer values
        // the loop stops at the last value and the batch's remaining keys get no pair.
        Preconditions.checkState(fetchedBatchKeysIterator.hasNext() || !valuesFromRedisIterator.hasNext());
      } while (fetchedBatchKeysIterator.hasNext() && valuesFromRedisIterator.hasNext());

      currentResultBatchIterator = results.iterator();
    }

    private List<RedisKey> getNextBatchOfKeys() {
      return batchOfKeys.next();
    }

  }

  @Override
  public String computeIfAbsent(String shardCategoryName, String key, Function<Supplier<JJedis>, String> valueSettingFunction) {
    return computeIfAbsent(getShardCategoryByName(shardCategoryName), key, valueSettingFunction);
  }

  @Override
  public String computeIfAbsent(RedisCategory redisCategory, String key, Function<Supplier<JJedis>, String> valueSettingFunction) {
    Preconditions.checkNotNull(redisCategory);
    Preconditions.checkArgument(StringUtils.isNotBlank(key));
    Preconditions.checkNotNull(valueSettingFunction);
    // The shard is computed once, so the read and any connection the supplier opens address the
    // same shard.
    RedisShard redisShard = redisCategory.computeShardForKey(key);
    String valueFromRedis;
    try (JJedis jedis = redisConnectionHandler.getRedisConnection(redisShard)) {
      valueFromRedis = jedis.get(key);
    }
    // A null reply means the key has no value; the function then receives a supplier whose every
    // call asks the handler for a new connection to that shard, and its return value becomes the
    // result. This method writes nothing itself, and the read connection is already closed when
    // the function runs.
    if (valueFromRedis == null) {
      valueFromRedis = valueSettingFunction.apply(() -> redisConnectionHandler.getRedisConnection(redisShard));
    }
    return valueFromRedis;
  }

  @Override
  public String computeIfAbsent(String shardCategoryName, RedisKey key, Function<Supplier<JJedis>, String> valueSettingFunction) {
    return computeIfAbsent(getShardCategoryByName(shardCategoryName), key, valueSettingFunction);
  }

  @Override
  public String computeIfAbsent(RedisCategory redisCategory, RedisKey key, Function<Supplier<JJedis>, String> valueSettingFunction) {
    Preconditions.checkNotNull(redisCategory);
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(valueSettingFunction);
    RedisShard redisShard = redisCategory.computeShardForKey(key);
    // Reads by getKeyToRedis(), the same string the bulk methods send; the miss handling matches
    // the String-key variant above.
    String keyToRedis = key.getKeyToRedis();
    String valueFromRedis;
    try (JJedis jedis = redisConnectionHandler.getRedisConnection(redisShard)) {
      valueFromRedis = jedis.get(keyToRedis);
    }
    if (valueFromRedis == null) {
      valueFromRedis = valueSettingFunction.apply(() -> redisConnectionHandler.getRedisConnection(redisShard));
    }
    return valueFromRedis;
  }

  @Override
  public Iterator<Pair<RedisShard, Long>> getDbSizeStat(RedisCategory redisCategory) {
    Preconditions.checkNotNull(redisCategory);
    if (redisCategory instanceof ShardedRedisCategory) {
      List<Pair<RedisShard, Long>> results = new ArrayList<>(((ShardedRedisCategory) redisCategory).getNumberOfShards());
      for (int i = 0; i < ((ShardedRedisCategory) redisCategory).getNumberOfShards(); i++) {
        // Shards are listed by index, so a shard holding several slots is seen several times; e.g.
        // slots A, A, B give entries for A and B in first-seen order, with one dbSize call each,
        // and the noneMatch scan makes this quadratic in slots.
        RedisShard redisShard = ((ShardedRedisCategory) redisCategory).getShardByIndex(i);
        // A weighted category repeats a shard once per weight unit; each shard is reported once.
        if (results.stream().noneMatch(result -> result.getKey().equals(redisShard))) {
          results.add(Pair.of(redisShard, getDBSizeForShard(redisShard)));
        }
      }
      return results.iterator();
    } else {
      // A non-sharded category reports a single entry, for the shard returned for a null key as in
      // setMulti.
      RedisShard redisShard = redisCategory.computeShardForKey((String) null);
      return Iterators.singletonIterator(Pair.of(redisShard, getDBSizeForShard(redisShard)));
    }
  }

  private Long getDBSizeForShard(RedisShard redisShard) {
    // A null shard throws NullPointerException before any connection is taken; otherwise the value
    // of dbSize() on a fresh connection is returned.
    try (JJedis jedis = redisConnectionHandler.getRedisConnection(Objects.requireNonNull(redisShard))) {
      return jedis.dbSize();
    }
  }
}
