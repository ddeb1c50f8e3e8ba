/*
 * Plain holder for the settings of one subscription rule: a type and a name, the message header
 * fields label, correlation id, message id, replyTo, to and content type, a SQL filter condition
 * and action, and a map of custom message properties. It has only getters and setters, with no
 * checks, and every field starts as null. The fields are package-private, so code in the same
 * package can also set them directly.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import java.util.Map;

public class SBSubscriptionRuleProperties {

	String type;
	String name;
	String label;
	String correlationId;
	String messageId;
	String replyTo;
	String to;
	String contentType;
	String sqlFilterCondition;
	String sqlFilterAction;
	/**
	 * The setter keeps the caller's map itself, so later changes to that map show through the
	 * getter.
	 */
	Map<String, Object> messageProperties;
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getCorrelationId() {
		return correlationId;
	}
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getReplyTo() {
		return replyTo;
	}
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public String getContentType() {
		return contentType;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public String getSqlFilterCondition() {
		return sqlFilterCondition;
	}
	public void setSqlFilterCondition(String sqlFilterCondition) {
		this.sqlFilterCondition = sqlFilterCondition;
	}
	public String getSqlFilterAction() {
		return sqlFilterAction;
	}
	public void setSqlFilterAction(String sqlFilterAction) {
		this.sqlFilterAction = sqlFilterAction;
	}
	public Map<String, Object> getMessageProperties() {
		return messageProperties;
	}
	public void setMessageProperties(Map<String, Object> messageProperties) {
		this.messageProperties = messageProperties;
	}

}
