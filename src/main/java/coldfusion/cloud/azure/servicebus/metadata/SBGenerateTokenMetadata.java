/*
 * Maps the keys of a token request onto SBGenerateTokenProperties. expiryInSeconds and endpoint
 * are set directly, while authorizationRule is a nested map that becomes a
 * SharedAccessAuthorizationRule by reusing SBAuthorizationRuleMetadata's consumer map. None of
 * these entries has validators of its own; the nested rule's keyName and rights entries bring
 * theirs.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;

import com.microsoft.azure.servicebus.management.AccessRights;
import com.microsoft.azure.servicebus.management.AuthorizationRule;
import com.microsoft.azure.servicebus.management.SharedAccessAuthorizationRule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SBGenerateTokenMetadata {

	
	static volatile SBGenerateTokenMetadata instance = null;
		
	ConsumerMap<SBGenerateTokenProperties> consumerMap = new ConsumerMap<>();
	
	/**
	 * Rights list passed to the constructor of each new SharedAccessAuthorizationRule, which takes
	 * a name and a rights list.
	 */
	AccessRights[] dummyArray = {AccessRights.Listen};
	List<AccessRights> dummyAccessRights = Arrays.asList(dummyArray);
	private String DUMMY_NAME = "dummyName";
	
	public static SBGenerateTokenMetadata getInstance() {
		if (instance == null) {
			synchronized (SBGenerateTokenMetadata.class) {
				if (instance == null)
					instance = new SBGenerateTokenMetadata();
			}
		}
		return instance;
	}

	
	private SBGenerateTokenMetadata() {
		
		
		this.consumerMap.put("authorizationRule", new ConsumerValidator<SBGenerateTokenProperties>((filler, val) 
				-> { 
					Map map = FieldTypecastUtil.INSTANCE.getMapProperty(val);
					// Built with DUMMY_NAME and dummyAccessRights, then fillObject applies the
					// nested map through the rule metadata, whose keyName and rights entries call
					// setKeyName and setRights on this rule.
					AuthorizationRule authRule = new SharedAccessAuthorizationRule(DUMMY_NAME, dummyAccessRights); 
					ValidatorFiller.INSTANCE.fillObject(authRule, map, SBAuthorizationRuleMetadata.getInstance().getConsumerMap());
					filler.setAuthorizationRule(authRule);
				}, 
				null));
		
		this.consumerMap.put("expiryInSeconds", new ConsumerValidator<SBGenerateTokenProperties>((filler, val) 
				-> filler.setExpiryInSeconds(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)), 
				null));
		
		this.consumerMap.put("endpoint", new ConsumerValidator<SBGenerateTokenProperties>((filler, val) 
				-> filler.setEndpoint(FieldTypecastUtil.INSTANCE.getStringProperty(val)), 
				null));
	
		
	}


	public ConsumerMap<SBGenerateTokenProperties> getConsumerMap() {
		return consumerMap;
	}


	
	
}
