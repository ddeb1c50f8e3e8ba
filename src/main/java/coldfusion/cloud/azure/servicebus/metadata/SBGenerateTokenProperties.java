/*
 * Carries the inputs for generating an access token: an endpoint, an authorization rule and an
 * expiry in seconds, each filled by SBGenerateTokenMetadata.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import com.microsoft.azure.servicebus.management.AuthorizationRule;

/**
 * POJO for metadata
 *
 */
public class SBGenerateTokenProperties {

	
	String endpoint;
	AuthorizationRule authorizationRule;
	/**
	 * A boxed Integer, so it stays null until an expiry is set.
	 */
	Integer expiryInSeconds;
	public Integer getExpiryInSeconds() {
		return expiryInSeconds;
	}
	public void setExpiryInSeconds(Integer expiryInSeconds) {
		this.expiryInSeconds = expiryInSeconds;
	}
	public AuthorizationRule getAuthorizationRule() {
		return authorizationRule;
	}
	public void setAuthorizationRule(AuthorizationRule authorizationRule) {
		this.authorizationRule = authorizationRule;
	}
	public String getEndpoint() {
		return endpoint;
	}
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
}
