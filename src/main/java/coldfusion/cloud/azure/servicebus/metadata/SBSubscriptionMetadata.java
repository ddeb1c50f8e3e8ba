/*
 * Builds a single shared table that maps subscription field names to a setter lambda and a list of
 * validators, each of which writes one setting into an SBSubscriptionProperties object.
 * getInstance creates that instance lazily with double-checked locking, and the private
 * constructor registers every field. Callers obtain the table through getConsumerMap, so each
 * caller shares the same map unless setConsumerMap replaces it. Each value is converted with
 * FieldTypecastUtil before its setter is called. Structs given for userMetadata are stored as JSON
 * text.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.CFBooleanValidator;
import coldfusion.cloud.validator.DurationFormatValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.IntegerRangeValidator;
import coldfusion.cloud.validator.NonEmptyStringValidator;
import coldfusion.cloud.validator.NotNullValidator;
import coldfusion.cloud.validator.Validator;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;

import com.microsoft.azure.servicebus.management.EntityStatus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A class to store the consumers and validators for Subscription
 * 
 * **/

public class SBSubscriptionMetadata {

	/**
	 * Volatile so that a thread reading instance outside the lock sees a fully constructed object,
	 * not a partly initialised one.
	 */
	static volatile SBSubscriptionMetadata instance = null;
	ConsumerMap<SBSubscriptionProperties> consumerMap = new ConsumerMap<SBSubscriptionProperties>();
	/**
	 * These strings feed the EnumValidator for entityStatus and must match the switch cases below.
	 * A value added here without a case would be accepted but set nothing, because it falls to the
	 * default branch.
	 */
	String[] allowedValues = {"Active", "Disabled", "SendDisabled", "ReceiveDisabled", "Unknown" };
	Set<String> allowedEntityStatusValues = new HashSet<>(Arrays.asList(allowedValues));
	public static SBSubscriptionMetadata getInstance(){
		// The outer check skips locking once the instance exists. The inner check stops a second
		// thread, which waited on the lock, from building another instance.
		if(instance == null) {
			synchronized (SBSubscriptionMetadata.class) {
				if (instance == null)
					instance = new SBSubscriptionMetadata();	
			}
		}
		return instance;
	}
	/**
	 * Constructor to store all the fields with their consumers and validators
	 * **/
	private SBSubscriptionMetadata() {
		// Matching is exact and case-sensitive: "SendDisabled" becomes EntityStatus.SendDisabled,
		// while "senddisabled" reaches the default branch and leaves the field unchanged.
		consumerMap.put("entityStatus", new ConsumerValidator<SBSubscriptionProperties>((filler, val) -> {
		String status = FieldTypecastUtil.INSTANCE.getStringProperty(val);
			
			// Switching on a null String throws NullPointerException, so a null status fails here
			// rather than falling to default.
			switch (status) {
			case "Active":
				filler.setEntityStatus(EntityStatus.Active);
				break;
			case "Disabled":
				filler.setEntityStatus(EntityStatus.Disabled);
				break;
			case "SendDisabled":
				filler.setEntityStatus(EntityStatus.SendDisabled);
				break;
			case "ReceiveDisabled":
				filler.setEntityStatus(EntityStatus.ReceiveDisabled);
				break;
			case "Unknown":
				filler.setEntityStatus(EntityStatus.Unknown);
				break;
			default:
					break;
			}
		}, Arrays.asList(new Validator[]{new EnumValidator(allowedEntityStatusValues, "entityStatus")})));
		
		// All three duration fields (autoDeleteOnIdle, defaultMessageTimeToLive, lockDuration)
		// share DurationFormatValidator and are converted by getDurationProperty.
		consumerMap.put("autoDeleteOnIdle", new ConsumerValidator<SBSubscriptionProperties>(
				(filler, val) -> filler.setAutoDeleteOnIdle(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
				Arrays.asList(new Validator[]{DurationFormatValidator.INSTANCE})));

		consumerMap.put("defaultMessageTimeToLive", new ConsumerValidator<SBSubscriptionProperties>(
				(filler, val) -> filler.setDefaultMessageTimeToLive(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
				Arrays.asList(new Validator[]{DurationFormatValidator.INSTANCE})));

		// The three dead-lettering and batching flags are checked by CFBooleanValidator, then
		// converted by getBooleanProperty to a Boolean.
		consumerMap.put("enableBatchedOperations",
				new ConsumerValidator<SBSubscriptionProperties>(
						(filler, val) -> filler.setEnableBatchedOperations(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)),
                        		Arrays.asList(new Validator[]{CFBooleanValidator.INSTANCE})));
		
		consumerMap.put("enableDeadLetteringOnMessageExpiration",
				new ConsumerValidator<SBSubscriptionProperties>(
						(filler,
								val) -> filler.setEnableDeadletteringOnMessageExpiration(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)),
                        		Arrays.asList(new Validator[]{CFBooleanValidator.INSTANCE})));
		
		consumerMap.put("enableDeadLetteringOnFilterEvaluationException",
				new ConsumerValidator<SBSubscriptionProperties>(
						(filler,
								val) -> filler.setEnableDeadletteringOnFilterEvaluationException(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)),
                        		Arrays.asList(new Validator[]{CFBooleanValidator.INSTANCE})));
		
		// Both forwarding targets must be non-empty strings. Unlike subscriptionName, these fields
		// do not carry NotNullValidator.
		consumerMap.put("forwardTo",
				new ConsumerValidator<SBSubscriptionProperties>(
						(filler, val) -> filler.setForwardTo(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
						Arrays.asList(new Validator[]{NonEmptyStringValidator.INSTANCE})));

		consumerMap.put("forwardDeadLetteredMessagesTo",
				new ConsumerValidator<SBSubscriptionProperties>(
						(filler, val) -> filler.setForwardDeadLetteredMessagesTo(
								FieldTypecastUtil.INSTANCE.getStringProperty(val)),
						Arrays.asList(new Validator[]{NonEmptyStringValidator.INSTANCE})));

		consumerMap.put("lockDuration",
				new ConsumerValidator<SBSubscriptionProperties>(
						(filler, val) -> filler.setLockDuration(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
						Arrays.asList(new Validator[]{DurationFormatValidator.INSTANCE})));

		// The range has a lower bound of 1 and a null upper bound, so 0 is outside it while any
		// larger positive count falls inside.
		consumerMap.put("maxDeliveryCount",
				new ConsumerValidator<SBSubscriptionProperties>(
						(filler, val) -> filler.setMaxDeliveryCount(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)), 
						Arrays.asList(new Validator[]{new IntegerRangeValidator("maxDeliveryCount", 1, null)})));
		
		// Structs are stored as their JSON form
		consumerMap.put("userMetadata", new ConsumerValidator<SBSubscriptionProperties>(
				(filler, val) -> {
					// This entry has no validator list (null). A value that Cast._Map accepts is
					// serialized to JSON; any other value is stored as its string form.
					if(isStruct(val)) {
						filler.setUserMetadata(JSONUtils.serializeJSON(val));
					} else {
						filler.setUserMetadata(FieldTypecastUtil.INSTANCE.getStringProperty(val));
					}
				}, null));
		
		// This is the only field here that combines NotNullValidator with NonEmptyStringValidator,
		// so a name must be present and non-empty.
		consumerMap.put("subscriptionName",
				new ConsumerValidator<SBSubscriptionProperties>(
						(filler, val) -> filler.setSubscriptionName(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
						Arrays.asList(new Validator[]{NotNullValidator.INSTANCE, NonEmptyStringValidator.INSTANCE})));

	}

	public ConsumerMap<SBSubscriptionProperties> getConsumerMap() {
		return consumerMap;
	}
	
	/**
	 * This replaces the map held by the shared instance, so every later caller of getInstance sees
	 * the new map.
	 */
	public void setConsumerMap(ConsumerMap<SBSubscriptionProperties> consumerMap) {
		this.consumerMap = consumerMap;
	}
	
	/**
	 * Returns true whenever Cast._Map converts the value without throwing. Any Throwable,
	 * including errors, is treated as "not a struct".
	 */
	private boolean isStruct(Object obj) {
		try {
			Cast._Map(obj);
		} catch(Throwable th) {
			return false;
		}

		return true;
	}
	

}
