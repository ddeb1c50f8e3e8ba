/*
 * Holds the values read for a message state change: a lock token, a map of properties to modify,
 * and a dead-letter reason and description. Each field is null until its setter runs.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import java.util.Map;
import java.util.UUID;

/**
 * POJO for metadata
 *
 */
public class SBChangeMessageStateProperties {

	/**
	 * Set from a string parsed by the lockToken entry in SBChangeMessageStateMetadata.
	 */
	UUID lockToken;
	Map<String, Object> propertiesToModify;
	String deadLetterReason;
	String deadLetterErrorDescription;
	public String getDeadLetterReason() {
		return deadLetterReason;
	}
	public void setDeadLetterReason(String deadLetterReason) {
		this.deadLetterReason = deadLetterReason;
	}
	public String getDeadLetterErrorDescription() {
		return deadLetterErrorDescription;
	}
	public void setDeadLetterErrorDescription(String deadLetterErrorDescription) {
		this.deadLetterErrorDescription = deadLetterErrorDescription;
	}
	public UUID getLockToken() {
		return lockToken;
	}
	public void setLockToken(UUID lockToken) {
		this.lockToken = lockToken;
	}
	public Map<String, Object> getPropertiesToModify() {
		return propertiesToModify;
	}
	public void setPropertiesToModify(Map<String, Object> propertiesToModify) {
		this.propertiesToModify = propertiesToModify;
	}
	
	

	
}
