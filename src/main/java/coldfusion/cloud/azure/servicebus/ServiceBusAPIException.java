package coldfusion.cloud.azure.servicebus;

/**
 * Exception wrapper thrown when the service bus api fails
 */
public class ServiceBusAPIException extends RuntimeException {

	/**
	 * The cause is kept, so the underlying service bus error stays in the stack trace.
	 */
	public ServiceBusAPIException(String message, Throwable ex) {
		super(message, ex);
	}

}
