/*
 * Holds one shared table of subscription rule field names, each paired with a setter lambda and
 * optional validators for SBSubscriptionRuleProperties. The instance is created lazily with
 * double-checked locking, and the private constructor registers all entries. Only "type" and
 * "messageProperties" carry validators; the other entries convert the value to a string and store
 * it with no checks.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.AMQPMessagePropertiesValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.Validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A class to store the consumers and validators for Subscription Rule
 * 
 * **/

public class SBSubscriptionRuleMetadata {
	/**
	 * Volatile so the double-checked read in getInstance never sees a partly built instance.
	 */
	static volatile SBSubscriptionRuleMetadata instance = null;
	ConsumerMap<SBSubscriptionRuleProperties> consumerMap = new ConsumerMap<SBSubscriptionRuleProperties>();
	
	/**
	 * These are the accepted rule type strings for the EnumValidator. The setter stores the raw
	 * string, so turning it into a filter kind is not done in this class.
	 */
	String[] allowedValues = {"true", "correlation", "false", "sql"};
	Set<String> allowedTypeValues = new HashSet<>(Arrays.asList(allowedValues));
	
	/**
	 * Checks once without the lock and again under it, so only one instance is ever built even
	 * when first calls race.
	 */
	public static SBSubscriptionRuleMetadata getInstance(){
		if(instance == null) {
			synchronized (SBSubscriptionRuleMetadata.class) {
				if (instance == null)
					instance = new SBSubscriptionRuleMetadata();	
			}
		}
		return instance;
	}
	
	/**
	 * Constructor to store all the fields with their consumers and validators
	 * **/
	
	private SBSubscriptionRuleMetadata() {
		// A value outside the four allowed strings, such as "SQL" in upper case, does not match
		// the set, because HashSet lookup is case-sensitive.
		consumerMap.put("type",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setType(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
						Arrays.asList(new Validator[]{new EnumValidator(allowedTypeValues, "type")})));
		
		// The value is converted to a String-to-Object map and checked by
		// AMQPMessagePropertiesValidator, the only structural check among these rule fields.
		consumerMap.put("messageProperties",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setMessageProperties(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val)),
						Arrays.asList(new Validator[]{AMQPMessagePropertiesValidator.INSTANCE})));
		
		// This and the following entries pass null instead of a validator list, so any value is
		// accepted once getStringProperty converts it.
		consumerMap.put("label",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setLabel(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
		
		consumerMap.put("correlationId",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setCorrelationId(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
		
		consumerMap.put("replyTo",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setReplyTo(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
		
		consumerMap.put("to",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setTo(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
		
		consumerMap.put("contentType",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setContentType(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
		
		consumerMap.put("name",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setName(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
		
		consumerMap.put("messageId",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setMessageId(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
		
		// The SQL condition and action are stored as plain text with no syntax check at this
		// layer.
		consumerMap.put("sqlFilterCondition",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setSqlFilterCondition(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
		
		consumerMap.put("sqlFilterAction",
				new ConsumerValidator<SBSubscriptionRuleProperties>(
						(filler, val) -> filler.setSqlFilterAction(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
	}
	
	/**
	 * There is no setter here, so the map is changed only by the constructor. Callers still
	 * receive the same mutable instance.
	 */
	public ConsumerMap<SBSubscriptionRuleProperties> getConsumerMap() {
		return consumerMap;
	}
	
}
