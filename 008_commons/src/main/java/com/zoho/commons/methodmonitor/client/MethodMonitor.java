/*
 * Builds a per-thread call tree of monitored method invocations for one HTTP request. preExecution
 * and postExecution are called in pairs around each wrapped method. They push and pop
 * InvocationMetrics on the call stack held in the thread's MonitoringConfigurations, and a new
 * tree starts only for methods that pass the class and package filters. A child node is linked to
 * its parent only when postExecution finds that its duration reaches the time constraint.
 * endOfRequest closes the outermost frame and records the response time; once the stack is empty,
 * it hands the URI and user id to MMThreadPoolExecutor and removes the thread-local state.
 */
package com.zoho.commons.methodmonitor.client;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MethodMonitor{
	
	private static final Logger LOGGER = Logger.getLogger(MethodMonitor.class.getName());

	/**
     * The {@code preExecution()} method is called before the execution of the
     * wrapped method
     * @param methodObj MethodDetailswrapper
     */
	public static void preExecution(MethodDetailsWrapper methodObj){

		Long startTime = System.nanoTime();
		MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

		// When monitoring is off for this request, both hooks skip everything, so nothing is
		// pushed or popped.
		if(monitoringConfigurations.isMonitorRequest()){
			InvocationMetrics currentNode = null;
			Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();

			if(!stack.isEmpty()){

				InvocationMetrics parent = stack.peek();
				// A repeat call of the same method under the same parent reuses the node the
				// parent already holds and bumps its count. A new node is not attached here, only
				// in postExecution if it ran long enough.
				currentNode = parent.getChildmethodMetrics(methodObj);
				if(currentNode!=null){
					currentNode.increamentCallCount();
				}
				else{
					currentNode = new InvocationMetrics();
					currentNode.setMethodObj(methodObj);
				}
				currentNode.setStartTime(startTime);
				stack.push(currentNode);
			}
			else{

				List<String> classList = monitoringConfigurations.getClassList();
				List<String> packageList = monitoringConfigurations.getPackageList();

				// With an empty stack, only a method passing the filters starts a tree. Other
				// methods push nothing, and the methods they call are judged against the filters
				// again.
				if(isRootClass(classList,packageList,methodObj)) {

					HashMap<MethodDetailsWrapper, InvocationMetrics> rootNodeMap=monitoringConfigurations.getRootNodeMap();
					// Root nodes are keyed by method, so a second top-level call of the same
					// method updates the same node instead of starting another tree.
					currentNode=rootNodeMap.get(methodObj);
					if(currentNode!=null){
						currentNode.increamentCallCount();
					}
					else{
						currentNode = new InvocationMetrics();
						currentNode.setMethodObj(methodObj);
						rootNodeMap.put(methodObj, currentNode);
					}
					currentNode.setStartTime(startTime);
					stack.push(currentNode);
				}
			}
		}
	}
	/**
     *The {@code postExecution()} method is called once the execution of the 
     *wrapped method has been completed.
     */
    public static void postExecution(){

        long endTime = System.nanoTime();
        InvocationMetrics node=null;
        long callDuration=0;
        MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

		if(monitoringConfigurations.isMonitorRequest()){

			Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
			if(!stack.isEmpty()){
				node = stack.pop();
				callDuration = endTime - node.getStartTime();
				node.setCallDuration(callDuration);	
			}	

			// The duration is cut to whole milliseconds before the check. With a constraint of 5,
			// 4,999,999 ns gives 4 and the node is dropped, while 5,000,000 ns gives 5 and it is
			// kept. node is non-null here because the stack was non-empty before the pop.
			if((!stack.isEmpty()) && ( callDuration / 1000000 >= monitoringConfigurations.getTimeConstraint()) ){
				InvocationMetrics parent = stack.peek();
	        	parent.putChildmethodMetrics(node.getMethodObj(), node);
	        }
	    }
    }

    public static void endOfRequest(HttpServletRequest request){

    	 long endTime = System.nanoTime();
    	 InvocationMetrics node=null;
         Long callDuration=null;

		String reqUri = null;
		// Sent as "0" when the request carries no IAM_ZUID attribute.
		String zuid = "0";

    	MonitoringConfigurations monitoringConfigurations = MMThreadLocal.MONITORINGCONFIGURATIONS.get();

		if(monitoringConfigurations.isMonitorRequest()){

			reqUri = request.getRequestURI();

			if(request.getAttribute("IAM_ZUID") != null){
				zuid = request.getAttribute("IAM_ZUID").toString();
			}

			List classList = monitoringConfigurations.getClassList();
			List packageList = monitoringConfigurations.getPackageList();

			Stack<InvocationMetrics> stack = monitoringConfigurations.getCallStack();
		
			if(!stack.isEmpty()){
        	
				node = stack.pop();
				callDuration = endTime - node.getStartTime();
				node.setCallDuration(callDuration);			
			}
			// With no open frame, the response time falls back to now minus the start timestamp
			// that the constructor stored in this same field.
			monitoringConfigurations.setResponseTime((Objects.isNull(callDuration))?(endTime - monitoringConfigurations.getResponseTime()):callDuration);
			// Scheduling and cleanup happen only once the outermost frame is gone. If frames
			// remain open, the thread-local state stays in place.
			if(stack.isEmpty()){

        		if(reqUri!=null){
 					MMThreadPoolExecutor.scheduleExecution(reqUri,zuid,true);
				}
				LOGGER.log( Level.SEVERE, "MethodMonitor check completed ");
				clearThreadLocal(monitoringConfigurations);
			}
		}
	}
	  private static void clearThreadLocal(MonitoringConfigurations monitoringConfigurations) {
		  // The buffer is released through the configuration object before the thread-local entry
		  // holding that object is removed.
		  QueryConsumer.removeByteBuffer(monitoringConfigurations);
		  MMThreadLocal.MONITORINGCONFIGURATIONS.remove();
	}
	private static boolean isRootClass(List<String> classList, List<String> packageList,MethodDetailsWrapper currentMethod) {
		int pkgLength=currentMethod.getPackageName().length()+1;
		// Both lists empty admits every method. Otherwise a configured package must be a prefix of
		// the method's package, or a class entry must be the package, one character, then the
		// class name: for package "com.a" and class "B", pkgLength is 6 and "com.a.B" matches
		// since 7-6 equals 1.
		return (classList.isEmpty() && packageList.isEmpty())|| 
		(!packageList.isEmpty()&& packageList.stream().anyMatch(currentMethod.getPackageName()::startsWith))||
		(classList.stream().anyMatch( cname ->  cname.startsWith(currentMethod.getPackageName()) && 
		(cname.length()-pkgLength==currentMethod.getClassName().length()) && 
		cname.startsWith(currentMethod.getClassName(),pkgLength)));
	
	}
}
