/*
 * Registers the two keys accepted when peeking messages, fromSequenceNumber and messageCount, as
 * setter lambdas on SBPeekMessageProperties with no validators. getInstance lazily builds one
 * shared instance.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;

public class SBPeekMessageMetadata {

	
	static volatile SBPeekMessageMetadata instance = null;
		
	ConsumerMap<SBPeekMessageProperties> consumerMap = new ConsumerMap<>();
	
	
	public static SBPeekMessageMetadata getInstance() {
		if (instance == null) {
			synchronized (SBPeekMessageMetadata.class) {
				if (instance == null)
					instance = new SBPeekMessageMetadata();
			}
		}
		return instance;
	}

	
	private SBPeekMessageMetadata() {
		
		this.consumerMap.put("fromSequenceNumber", new ConsumerValidator<SBPeekMessageProperties>((filler, val) 
				-> filler.setFromSequenceNumber(FieldTypecastUtil.INSTANCE.getLongProperty(val)), 
				null));
		
		this.consumerMap.put("messageCount", new ConsumerValidator<SBPeekMessageProperties>((filler, val) 
				-> filler.setMessageCount(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)), 
				null));
		
	
		
	}


	public ConsumerMap<SBPeekMessageProperties> getConsumerMap() {
		return consumerMap;
	}


	/**
	 * Replaces the map on the shared instance, so every later getConsumerMap call returns the new
	 * map.
	 */
	public void setConsumerMap(ConsumerMap<SBPeekMessageProperties> consumerMap) {
		this.consumerMap = consumerMap;
	}

	
	
	
}
