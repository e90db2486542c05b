package com.zoho.commons.queue.consumer;

/**
 * getDataSpaceName runs before process for every message and selects the bean. Its exceptions fail
 * the message just as a process failure does.
 */
public interface Processor<K, V> {

	/**
	  * This method will be invoked after consuming message. Messages will be processed based on the value returned from this method.
	  * <p>
	  * The returned dataspace name is used to look up the consumer processor bean. If the value is blank, the message is processed without a dataspace.
	  *
	  * @param key Key for the message
	  * @param message The message
	  * @return Dataspace name
	  * @throws Exception
	  */
	public abstract String getDataSpaceName(K key, V message) throws Exception;

	/**
	  * Consumer processor method invoked by consumer implementor.
	  *
	  * @param key Key for the message
	  * @param message The message
	  * @throws Exception Process failure exception
	  */
	public void process(K key, V message) throws Exception;

}
