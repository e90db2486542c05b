/*
 * Runs a set of ZQueue listeners for one PQTopicInfo, one per consumer thread. initListeners fills
 * the array with PQMessageListener instances, start hands each one to ConsumerManager, and
 * shutdown closes them. Two flags track state: hasStarted guards against repeated start or
 * shutdown, and listenersClosed makes the next start rebuild the listeners after a shutdown. The
 * constructor only allocates the array, so initListeners must run before the first start.
 */
package com.zoho.commons.queue.consumer;

import com.zoho.commons.queue.PQTopicInfo;
import com.zoho.commons.queue.exception.ZCLQueueRuntimeException;
import com.zoho.queue.agent.consumer.ConsumerManager;
import com.zoho.queue.agent.consumer.ZQSimplifiedMessageListener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Typed as byte[] because records arrive raw; each listener turns them into K and V with the
 * topic's serializers.
 */
public class PQConsumer<K,V> extends Consumer<byte[], byte[]> {

  private static final Logger LOGGER = Logger.getLogger(PQConsumer.class.getName());
  private final ZQSimplifiedMessageListener[] simplifiedListeners;
  private final PQTopicInfo<K, V> pqTopicInfo;
  /**
   * Toggled by start and shutdown, so a consumer can be stopped and started again.
   */
  private boolean hasStarted = false;
  private boolean listenersClosed = false;

  public PQConsumer(final PQTopicInfo<K,V> pqTopicInfo) {
    super(pqTopicInfo.getConsumerInfo().getThreadCount());
    this.pqTopicInfo = pqTopicInfo;
    // Sized from threadCount; entries stay null until initListeners fills them.
    this.simplifiedListeners = new ZQSimplifiedMessageListener[threadCount];
  }

  public void initListeners() {
    try {
      // Each slot gets its own listener built from the same topic info. The listener constructor
      // declares Exception, and any failure is rethrown unchecked as CANNOT_INITIALIZE_CONSUMER.
      for (int i = 0; i < threadCount; i++) {
        simplifiedListeners[i] = new PQMessageListener<K, V>(pqTopicInfo);
      }
      LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers has been initialized for topic {0}. Consumer Count = {1}", new Object[]{pqTopicInfo.getName(), threadCount});
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers has not been initialized for topic " + pqTopicInfo.getName(), e);
      throw new ZCLQueueRuntimeException(ZCLQueueRuntimeException.QueueErrorCode.CANNOT_INITIALIZE_CONSUMER, "[ZCL-Queue] Consumers has not been initialized for topic " + pqTopicInfo.getName(), e);
    }
  }

  @Override
  public void start() {
    if (!hasStarted) {
      // Listeners closed by shutdown are not restarted; fresh ones replace them first.
      if (listenersClosed) {
        initListeners();
        listenersClosed = false;
      }
      // The same array is used, so each started listener is one shutdown will later close.
      for (final ZQSimplifiedMessageListener simplifiedListener : simplifiedListeners) {
        ConsumerManager.startSimplifiedMessageListener(simplifiedListener);
      }
      hasStarted = true;
      LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers has been started for ZQueue topic {0}. Consumer Count = {1}", new Object[]{pqTopicInfo.getName(), threadCount});
    } else {
      LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers has already been started for ZQueue topic {0}. Consumer Count = {1}", new Object[]{pqTopicInfo.getName(), threadCount});
    }
  }

  @Override
  public void shutdown() {
    // Closing happens only when started, so a shutdown before start or a second shutdown only
    // logs.
    if (hasStarted) {
      for (final ZQSimplifiedMessageListener listener : simplifiedListeners) {
        listener.close();
      }
      // Resetting the flag lets a later start run again, and it creates fresh listener
      // instances in place of these closed ones.
      listenersClosed = true;
      hasStarted = false;
      LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers has been shutdown for topic {0}. Consumer Count = {1}", new Object[]{pqTopicInfo.getName(), threadCount});
    } else {
      LOGGER.log(Level.SEVERE, "[ZCL-Queue] Consumers have not been started and hence skipping shutdown for topic {0}. Consumer Count = {1}", new Object[]{pqTopicInfo.getName(), threadCount});
    }
  }
}
