/*
 * Receives a MonitoringConfigurations key and a query string, the same pair that
 * QueryMonitor.preExecutionForQuery sends to the "methodMonitor" producer, and appends the query
 * text to a DirectBufferWrapper kept per key in a static map. process creates a key's buffer on
 * its first query, sized to that query's length, and puts later queries into the same buffer.
 * removeByteBuffer drops a key's entry.
 */
package com.zoho.commons.methodmonitor.client;

import com.zoho.commons.queue.consumer.Processor;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryConsumer implements Processor {

   private static final Logger LOGGER = Logger.getLogger(QueryConsumer.class.getName());

   private static Map<MonitoringConfigurations, DirectBufferWrapper> requestVsByteBuffer = new HashMap<MonitoringConfigurations, DirectBufferWrapper>();

   @Override
   public String getDataSpaceName(Object key, Object message) throws Exception {

      return null;

   }

   @Override
   public void process(Object key, Object message) throws Exception {

      // The casts sit outside the try block, so a key or message of another type is thrown to the
      // caller instead of being logged.
      MonitoringConfigurations monitoringConfigurations = (MonitoringConfigurations) key;

      String query = (String)message;

      // A failure while creating or filling the buffer is logged and not rethrown, so that query's
      // text is lost but the consumer keeps running.
      try {

         DirectBufferWrapper buffer = getByteBuffer( monitoringConfigurations );

         if ( buffer == null ) {
            buffer = new DirectBufferWrapper( query.length() );
            putByteBuffer( monitoringConfigurations, buffer );
         }

         buffer.put( query );

      } catch (Exception e) {

         LOGGER.log(Level.SEVERE, "Exception in queryConsumer" , e);

      }

   }

   public static DirectBufferWrapper getByteBuffer( MonitoringConfigurations monitoringConfigurations ) {

      if ( requestVsByteBuffer.containsKey( monitoringConfigurations ) ) {

         return requestVsByteBuffer.get( monitoringConfigurations );

      } else {

         return null;

      }

   }

   public static void putByteBuffer( MonitoringConfigurations monitoringConfigurations, DirectBufferWrapper buffer ) {

      requestVsByteBuffer.put(monitoringConfigurations, buffer);

   }

   public static void removeByteBuffer( MonitoringConfigurations monitoringConfigurations ) {

      if ( requestVsByteBuffer.containsKey( monitoringConfigurations ) ) {
         requestVsByteBuffer.put( monitoringConfigurations, null );
         requestVsByteBuffer.remove( monitoringConfigurations );
      }

   }

}
