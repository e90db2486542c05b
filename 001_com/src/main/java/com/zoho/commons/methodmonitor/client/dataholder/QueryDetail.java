/*
 * Describes one executed query. Its index, length, start time and issuing method come in through
 * the constructor, while duration, sasId and cluster address are filled in afterwards by setters.
 */
package com.zoho.commons.methodmonitor.client.dataholder;

public class QueryDetail {
    private int queryIndex;
    private int queryLength;
    private long sasId;
    private String clusterIp;
    private long queryDuration;
    /**
     * Boxed so a setter can clear it; the constructor autoboxes the long, so it is not null right
     * after construction.
     */
    private Long startTime;
    private MethodDetailsWrapper methodObj;
    
    public QueryDetail(int queryIndex,int queryLength, long startTime, MethodDetailsWrapper methodObj) {
        this.queryIndex = queryIndex;
        this.queryLength = queryLength;
        this.startTime = startTime;
        this.methodObj = methodObj;
    }

    public int getQueryIndex() {
        return queryIndex;
    }

    public void setQueryIndex(int queryIndex) {
        this.queryIndex = queryIndex;
    }

    public int getQueryLength() {
        return queryLength;
    }

    public void setQueryLength(int queryLength) {
        this.queryLength = queryLength;
    }

    public long getSasId() {
        return sasId;
    }

    public void setSasId(long sasId) {
        this.sasId = sasId;
    }
    
    public String getClusterIp() {
        return clusterIp;
    }
    
    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }
    
    public long getQueryDuration() {
        return queryDuration;
    }
    
    public void setQueryDuration(long queryDuration) {
        this.queryDuration = queryDuration;
    }
    
    public Long getStartTime() {
        return startTime;
    }
    
    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }
    
    public String getMethodName() {
        // Joins package, class and method as "pkg.Cls#m": package a.b, class C and method run give
        // "a.b.C#run". Returns null when no method object was given.
        if(methodObj!=null) {
            return methodObj.getPackageName()+"."+methodObj.getClassName()+"#"+methodObj.getMethodName();
        }
        return null;
    }
}
