package coldfusion.cloud.azure.servicebus.metadata;

/**
 * Plain holder for receive options. Both counts stay 0 and receiveMode stays null when the option
 * is absent, so 0 or null here may mean "not supplied".
 */
public class SBReceiveMessageProperties {

    int serverWaitTime;
    int maxMessageCount;
    String receiveMode;

    public String getReceiveMode() {
        return receiveMode;
    }

    public void setReceiveMode(String receiveMode) {
        this.receiveMode = receiveMode;
    }

    /**
     * @return the serverWaitTime
     */
    public int getServerWaitTime() {
        return serverWaitTime;
    }

    /**
     * @param serverWaitTime
     *            the serverWaitTime to set
     */
    public void setServerWaitTime(int serverWaitTime) {
        this.serverWaitTime = serverWaitTime;
    }

    /**
     * @return the maxMessageCount
     */
    public int getMaxMessageCount() {
        return maxMessageCount;
    }

    /**
     * @param maxMessageCount
     *            the maxMessageCount to set
     */
    public void setMaxMessageCount(int maxMessageCount) {
        this.maxMessageCount = maxMessageCount;
    }
}
