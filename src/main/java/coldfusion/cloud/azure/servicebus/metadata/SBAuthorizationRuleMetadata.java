/*
 * Describes how a supplied map of authorization-rule settings is applied to an Azure Service Bus
 * AuthorizationRule. The private constructor registers one ConsumerValidator per accepted key,
 * each pairing a setter lambda with its list of validators. getInstance hands out one lazily built
 * instance, and callers read its consumer map.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.EnumListValidator;
import coldfusion.cloud.validator.NotNullValidator;

import com.microsoft.azure.servicebus.management.AccessRights;
import com.microsoft.azure.servicebus.management.AuthorizationRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SBAuthorizationRuleMetadata {

	
	/**
	 * Declared volatile so that a thread seeing a non-null instance also sees the fully built
	 * consumer map; getInstance checks it once without the lock and again inside it, so only one
	 * instance is constructed.
	 */
	static volatile SBAuthorizationRuleMetadata instance = null;
		
	ConsumerMap<AuthorizationRule> consumerMap = new ConsumerMap<>();
	
	/**
	 * Accepted names for the rights list; the set built from them goes to the EnumListValidator
	 * registered for "rights".
	 */
	String[] allowedValues = {"Listen", "Send", "Manage"};
	Set<String> allowedAccessRights = new HashSet<>(Arrays.asList(allowedValues));
	
	public static SBAuthorizationRuleMetadata getInstance() {
		if (instance == null) {
			synchronized (SBAuthorizationRuleMetadata.class) {
				if (instance == null)
					instance = new SBAuthorizationRuleMetadata();
			}
		}
		return instance;
	}

	
	private SBAuthorizationRuleMetadata() {
		
	
		this.consumerMap.put("keyName", new ConsumerValidator<AuthorizationRule>((filler, val) 
				-> filler.setKeyName(FieldTypecastUtil.INSTANCE.getStringProperty(val)), 
				Arrays.asList(NotNullValidator.INSTANCE)));
		
		this.consumerMap.put("rights", new ConsumerValidator<AuthorizationRule>((filler, val) 
				-> {
					// Each string is compared ignoring case, so "listen" and "LISTEN" both become
					// AccessRights.Listen; a string matching none of the three is skipped, so
					// ["send", "x"] yields [Send].
					List<String> rights = FieldTypecastUtil.INSTANCE.getStringListProperty(val);
					List<AccessRights> accessRights = new ArrayList<>();
					rights.forEach(right ->  {
						if ("Listen".equalsIgnoreCase(right)) accessRights.add(AccessRights.Listen);
						else if ("Manage".equalsIgnoreCase(right)) accessRights.add(AccessRights.Manage);
						else if ("Send".equalsIgnoreCase(right)) accessRights.add(AccessRights.Send);
					});
					filler.setRights(accessRights);
				} ,
				Arrays.asList(NotNullValidator.INSTANCE, new EnumListValidator(allowedAccessRights, "rights"))));
	
		
	}


	public ConsumerMap<AuthorizationRule> getConsumerMap() {
		return consumerMap;
	}


	public void setConsumerMap(ConsumerMap<AuthorizationRule> consumerMap) {
		this.consumerMap = consumerMap;
	}

	
}
