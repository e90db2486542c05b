/*
 * Measures one request's resource use on a single thread. start snapshots the thread's allocated
 * bytes and CPU time, the wall clock, and the instrument request's log id and start time. complete
 * turns those snapshots into differences, adds the host and end time to the server logs, tallies
 * remote calls by type code, and reads the status and method when the servlet objects are given.
 * complete returns false if anything throws, and always drops the bean and thread references, so
 * it must follow start, and a repeat call fails and returns false.
 */
package com.zoho.commons.metrics;

import com.sun.management.ThreadMXBean;
import com.zoho.instrument.Call;
import com.zoho.instrument.InstrumentManager;
import com.zoho.instrument.Request;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ZCLRequest {

    private static final Logger LOGGER = Logger.getLogger(ZCLRequest.class.getName());

    /**
     * These two-letter codes are compared with Call.getCallType; calls with any other code count
     * only toward totalNoOfCalls.
     */
    private static final String SQL_CALL_TYPE_KEY = "SQ";
    private static final String REDIS_CALL_TYPE_KEY = "RE";
    private static final String CASSANDRA_CALL_TYPE_KEY = "CA";
    private static final String DFS_CALL_TYPE_KEY = "DF";
    private static final String HTTP_CALL_TYPE_KEY = "HT";

    private int statusCode;
    private String method;
    /**
     * This holds the starting CPU nanoseconds until complete replaces it with the elapsed
     * milliseconds.
     */
    private long cpuTime;
    /**
     * This is copied from the instrument request and stays 0 when there is none.
     */
    private long startTime;
    /**
     * This holds the start time in epoch milliseconds until complete replaces it with the elapsed
     * milliseconds, e.g. 1,000 then 1,250 gives 250.
     */
    private long responseTime;
    private long memoryAllocated;
    private int noOfSqlCalls;
    private int noOfRedisCalls;
    private int noOfDfsCalls;
    private int noOfCassandraCalls;
    private int noOfHttpCalls;
    private int totalNoOfCalls;
    private long sqlTime;
    private long redisTime;
    private long dfsTime;
    private long cassandraTime;
    private long httpTime;
    private JSONObject serverLogs;

    private ThreadMXBean threadMXBean;
    private Thread currentThread;

    ZCLRequest(ThreadMXBean threadMXBean, Thread thread) {
        this.threadMXBean = threadMXBean;
        this.currentThread = thread;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMethod() {
        return method;
    }

    public long getCpuTime() {
        return cpuTime;
    }
    public long getStartTime() {
        return startTime;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public long getMemoryAllocated() {
        return memoryAllocated;
    }

    public int getNoOfSqlCalls() {
        return noOfSqlCalls;
    }

    public int getNoOfRedisCalls() {
        return noOfRedisCalls;
    }

    public int getNoOfDfsCalls() {
        return noOfDfsCalls;
    }

    public int getNoOfCassandraCalls() {
        return noOfCassandraCalls;
    }

    public int getNoOfHttpCalls() {
        return noOfHttpCalls;
    }
    public int getTotalNoOfCalls() {
        return totalNoOfCalls;
    }
    public long getSqlTime() {
        return sqlTime;
    }

    public long getRedisTime() {
        return redisTime;
    }

    public long getDfsTime() {
        return dfsTime;
    }

    public long getCassandraTime() {
        return cassandraTime;
    }

    public long getHttpTime() {
        return httpTime;
    }
    
    public JSONObject getServerLogs(){
    	return serverLogs;
    }

    void start() {
        // ThreadMXBean returns -1 for these readings when allocation or CPU-time measurement is
        // unsupported or disabled.
        this.memoryAllocated = this.threadMXBean.getThreadAllocatedBytes(currentThread.getId());
        this.cpuTime = this.threadMXBean.getThreadCpuTime(currentThread.getId());
        this.responseTime = System.currentTimeMillis();
        Request request=InstrumentManager.getCurrentRequest();
        // The log object is always created, so complete can add entries to it even when there is
        // no instrument request.
        this.serverLogs =  new JSONObject();
        if(request!=null) {
        this.serverLogs.put("logId", request.getLogId());
        this.serverLogs.put("startTime", request.getStartTime());
        this.startTime = request.getStartTime();
        }
    }

    boolean complete(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        try {
            this.responseTime = System.currentTimeMillis() - this.responseTime;
            try {
                this.serverLogs.put("_zl_host",InetAddress.getLocalHost().getHostAddress());
            } catch (UnknownHostException ex) {
                // A host lookup failure is logged and the other metrics are still collected, but
                // without the _zl_host entry.
                LOGGER.log(Level.SEVERE, "Exception in getting host :: Thread : {0, e}, :: requestUri : {0, e}", new Object[] {currentThread.getName(), httpServletRequest != null ? httpServletRequest.getRequestURI() : null });
            }
            this.serverLogs.put("endTime", System.currentTimeMillis());
            this.memoryAllocated = this.threadMXBean.getThreadAllocatedBytes(currentThread.getId()) - this.memoryAllocated;
            this.cpuTime = this.threadMXBean.getThreadCpuTime(currentThread.getId()) - this.cpuTime;
            // The conversion truncates, e.g. 12,500,000 ns of CPU becomes 12 ms.
            this.cpuTime = TimeUnit.NANOSECONDS.toMillis(this.cpuTime);
            Request request=InstrumentManager.getCurrentRequest();
            if(request != null) {
            // The total comes from the request's own count, so it can exceed the sum of the five
            // typed counters.
            totalNoOfCalls=request.getNoOfRemoteCalls();
            Iterator<Call> iter=request.getRemoteCalls();
            while(iter.hasNext() ) {
            	Call c = iter.next();
                // Each call lands in at most one bucket, and its duration is added to that
                // bucket's running time.
                if(c.getCallType().equals(SQL_CALL_TYPE_KEY)) {
                	this.noOfSqlCalls++;
                	this.sqlTime+=c.getDuration();
                }
                else if(c.getCallType().equals(REDIS_CALL_TYPE_KEY)) {
                	this.noOfRedisCalls++;
                	this.redisTime+=c.getDuration();
                }
                else if(c.getCallType().equals(CASSANDRA_CALL_TYPE_KEY)) {
                	this.noOfCassandraCalls++;
                	this.cassandraTime+=c.getDuration();
                }
                else if(c.getCallType().equals(DFS_CALL_TYPE_KEY)) {
                	this.noOfDfsCalls++;
                	this.dfsTime+=c.getDuration();
                }
                else if(c.getCallType().equals(HTTP_CALL_TYPE_KEY)) {
                	this.noOfHttpCalls++;
                	this.httpTime+=c.getDuration();
                }
            }
            }
            // Null servlet arguments, as passed by the no-argument completeTracking, leave
            // statusCode at 0 and method null.
            if (httpServletResponse != null) {
                this.statusCode = httpServletResponse.getStatus();
            }
            if (httpServletRequest != null) {
                this.method = httpServletRequest.getMethod();
            }
        }catch(Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception :: ", e);
        	return false;
        }
        finally {
            // The references are cleared even on failure, so a finished request does not keep its
            // thread or bean reachable.
            this.threadMXBean = null;
            this.currentThread = null;
        }
        return true;
    }
}
