/*
 * Holds a message handler's settings. The fields start at the defaults declared below and change
 * only when their setters run, such as through SBMessageHandlerMetadata for the keys supplied.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.runtime.Closure;

import java.time.Duration;

/**
 * POJO to hold metadata for MessageHandler
 *
 */
public class SBMessageHandlerProperties {

	Closure onSuccess;
	Closure onError;
	/**
	 * Defaults are one concurrent call, autoComplete off and auto-renewal up to five minutes;
	 * receiveMode and both closures start as null.
	 */
	int maxConcurrentCalls = 1;
	boolean autoComplete = false; 
	Duration maxAutoRenewDuration = Duration.ofMinutes(5);
	String receiveMode;
	public int getMaxConcurrentCalls() {
		return maxConcurrentCalls;
	}
	public void setMaxConcurrentCalls(int maxConcurrentCalls) {
		this.maxConcurrentCalls = maxConcurrentCalls;
	}
	public boolean isAutoComplete() {
		return autoComplete;
	}
	public void setAutoComplete(boolean autoComplete) {
		this.autoComplete = autoComplete;
	}
	public Duration getMaxAutoRenewDuration() {
		return maxAutoRenewDuration;
	}
	public void setMaxAutoRenewDuration(Duration maxAutoRenewDuration) {
		this.maxAutoRenewDuration = maxAutoRenewDuration;
	}
	
	
	public String getReceiveMode() {
		return receiveMode;
	}
	public void setReceiveMode(String receiveMode) {
		this.receiveMode = receiveMode;
	}
	public void setOnSuccess(Closure onSuccess) {
		this.onSuccess = onSuccess;
	}
	public void setOnError(Closure onError) {
		this.onError = onError;
	}
	public Closure getOnSuccess() {
		return onSuccess;
	}
	public Closure getOnError() {
		return onError;
	}
	
	
}
