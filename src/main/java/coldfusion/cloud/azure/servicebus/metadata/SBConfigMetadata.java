/*
 * Maps the keys of a Service Bus configuration struct onto a ServiceBusConfig: operationTimeout,
 * serviceName, alias and retryPolicy each get a setter lambda. Only serviceName carries a
 * validator. The single instance is built lazily under a class lock by getInstance.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.azure.servicebus.ServiceBusConfig;
import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.EnumValidator;

import com.microsoft.azure.servicebus.primitives.RetryPolicy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SBConfigMetadata {

	
	static volatile SBConfigMetadata instance = null;
		
	ConsumerMap<ServiceBusConfig> consumerMap = new ConsumerMap<>();
	
	/**
	 * The only name that the EnumValidator registered for serviceName accepts.
	 */
	String[] allowedServiceNames = {"SERVICE_BUS"};
	Set<String> allowedServicesSet = new HashSet<>(Arrays.asList(allowedServiceNames));
	
	public static SBConfigMetadata getInstance() {
		if (instance == null) {
			synchronized (SBConfigMetadata.class) {
				if (instance == null)
					instance = new SBConfigMetadata();
			}
		}
		return instance;
	}

	
	
	
	public ConsumerMap<ServiceBusConfig> getConsumerMap() {
		return consumerMap;
	}


	public void setConsumerMap(ConsumerMap<ServiceBusConfig> consumerMap) {
		this.consumerMap = consumerMap;
	}


	private SBConfigMetadata() {
		
		
		// if the field name is different from the value of 'key' in the struct
		// then use that in lambda function
		this.consumerMap.put("operationTimeout", new ConsumerValidator<ServiceBusConfig>((filler, val) 
				-> filler.setOperationTimeout(FieldTypecastUtil.INSTANCE.getDurationProperty(val)), 
				null));
		
		// The string is converted with CloudServiceName.valueOf, which needs an exact constant
		// name and throws IllegalArgumentException for any other text.
		this.consumerMap.put("serviceName", new ConsumerValidator<ServiceBusConfig>((filler, val) 
				-> filler.serviceName(CloudServiceName.valueOf(FieldTypecastUtil.INSTANCE.getStringProperty(val))), 
				Arrays.asList(new EnumValidator(allowedServicesSet, "serviceName"))));

		// The struct key is alias, but the value goes to setConfigAlias, the case described in the
		// comment above.
		this.consumerMap.put("alias", new ConsumerValidator<ServiceBusConfig>((filler, val) 
				-> filler.setConfigAlias(FieldTypecastUtil.INSTANCE.getStringProperty(val)), 
				null));
		
		this.consumerMap.put("retryPolicy", new ConsumerValidator<ServiceBusConfig>((filler, val)  -> 
			{
				String policyString = FieldTypecastUtil.INSTANCE.getStringProperty(val);
				// The match is exact and case sensitive: "NoRetry" selects
				// RetryPolicy.getNoRetry(), while "noretry" or any other string keeps
				// RetryPolicy.getDefault().
				RetryPolicy retryPolicy =  RetryPolicy.getDefault();
				if("NoRetry".equals(policyString))
					retryPolicy =  RetryPolicy.getNoRetry();
				
				filler.setRetryPolicy(retryPolicy);
			
			}, 
			null));
		
	}
	
	
}
