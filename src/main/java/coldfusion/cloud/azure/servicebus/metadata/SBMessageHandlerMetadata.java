/*
 * Lists the keys accepted when registering a message handler and how each is written into
 * SBMessageHandlerProperties. onSuccess and onError are closures paired with NotNullValidator,
 * while maxAutoRenewDuration, maxConcurrentCalls, autoComplete and receiveMode carry no
 * validators. getInstance builds the one instance lazily, using double-checked locking on the
 * volatile field.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Arrays;

public class SBMessageHandlerMetadata {

	
	static volatile SBMessageHandlerMetadata instance = null;
		
	ConsumerMap<SBMessageHandlerProperties> consumerMap = new ConsumerMap<>();
	
	
	
	public static SBMessageHandlerMetadata getInstance() {
		if (instance == null) {
			synchronized (SBMessageHandlerMetadata.class) {
				if (instance == null)
					instance = new SBMessageHandlerMetadata();
			}
		}
		return instance;
	}

	
	
	
	public ConsumerMap<SBMessageHandlerProperties> getConsumerMap() {
		return consumerMap;
	}


	private SBMessageHandlerMetadata() {
		
		
		// if the field name is different from the value of 'key' in the struct
		// then use that in lambda function
		this.consumerMap.put("onSuccess", new ConsumerValidator<SBMessageHandlerProperties>((filler, val) 
				-> filler.setOnSuccess(FieldTypecastUtil.INSTANCE.getClosureProperty(val)), 
				Arrays.asList(NotNullValidator.INSTANCE)));
		
		// Like onSuccess, the closure is read with getClosureProperty and paired with
		// NotNullValidator.
		this.consumerMap.put("onError", new ConsumerValidator<SBMessageHandlerProperties>((filler, val) 
				-> filler.setOnError(FieldTypecastUtil.INSTANCE.getClosureProperty(val)), 
				Arrays.asList(NotNullValidator.INSTANCE)));
		
		// Converted with getDurationProperty, the same conversion SBConfigMetadata uses for
		// operationTimeout.
		this.consumerMap.put("maxAutoRenewDuration", new ConsumerValidator<SBMessageHandlerProperties>((filler, val) 
				-> filler.setMaxAutoRenewDuration(FieldTypecastUtil.INSTANCE.getDurationProperty(val)), 
				null));
		
		this.consumerMap.put("maxConcurrentCalls", new ConsumerValidator<SBMessageHandlerProperties>((filler, val) 
				-> filler.setMaxConcurrentCalls(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)), 
				null));
		
		this.consumerMap.put("autoComplete", new ConsumerValidator<SBMessageHandlerProperties>((filler, val) 
				-> filler.setAutoComplete(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)), 
				null));
		
		// receiveMode is stored as a plain string, and no validator here checks its value.
		this.consumerMap.put("receiveMode", new ConsumerValidator<SBMessageHandlerProperties>((filler, val) 
				-> filler.setReceiveMode(FieldTypecastUtil.INSTANCE.getStringProperty(val)), 
				null));
		
		
	}
	
	
}
