/*
 * Records one executed query: where its text starts in the request's captured query text, its
 * stored length, its start time and measured duration in nanoseconds, the SASThreadLocal user id
 * and cluster IP, and the method it is credited to.
 */
package com.zoho.commons.methodmonitor.client;

public class QueryDetails {

   private long queryDuration;
   private Long startTime;
   private int queryIndex;
   private int queryLength;
   private long sasId;
   private String clusterIp;
   private MethodDetailsWrapper methodObj;

   /**
    * As QueryMonitor passes it, queryLength is one less than the string length: a 10-character
    * query at offset 20 gets index 20 and length 9.
    */
   public QueryDetails( int queryIndex, int queryLength, long startTime, MethodDetailsWrapper methodObj ) {

      super();
      this.queryIndex = queryIndex;
      this.startTime = startTime;
      this.queryLength = queryLength;
      this.methodObj = methodObj;

   }

   public long getQueryDuration() {
      return this.queryDuration;
   }

   public void setQueryDuration( long queryDurationInNanos ) {
      this.queryDuration = queryDurationInNanos;
   }

   public Long getStartTime() {
      return this.startTime;
   }

   public void setStartTime( Long startTime ) {
      this.startTime = startTime;
   }

   public int getQueryIndex() {
      return this.queryIndex;
   }

   public void setQueryIndex( int queryIndex ) {
      this.queryIndex = queryIndex;
   }

   public int getQueryLength() {
      return this.queryLength;
   }

   public void setQueryLength( int queryLength ) {
      this.queryLength = queryLength;
   }

   public long getSasId() {
      return this.sasId;
   }

   public void setSasId( long sasId ) {
      this.sasId = sasId;
   }

   public String getClusterIp() {
      return this.clusterIp;
   }

   public void setClusterIp( String clusterIp ) {
      this.clusterIp = clusterIp;
   }

   /**
    * Formats the credited method as "package.Class#method", or returns null when no method frame
    * was on the call stack when the query started.
    */
   public String getMethodName() {

      if ( this.methodObj != null ) {
         return this.methodObj.getPackageName() + "." + this.methodObj.getClassName() + "#" + this.methodObj.getMethodName();
      } else {
         return null;
      }

   }

}
