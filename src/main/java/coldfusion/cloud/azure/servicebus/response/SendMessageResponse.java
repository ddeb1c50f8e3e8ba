/*
 * Empty response type for sending a message, with no fields or methods.
 */
package coldfusion.cloud.azure.servicebus.response;

public class SendMessageResponse {

}
