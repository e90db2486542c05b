/*
 * Adapts a status callback to the JTA Synchronization contract, so code can register a lambda that
 * runs with the final transaction status once the transaction completes.
 */
package com.zoho.commons.logquery.internal;

import java.util.function.Consumer;

import javax.transaction.Synchronization;

public class TransactionHandler implements Synchronization {
	
	Consumer<Integer> afterCompletionFlow;
	
	public TransactionHandler(Consumer<Integer> afterCompletionFlow) {
		this.afterCompletionFlow = afterCompletionFlow;
	}

	@Override
	public void beforeCompletion() {
	// nothing
	}

	@Override
	public void afterCompletion(int status) {
		if(afterCompletionFlow != null) {
			afterCompletionFlow.accept(status);
		}
	
	}

}
