/*
 * Holds subscription settings as nullable fields, so that a missing value can be told apart from
 * one that was set. It is filled either by copying an SDK SubscriptionDescription or by setters,
 * such as the consumer lambdas in SBSubscriptionMetadata. getDescription turns it back into a
 * SubscriptionDescription: it passes topicPath and subscriptionName to the constructor and applies
 * each other non-null field with its setter. receiveMode is stored and exposed but is neither
 * copied from nor written to a description.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import com.microsoft.azure.servicebus.management.EntityStatus;
import com.microsoft.azure.servicebus.management.SubscriptionDescription;

import java.time.Duration;

/**
 * Properties of Subscription 
 * **/

public class SBSubscriptionProperties {
	/**
	 * topicPath and subscriptionName become constructor arguments in getDescription, so they
	 * cannot be skipped the way the optional fields are.
	 */
	String topicPath;
	String subscriptionName;
	/**
	 * receiveMode is set only through setReceiveMode. It plays no part in either conversion to or
	 * from SubscriptionDescription.
	 */
	String receiveMode;
	Duration autoDeleteOnIdle;
	Duration defaultMessageTimeToLive;
	/**
	 * Boxed types let null mean "not provided", and getDescription relies on that to leave such
	 * fields untouched.
	 */
	Boolean enableBatchedOperations;
	Boolean enableDeadletteringOnFilterEvaluationException;
	Boolean enableDeadletteringOnMessageExpiration;
	EntityStatus entityStatus;
	String forwardDeadLetteredMessagesTo;
	String forwardTo;
	Duration lockDuration;
	Integer maxDeliveryCount;
	Boolean requiresSession; 
	String userMetadata;
	
	/**
	 * Copies every field except receiveMode from the SDK object. Any value copied here that is
	 * non-null is written back by a later getDescription call.
	 */
	public SBSubscriptionProperties(SubscriptionDescription subscription) {
		topicPath = subscription.getTopicPath();
		subscriptionName = subscription.getSubscriptionName();
		autoDeleteOnIdle = subscription.getAutoDeleteOnIdle(); 
		defaultMessageTimeToLive = subscription.getDefaultMessageTimeToLive();
		enableBatchedOperations = subscription.isEnableBatchedOperations();
		enableDeadletteringOnFilterEvaluationException = subscription.isEnableDeadLetteringOnFilterEvaluationException();
		enableDeadletteringOnMessageExpiration = subscription.isEnableDeadLetteringOnMessageExpiration();
		entityStatus = subscription.getEntityStatus();
		forwardDeadLetteredMessagesTo = subscription.getForwardDeadLetteredMessagesTo();
		forwardTo = subscription.getForwardTo();
		lockDuration = subscription.getLockDuration(); 
		maxDeliveryCount = subscription.getMaxDeliveryCount();
		requiresSession = subscription.isRequiresSession();
		userMetadata = subscription.getUserMetadata();
		
	}
	/**
	 * Every field starts as null. topicPath and subscriptionName must be set by setters before
	 * getDescription, because they go to the SubscriptionDescription constructor as they are.
	 */
	public SBSubscriptionProperties() {
		
	}

	public String getSubscriptionName() {
		return subscriptionName;
	}

	public void setSubscriptionName(String subscriptionName) {
		this.subscriptionName = subscriptionName;
	}
	
	public String getReceiveMode() {
		return receiveMode;
	}

	public void setReceiveMode(String receiveMode) {
		this.receiveMode = receiveMode;
	}

	public String getTopicPath() {
		return topicPath;
	}

	public void setTopicPath(String topicPath) {
		this.topicPath = topicPath;
	}

	public Duration getAutoDeleteOnIdle() {
		return autoDeleteOnIdle;
	}

	public void setAutoDeleteOnIdle(Duration autoDeleteOnIdle) {
		this.autoDeleteOnIdle = autoDeleteOnIdle;
	}

	public Boolean getEnableBatchedOperations() {
		return enableBatchedOperations;
	}

	public void setEnableBatchedOperations(Boolean enableBatchedOperations) {
		this.enableBatchedOperations = enableBatchedOperations;
	}

	public Boolean getEnableDeadletteringOnFilterEvaluationException() {
		return enableDeadletteringOnFilterEvaluationException;
	}

	public void setEnableDeadletteringOnFilterEvaluationException(Boolean enableDeadletteringOnFilterEvaluationException) {
		this.enableDeadletteringOnFilterEvaluationException = enableDeadletteringOnFilterEvaluationException;
	}

	public Boolean getEnableDeadletteringOnMessageExpiration() {
		return enableDeadletteringOnMessageExpiration;
	}

	public void setEnableDeadletteringOnMessageExpiration(Boolean enableDeadletteringOnMessageExpiration) {
		this.enableDeadletteringOnMessageExpiration = enableDeadletteringOnMessageExpiration;
	}

	public String getForwardDeadLetteredMessagesTo() {
		return forwardDeadLetteredMessagesTo;
	}

	public void setForwardDeadLetteredMessagesTo(String forwardDeadLetteredMessagesTo) {
		this.forwardDeadLetteredMessagesTo = forwardDeadLetteredMessagesTo;
	}

	public String getForwardTo() {
		return forwardTo;
	}

	public void setForwardTo(String forwardTo) {
		this.forwardTo = forwardTo;
	}

	public Duration getLockDuration() {
		return lockDuration;
	}

	public void setLockDuration(Duration lockDuration) {
		this.lockDuration = lockDuration;
	}

	public Integer getMaxDeliveryCount() {
		return maxDeliveryCount;
	}

	public void setMaxDeliveryCount(Integer maxDeliveryCount) {
		this.maxDeliveryCount = maxDeliveryCount;
	}

	public Boolean getRequiresSession() {
		return requiresSession;
	}

	public void setRequiresSession(Boolean requiresSession) {
		this.requiresSession = requiresSession;
	}

	public String getUserMetadata() {
		return userMetadata;
	}

	public void setUserMetadata(String userMetadata) {
		this.userMetadata = userMetadata;
	}
	
	public EntityStatus getEntityStatus() {
		return entityStatus;
	}

	public void setEntityStatus(EntityStatus entityStatus) {
		this.entityStatus = entityStatus;
	}

	public Duration getDefaultMessageTimeToLive() {
		return defaultMessageTimeToLive;
	}

	public void setDefaultMessageTimeToLive(Duration defaultMessageTimeToLive) {
		this.defaultMessageTimeToLive = defaultMessageTimeToLive;
	}

	

	/**
	 * Subscription Description Constructed for Subscription Properties
	 * **/
	public SubscriptionDescription getDescription() {

		// The path and name are fixed at construction; every other setting is applied below only
		// when present.
		SubscriptionDescription description = new SubscriptionDescription(this.topicPath, this.subscriptionName);
		
		// Each null check keeps whatever value the new description already holds. For example,
		// with lockDuration null, setLockDuration is never called.
		if(this.autoDeleteOnIdle != null) {
			description.setAutoDeleteOnIdle(this.autoDeleteOnIdle);
        }
		if(this.defaultMessageTimeToLive != null) {
			description.setDefaultMessageTimeToLive(this.defaultMessageTimeToLive);
        }
		if(this.enableBatchedOperations != null) {
			description.setEnableBatchedOperations(this.enableBatchedOperations);
        }
		if(this.enableDeadletteringOnFilterEvaluationException != null) {
			description.setEnableDeadLetteringOnFilterEvaluationException(this.enableDeadletteringOnFilterEvaluationException);
        }
		if(this.enableDeadletteringOnMessageExpiration != null) {
			description.setEnableDeadLetteringOnMessageExpiration(this.enableDeadletteringOnMessageExpiration);
		}
		if(this.entityStatus != null) {
			description.setEntityStatus(this.entityStatus);
		}
		if(this.forwardDeadLetteredMessagesTo != null) {
			description.setForwardDeadLetteredMessagesTo(this.forwardDeadLetteredMessagesTo);
        }
		if(this.forwardTo != null) {
			description.setForwardTo(this.forwardTo);
        }
		if(this.lockDuration != null) {
			description.setLockDuration(this.lockDuration);	
        }
		if(this.maxDeliveryCount != null) {
			description.setMaxDeliveryCount(this.maxDeliveryCount);
        }
		// When filled through SBSubscriptionMetadata, this may be JSON text produced from a
		// struct, not the caller's raw value.
		if(this.userMetadata != null) {
			description.setUserMetadata(this.userMetadata);
        }
		// SBSubscriptionMetadata registers no consumer for requiresSession. It therefore arrives
		// here only through the copy constructor or a direct setRequiresSession call.
		if(this.requiresSession != null) {
			description.setRequiresSession(this.requiresSession);
		}
		
		return description;
	}
	
	
	

}
