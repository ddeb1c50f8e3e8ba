/*
 * Holds the starting sequence number and the count for a peek; both start at -1 and keep that
 * value until the matching setter runs.
 */
package coldfusion.cloud.azure.servicebus.metadata;

public class SBPeekMessageProperties {

	long fromSequenceNumber = -1;
	int messageCount = -1;
	public long getFromSequenceNumber() {
		return fromSequenceNumber;
	}
	public void setFromSequenceNumber(long fromSequenceNumber) {
		this.fromSequenceNumber = fromSequenceNumber;
	}
	public int getMessageCount() {
		return messageCount;
	}
	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	
	

	
}
