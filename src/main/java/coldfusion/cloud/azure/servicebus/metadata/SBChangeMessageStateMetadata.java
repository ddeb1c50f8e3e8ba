/*
 * Registers the keys accepted when changing a received message's state and how each one is written
 * into an SBChangeMessageStateProperties. The shared instance is built lazily by getInstance. Only
 * lockToken carries a validator; the other three entries pass null.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.validator.NotNullValidator;

import java.util.Arrays;
import java.util.UUID;

public class SBChangeMessageStateMetadata {

	
	static volatile SBChangeMessageStateMetadata instance = null;
		
	ConsumerMap<SBChangeMessageStateProperties> consumerMap = new ConsumerMap<>();
	
	public static SBChangeMessageStateMetadata getInstance() {
		if (instance == null) {
			synchronized (SBChangeMessageStateMetadata.class) {
				if (instance == null)
					instance = new SBChangeMessageStateMetadata();
			}
		}
		return instance;
	}

	
	private SBChangeMessageStateMetadata() {
		
	
		// The string is parsed with UUID.fromString, which throws IllegalArgumentException for
		// text not in the 8-4-4-4-12 hex form, so a malformed token fails here rather than later.
		this.consumerMap.put("lockToken", new ConsumerValidator<SBChangeMessageStateProperties>((filler, val) 
				-> filler.setLockToken(UUID.fromString(FieldTypecastUtil.INSTANCE.getStringProperty(val))), 
				Arrays.asList(NotNullValidator.INSTANCE)));
		
		this.consumerMap.put("propertiesToModify", new ConsumerValidator<SBChangeMessageStateProperties>((filler, val) 
				-> filler.setPropertiesToModify(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(val)), 
				null));
		
		this.consumerMap.put("deadLetterReason", new ConsumerValidator<SBChangeMessageStateProperties>((filler, val) 
				-> filler.setDeadLetterReason(FieldTypecastUtil.INSTANCE.getStringProperty(val)), 
				null));
		
		this.consumerMap.put("deadLetterErrorDescription", new ConsumerValidator<SBChangeMessageStateProperties>((filler, val) 
				-> filler.setDeadLetterErrorDescription(FieldTypecastUtil.INSTANCE.getStringProperty(val)), 
				null));
	
		
	}


	public ConsumerMap<SBChangeMessageStateProperties> getConsumerMap() {
		return consumerMap;
	}


	public void setConsumerMap(ConsumerMap<SBChangeMessageStateProperties> consumerMap) {
		this.consumerMap = consumerMap;
	}


	/**
	 * Replaces the shared instance directly, without taking the lock used in getInstance; later
	 * getInstance calls return whatever was set here, and setting null makes the next call build a
	 * new instance.
	 */
	public static void setInstance(SBChangeMessageStateMetadata instance) {
		SBChangeMessageStateMetadata.instance = instance;
	}


	
	
	
}
