/*
 * Collects the string constants of the Service Bus module: keys for option maps and result
 * structs, fixed values such as receive modes, access rights, entity statuses and rule types,
 * lowercase operation names, and configuration parameter names. Comments group them by purpose.
 * Because the class extends AzureConstants, the inherited static constants can also be reached
 * through this class name.
 */
package coldfusion.cloud.azure.servicebus;

import coldfusion.cloud.azure.AzureConstants;

public class ServiceBusConstants extends AzureConstants {
	/**
	 * Key names are camelCase, except STATUS_CODE below, whose value is snake_case.
	 */
	public static final String MESSAGE_BODY = "messageBody";
	public static final String SERVER_WAIT_TIME = "serverWaitTime";

	// receiveMessage params
	public static final String MESSAGE_PROPERTIES = "messageProperties";
	public static final String SCHEDULED_ENQUEUE_TIME = "scheduledEnqueueTime";
	public static final String MAX_MESSAGE_COUNT = "maxMessageCount";
	/**
	 * The two receive mode values that follow are uppercase with no separator, so a literal
	 * comparison must match that exact spelling.
	 */
	public static final String RECEIVE_MODE = "receiveMode";
	public static final String RECEIVE_MODE_RECEIVE_AND_DELETE = "RECEIVEANDDELETE";
	public static final String RECEIVE_MODE_PEEK_LOCK = "PEEKLOCK";
	public static final String STATUS_CODE = "status_code";

	public static final String RULES = "rules";

	/**
	 * SEQUENCE_NUMBER, FROM_SEQUENCE_NUMBER and SEQUENCE_NUMBER_LIST are three distinct keys, so a
	 * value stored under one is not found under another.
	 */
	public static final String SEQUENCE_NUMBER = "sequenceNumber";
	public static final String FROM_SEQUENCE_NUMBER = "fromSequenceNumber";

	public static final String SEQUENCE_NUMBER_LIST = "sequenceNumberList";

	public static final String MESSAGE_COUNT = "messageCount";

	public static final String NEW_LOCK_TIME = "newLockTime";

	public static final String PREFETCH_COUNT = "prefetchCount";

	public static final String MESSAGES = "messages";

	// common properties
	public static final String AUTO_DELETE_ON_IDLE = "autoDeleteOnIdle";
	public static final String DEFAULT_MESSAGE_TIME_TO_LIVE = "defaultMessageTimeToLive";
	public static final String DUPLICATION_DETECTION_HISTORY_TIME_WINDOW = "duplicationDetectionHistoryTimeWindow";
	public static final String ENABLE_BATCHED_OPERATIONS = "enableBatchedOperations";
	public static final String ENABLE_DEAD_LETTERING_ON_MESSAGE_EXPIRATION = "enableDeadLetteringOnMessageExpiration";
	public static final String ENABLE_DEAD_LETTERING_ON_FILTER_EVALUATION_EXCEPTION = "enableDeadLetteringOnFilterEvaluationException";
	public static final String ENABLE_PARTITIONING = "enablePartitioning";
	public static final String SUPPORT_ORDERING = "supportOrdering";
	/**
	 * AUTHORIZATION_RULES and AUTHORIZATION_RULE differ only by a trailing s and are separate
	 * keys.
	 */
	public static final String AUTHORIZATION_RULES = "authorizationRules";
	public static final String AUTHORIZATION_RULE = "authorizationRule";
	public static final String ENDPOINT = "endpoint";
	public static final String FORWARD_TO = "forwardTo";
	public static final String FORWARD_DEAD_LETTERED_MESSAGES_TO = "forwardDeadLetteredMessagesTo";
	public static final String LOCK_DURATION = "lockDuration";
	public static final String MAX_DELIVERY_COUNT = "maxDeliveryCount";
	public static final String MAX_SIZE_IN_MB = "maxSizeInMB";
	public static final String REQUIRES_DUPLICATE_DETECTION = "requiresDuplicateDetection";
	public static final String USER_METADATA = "userMetadata";
	public static final String ENTITY_STATUS = "entityStatus";
	public static final String KEY_NAME = "keyName";

	public static final String RIGHTS = "rights";
	/**
	 * The access right values are capitalised words, matching the Listen, Manage and Send rights
	 * that Service Bus grants through shared access policies.
	 */
	public static final String ACCESS_RIGHT_LISTEN = "Listen";
	public static final String ACCESS_RIGHT_MANAGE = "Manage";
	public static final String ACCESS_RIGHT_SEND = "Send";
	/**
	 * The entity status values are capitalised like the access rights, and five are defined, from
	 * Active to Unknown.
	 */
	public static final String ENTITY_STATUS_ACTIVE = "Active";
	public static final String ENTITY_STATUS_DISABLED = "Disabled";
	public static final String ENTITY_STATUS_RECEIVE_DISABLED = "ReceiveDisabled";
	public static final String ENTITY_STATUS_SEND_DISABLED = "SendDisabled";
	public static final String ENTITY_STATUS_UNKNOWN = "Unknown";

	/**
	 * Keys for settling a received message: the lock token that identifies it, the properties to
	 * change, and the dead-letter reason and description that Service Bus records with a
	 * dead-lettered message.
	 */
	public static final String PROPERTIES_TO_MODIFY = "propertiesToModify";
	public static final String LOCK_TOKEN = "lockToken";
	public static final String DEAD_LETTER_REASON = "deadLetterReason";
	public static final String DEAD_LETTER_ERROR_DESCRIPTION = "deadLetterErrorDescription";
	public static final String EXPIRY_IN_SECONDS = "expiryInSeconds";
	public static final String ENTITY_PATH = "entityPath";


	/**
	 * SUCCESS and SC_INTERNAL_SERVER_ERROR hold the outcome words Success and Failure, as strings
	 * rather than numbers.
	 */
	public static final String SUCCESS = "Success";
	public static final String SC_INTERNAL_SERVER_ERROR = "Failure";

	/**
	 * Operation names are all lowercase with no separators, and API_DEADLETTER_MESSAGE is the one
	 * whose value drops the word message.
	 */
	public static final String API_SEND_MESSAGE_BATCH = "sendmessagebatch";
	public static final String API_SEND_MESSAGE = "sendmessage";
	public static final String API_COMPLETE_MESSAGE = "completemessage";
	public static final String API_CREATE_QUEUE = "createqueue";
	public static final String API_UPDATE_QUEUE = "updatequeue";
	public static final String API_DELETE_QUEUE = "deletequeue";
	public static final String API_GET_PREFETCH_COUNT = "getprefetchcount";
	public static final String API_SET_PREFETCH_COUNT = "setprefetchcount";
	public static final String API_RECEIVE_MESSAGE = "receivemessage";
	public static final String API_LIST_QUEUES = "listqueues";
	public static final String API_TAG_QUEUE = "tagqueue";
	public static final String API_GET_CLASS = "getclass";
	public static final String API_GET_PATH = "getpath";
	public static final String API_SCHEDULE_MESSAGE = "schedulemessage";
	public static final String API_ABANDON_MESSAGE = "abandonmessage";
	public static final String API_DEFER_MESSAGE = "defermessage";
	public static final String API_DEADLETTER_MESSAGE = "deadletter";

	// configuration params

	public static final String CONFIG_CLIENT_SETTINGS = "clientSettings";
	/**
	 * Configuration parameter names: CONFIG_RETRY_POLICY and CONFIG_OPERATION_TIMEOUT share their
	 * names with the two fields that ServiceBusConfig holds, and POLICY_NO_RETRY is a value rather
	 * than a key.
	 */
	public static final String CONFIG_TOKEN_PROVIDER = "tokenProvider";
	public static final String CONFIG_RETRY_POLICY = "retryPolicy";
	public static final String CONFIG_OPERATION_TIMEOUT = "operationTimeout";
	public static final String POLICY_NO_RETRY = "NoRetry";
	public static final String SERVICE_NAME = "serviceName";
	public static final String CONFIG_ALIAS = "configAlias";

	// asyncClient
	public static final String SERVICE_BUS = "SERVICE_BUS";
	/**
	 * Keys under the asyncClient heading: handler outcome names, subscription and topic
	 * identifiers, and handler settings such as autoComplete and maxConcurrentCalls.
	 */
	public static final String ON_SUCCESS = "onSuccess";
	public static final String ON_ERROR = "onError";
	public static final String SUBSCRIPTION_NAME = "subscriptionName";
	public static final String TOPIC_PATH = "topicPath";
	public static final String AUTO_COMPLETE = "autoComplete";
	public static final String MAX_AUTO_RENEW_DURATION = "maxAutoRenewDuration";
	public static final String MAX_CONCURRENT_CALLS = "maxConcurrentCalls";
	public static final String LABEL = "label";
	public static final String SQL_FILTER_CONDITION = "sqlFilterCondition";
	public static final String SQL_FILTER_ACTION = "sqlFilterAction";
	/**
	 * Its value spells scheduledEnqueuedTimeUtc, with Enqueued and a Utc suffix, so it is a
	 * different key from the scheduledEnqueueTime of SCHEDULED_ENQUEUE_TIME.
	 */
	public static final String SCHEDULED_ENQUEUE_TIME_UTC = "scheduledEnqueuedTimeUtc";
	public static final String TIME_TO_LIVE = "timeToLive";
	public static final String VIA_PARTITION_KEY = "viaPartitionKey";
	public static final String PARTITION_KEY = "partitionKey";
	public static final String CORRELATION_ID = "correlationId";
	public static final String MESSAGE_ID = "messageId";
	public static final String REPLY_TO = "replyTo";
	public static final String CONTENT_TYPE = "contentType";
	public static final String NAME = "name";
	public static final String TO = "to";
	public static final String TYPE = "type";
	/**
	 * The four TYPE_ values are lowercase words matching the kinds of Service Bus rule filter:
	 * true, false, correlation and sql.
	 */
	public static final String TYPE_TRUE = "true";
	public static final String TYPE_FALSE = "false";
	public static final String TYPE_CORRELATION = "correlation";
	public static final String TYPE_SQL = "sql";

}
