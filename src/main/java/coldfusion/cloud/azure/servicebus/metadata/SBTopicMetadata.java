/*
 * Keeps one shared table mapping topic field names to lambdas that write directly into an SDK
 * TopicDescription, with validators on some entries. The instance is built lazily with
 * double-checked locking, and setInstance can replace it. The authorizationRules entry handles
 * nested data: for each struct it builds a SharedAccessAuthorizationRule and fills it through
 * ValidatorFiller, using SBAuthorizationRuleMetadata's own consumer map. Of the other entries,
 * only the duration and entityStatus entries have validators; booleans, maxSizeInMB and
 * userMetadata pass through typecasting alone.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.DurationFormatValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.Validator;

import com.microsoft.azure.servicebus.management.AccessRights;
import com.microsoft.azure.servicebus.management.AuthorizationRule;
import com.microsoft.azure.servicebus.management.EntityStatus;
import com.microsoft.azure.servicebus.management.SharedAccessAuthorizationRule;
import com.microsoft.azure.servicebus.management.TopicDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A class to store the consumers and validators for Azure Service Bus Topic
 * 
 * **/

public class SBTopicMetadata {

	/**
	 * Volatile for the double-checked read in getInstance. setInstance also writes this field,
	 * outside any lock.
	 */
	static volatile SBTopicMetadata instance = null;
	ConsumerMap<TopicDescription> consumerMap = new ConsumerMap<TopicDescription>();
	String[] allowedValues = {"Active", "Disabled", "SendDisabled", "ReceiveDisabled", "Unknown" };
	Set<String> allowedEntityStatusValues = new HashSet<>(Arrays.asList(allowedValues));
	/**
	 * Every new authorization rule is constructed with the name dummyName and Listen rights before
	 * fillObject applies the caller's struct. This single list object is passed to each rule's
	 * constructor.
	 */
	AccessRights[] dummyArray = {AccessRights.Listen};
	List<AccessRights> dummyAccessRights = Arrays.asList(dummyArray);
	private String DUMMY_NAME = "dummyName";
	
	public static SBTopicMetadata getInstance(){
		if(instance == null) {
			synchronized (SBTopicMetadata.class) {
				if (instance == null)
					instance = new SBTopicMetadata();	
			}
		}
		return instance;
	}

	/**
	 * Constructor to store all the fields with their consumers and validators
	 * **/
	private SBTopicMetadata() {
		// The three duration fields are checked by DurationFormatValidator before
		// getDurationProperty converts them.
		consumerMap.put("autoDeleteOnIdle", new ConsumerValidator<TopicDescription>(
				(filler, val) -> filler.setAutoDeleteOnIdle(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
				Arrays.asList(new Validator[]{DurationFormatValidator.INSTANCE})));

		consumerMap.put("defaultMessageTimeToLive", new ConsumerValidator<TopicDescription>(
				(filler, val) -> filler.setDefaultMessageTimeToLive(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
				Arrays.asList(new Validator[]{DurationFormatValidator.INSTANCE})));
		
		consumerMap.put("duplicationDetectionHistoryTimeWindow", new ConsumerValidator<TopicDescription>(
				(filler, val) -> filler.setDuplicationDetectionHistoryTimeWindow(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
				Arrays.asList(new Validator[]{DurationFormatValidator.INSTANCE})));

		// Unlike the subscription table, these boolean entries have no CFBooleanValidator. Only
		// getBooleanProperty's conversion applies.
		consumerMap.put("enableBatchedOperations",
				new ConsumerValidator<TopicDescription>(
						(filler,
								val) -> filler.setEnableBatchedOperations(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)), null));
		
		consumerMap.put("enablePartitioning",
				new ConsumerValidator<TopicDescription>(
						(filler,
								val) -> filler.setEnablePartitioning(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)), null));
		
		consumerMap.put("supportOrdering",
				new ConsumerValidator<TopicDescription>(
						(filler,
								val) -> filler.setSupportOrdering(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)), null));
		
		// Each rule starts as a placeholder and is then filled from the given struct
		consumerMap.put("authorizationRules",
				new ConsumerValidator<TopicDescription>(
						(filler, val) -> {
							// Each element is expected to be a struct describing one rule, which
							// SBAuthorizationRuleMetadata's map then consumes.
							List<Map> rules = FieldTypecastUtil.INSTANCE.getListProperty(val);
							List<AuthorizationRule> authorizationRules = new ArrayList<>();
							
							// If getListProperty yields null, the loop is skipped but an empty
							// list is still set below. Any rules already on the description are
							// therefore replaced with none.
							if(rules != null) {
								// Rules are appended in input order, so two structs produce two
								// rules in the same order.
								rules.forEach(rule -> {
									AuthorizationRule authRule = new SharedAccessAuthorizationRule(DUMMY_NAME, dummyAccessRights);
									
									// Validation and filling of each rule's fields are handed to
									// ValidatorFiller, using the authorization rule table rather
									// than this topic table.
									ValidatorFiller.INSTANCE.fillObject(authRule, rule, SBAuthorizationRuleMetadata.getInstance().getConsumerMap());
									
									authorizationRules.add(authRule);
									
								});
							}
							filler.setAuthorizationRules(authorizationRules);
						}, null));
		
		consumerMap.put("maxSizeInMB",
				new ConsumerValidator<TopicDescription>(
						(filler,
								val) -> filler.setMaxSizeInMB(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)), null));
		
		consumerMap.put("requiresDuplicateDetection",
				new ConsumerValidator<TopicDescription>(
						(filler,
								val) -> filler.setRequiresDuplicateDetection(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)), null));
		
		// Unlike the subscription table, userMetadata here has no struct-to-JSON step; the value
		// goes through getStringProperty only.
		consumerMap.put("userMetadata",
				new ConsumerValidator<TopicDescription>(
						(filler,
								val) -> filler.setUserMetadata(FieldTypecastUtil.INSTANCE.getStringProperty(val)), null));
		
		// Maps the status string to EntityStatus in the same way as the subscription table.
		// Exact-case matches set the status; anything else reaches default and leaves it
		// unchanged.
		consumerMap.put("entityStatus", new ConsumerValidator<TopicDescription>((filler, val) -> {
			String status = FieldTypecastUtil.INSTANCE.getStringProperty(val);
				
				// A null status string makes this switch throw NullPointerException.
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
		
	}

	/**
	 * Replaces the shared instance for every later getInstance call. Passing null makes the next
	 * getInstance build a fresh table.
	 */
	public static void setInstance(SBTopicMetadata instance) {
		SBTopicMetadata.instance = instance;
	}

	public ConsumerMap<TopicDescription> getConsumerMap() {
		return consumerMap;
	}

	

}
