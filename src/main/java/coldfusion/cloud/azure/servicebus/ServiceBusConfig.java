/*
 * Carries a retry policy and an operation timeout on top of the inherited cloud settings, through
 * getters and setters that do no checks; both stay null until set, and code in the same package
 * may assign the fields directly.
 */
package coldfusion.cloud.azure.servicebus;

import coldfusion.cloud.config.AbstractCloudConfig;

import com.microsoft.azure.servicebus.primitives.RetryPolicy;

import java.time.Duration;

/**
 * Configuration for instantiating and building a service bus client
 */
public class ServiceBusConfig extends AbstractCloudConfig {
	RetryPolicy retryPolicy;
	Duration operationTimeout;
	
	public RetryPolicy getRetryPolicy() {
		return retryPolicy;
	}
	public void setRetryPolicy(RetryPolicy retryPolicy) {
		this.retryPolicy = retryPolicy;
	}
	public Duration getOperationTimeout() {
		return operationTimeout;
	}
	public void setOperationTimeout(Duration operationTimeout) {
		this.operationTimeout = operationTimeout;
	}

}
