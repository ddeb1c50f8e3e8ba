/*
 * Plain holder for deferred-receive inputs filled by SBReceiveDeferredMessageMetadata;
 * sequenceNumber reads as 0 and sequenceNumberList as null until their setters run.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import java.util.List;

public class SBReceiveDeferredMessageProperties {

    long sequenceNumber;

    List<Long> sequenceNumberList;

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public List<Long> getSequenceNumberList() {
        return sequenceNumberList;
    }

    public void setSequenceNumberList(List<Long> sequenceNumberList) {
        this.sequenceNumberList = sequenceNumberList;
    }
}
