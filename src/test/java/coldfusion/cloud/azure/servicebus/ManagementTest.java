/*
 * Tests entity management through the shared client: creating, reading, partly updating, listing
 * and deleting queues, topics and subscriptions, reading their runtime counts, issuing SAS tokens,
 * and turning failures into ServiceBusAPIException. Many calls go through the call helper with
 * named arguments and the rest call the client directly, so both routes are covered. assertSigned
 * recomputes each token's signature from the rule that the call stored in the entity's
 * description, which ties the token to a real key.
 */
package coldfusion.cloud.azure.servicebus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.CfJspPage;

import com.microsoft.azure.servicebus.primitives.MessagingEntityAlreadyExistsException;
import com.microsoft.azure.servicebus.primitives.MessagingEntityNotFoundException;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** Jobs 4, 5, 6 and 18: queues, topics and subscriptions managed over HTTPS, and SAS tokens. */
class ManagementTest extends ServiceBusTestSupport {

    @Test
    void queueLifecycle() throws Throwable {
        String plain = name("plain"), orders = name("orders");
        // A queue made with no description reports the default lock duration PT1M, as checked
        // below.
        call(client, "createQueue", "queuePath", plain);
        // Durations go in and come back as ISO-8601 text, and maxDeliveryCount must come back as
        // an Integer, because assertEquals compares the boxed 4 with equals.
        ServiceBusQueue queue = (ServiceBusQueue) call(client, "createQueue", "queuePath", orders, "queueDescription",
                struct("lockDuration", "PT45S", "maxDeliveryCount", 4, "userMetadata", "orders of the day",
                        "enableDeadLetteringOnMessageExpiration", true));
        Map<String, Object> description = queue.getDescription();
        assertEquals("PT45S", description.get("lockDuration"));
        assertEquals(4, description.get("maxDeliveryCount"));
        assertEquals("PT1M", client.getQueue(plain).getDescription().get("lockDuration"));

        // Updates through the entity and through the client both merge: after maxDeliveryCount and
        // then userMetadata are changed, the untouched lockDuration PT45S is still there.
        call((ServiceBusQueueImpl) queue, "update", "description", struct("maxDeliveryCount", 7));
        client.updateQueue(orders, struct("userMetadata", "changed"));
        description = ((ServiceBusQueue) call(client, "getQueue", "queuePath", orders)).getDescription();
        assertEquals(7, description.get("maxDeliveryCount"));
        assertEquals("changed", description.get("userMetadata"));
        assertEquals("PT45S", description.get("lockDuration"));

        // listQueues wraps the entities in a map under queueList, and paths turns them into their
        // path strings.
        assertTrue(paths(client.listQueues().get("queueList")).containsAll(List.of(plain, orders)));
        Map<String, Object> runtime = client.getQueueRuntimeInfo(orders);
        assertEquals(orders, runtime.get("path"));
        // Counts are read through Number, so any integral boxed type passes.
        assertEquals(0L, ((Number) runtime.get("messageCount")).longValue());

        call(client, "deleteQueue", "queuePath", orders);
        assertTrue(!paths(client.listQueues().get("queueList")).contains(orders));
    }

    @Test
    void topicLifecycle() throws Throwable {
        String news = name("news");
        client.createTopic(name("plain-topic"));
        ServiceBusTopic topic = (ServiceBusTopic) call(client, "createTopic", "topicPath", news, "topicDescription",
                struct("defaultMessageTimeToLive", "PT1H", "maxSizeInMB", 2048, "userMetadata", "news"));
        assertEquals("PT1H", topic.getDescription().get("defaultMessageTimeToLive"));
        client.updateTopic(news, struct("userMetadata", "breaking"));
        Map<String, Object> description = client.getTopic(news).getDescription();
        assertEquals("breaking", description.get("userMetadata"));
        assertEquals(2048L, ((Number) description.get("maxSizeInMB")).longValue());
        assertTrue(paths(client.listTopics().get("topicList")).contains(news));
        client.subscribe(news, "reader");
        // The one subscription made just above shows in the topic's runtime subscriptionCount.
        assertEquals(1, ((Number) client.getTopicRuntimeInfo(news).get("subscriptionCount")).intValue());
        call(client, "deleteTopic", "topicPath", news);
        // Once the topic is deleted, reading it fails with the wrapped exception.
        assertThrows(ServiceBusAPIException.class, () -> client.getTopic(news));
    }

    @Test
    void subscriptionLifecycle() throws Throwable {
        String topic = name("events"), target = name("forwarded");
        client.createTopic(topic);
        client.createQueue(target);
        // subscribe takes either a plain subscription name or a struct whose subscriptionName
        // field names it alongside its settings.
        call(client, "subscribe", "topicPath", topic, "subscription", "plain");
        ServiceBusSubscription audit = (ServiceBusSubscription) call(client, "subscribe", "topicPath", topic, "subscription",
                struct("subscriptionName", "audit", "defaultMessageTimeToLive", "PT2H", "forwardTo", target, "maxDeliveryCount", 3));
        assertEquals(3, audit.getDescription().get("maxDeliveryCount"));

        // an update of one setting keeps the others, among them the time to live and forwardTo
        client.updateSubscription(topic, "audit", struct("lockDuration", "PT30S"));
        Map<String, Object> description = client.getSubscription(topic, "audit").getDescription();
        assertEquals("PT30S", description.get("lockDuration"));
        assertEquals("PT2H", description.get("defaultMessageTimeToLive"));
        assertEquals("sb://localhost/" + target, description.get("forwardTo"));
        assertEquals(3, description.get("maxDeliveryCount"));

        // Subscriptions come under subscriptionsList, unlike queueList and topicList, and plain
        // and audit make two.
        List<?> subscriptions = (List<?>) client.listSubscriptions(topic).get("subscriptionsList");
        assertEquals(2, subscriptions.size());
        assertEquals(0L, ((Number) client.getSubscriptionRuntimeInfo(topic, "audit").get("messageCount")).longValue());
        call(client, "unsubscribe", "topicPath", topic, "subscriptionName", "plain");
        assertEquals(1, ((List<?>) client.listSubscriptions(topic).get("subscriptionsList")).size());
    }

    @Test
    void sasTokensAreSignedWithTheEntitysRuleKey() throws Throwable {
        String queue = name("signed"), topic = name("signed-topic");
        client.createQueue(queue);
        client.createTopic(topic);
        // Asking a queue for a token with a new rule name adds that rule, with the given rights,
        // to the queue's authorization rules, and the token is signed with that rule's key.
        String queueToken = (String) call((ServiceBusQueueImpl) client.getQueue(queue), "generateSasToken", "sasRule",
                struct("endpoint", "sb://localhost/", "expiryInSeconds", 600, "authorizationRule",
                        struct("keyName", "listener", "rights", List.of("Listen"))));
        Map<String, Object> listener = assertSigned(queueToken, "sb://localhost/" + queue, "listener", client.getQueue(queue).getDescription());
        assertEquals("[Listen]", String.valueOf(listener.get("rights")));
        String sendToken = client.generateSasToken(queue, "queue", struct("endpoint", "sb://localhost/", "expiryInSeconds", 600,
                "authorizationRule", struct("keyName", "sender", "rights", List.of("Send"))));
        Map<String, Object> description = client.getQueue(queue).getDescription();
        assertSigned(sendToken, "sb://localhost/" + queue, "sender", description);
        // A second rule is added beside the first instead of replacing it, so the queue now holds
        // two.
        assertEquals(2, ((List<?>) description.get("authorizationRules")).size(), "the listener rule stays");
        // Topics take the same route, with topic as the entity type argument.
        String topicToken = client.generateSasToken(topic, "topic", struct("endpoint", "sb://localhost/", "expiryInSeconds", 600,
                "authorizationRule", struct("keyName", "publisher", "rights", List.of("Send"))));
        assertSigned(topicToken, "sb://localhost/" + topic, "publisher", client.getTopic(topic).getDescription());
    }

    @Test
    void failingCallsBecomeServiceBusAPIExceptions() throws Throwable {
        String queue = name("twice");
        client.createQueue(queue);
        // Each failure message names the operation and the entity, and the SDK exception behind it
        // is kept as the cause.
        ServiceBusAPIException exists = assertThrows(ServiceBusAPIException.class, () -> client.createQueue(queue));
        assertEquals("Unable to create the queue " + queue + ".", exists.getMessage());
        assertTrue(exists.getCause() instanceof MessagingEntityAlreadyExistsException);
        ServiceBusAPIException missing = assertThrows(ServiceBusAPIException.class, () -> client.getQueue("missing"));
        assertEquals("Unable to get the queue missing.", missing.getMessage());
        assertTrue(missing.getCause() instanceof MessagingEntityNotFoundException);
        assertThrows(ServiceBusAPIException.class, () -> client.deleteQueue("missing"));
        assertThrows(ServiceBusAPIException.class, () -> client.subscribe("missing-topic", "s"));
        // An empty subscription name fails a local length check of 1 to 50 characters.
        assertEquals("The subscriptionName must be 1 to 50 characters long.", assertThrows(IllegalArgumentException.class,
                () -> client.getSubscriptionRuntimeInfo("some-topic", "")).getMessage());
        // checked by the validators before any call
        assertThrows(IllegalArgumentException.class, () -> client.createQueue(name("bad"), struct("lockDuration", "a while")));
        // These throw IllegalArgumentException, not ServiceBusAPIException, even though neither
        // entity exists, which shows the input is refused before the server is asked.
        assertThrows(IllegalArgumentException.class, () -> client.subscribe(name("no-topic"), struct("lockDuration", "PT1M")));
        // With no queue path at all, the named call cannot select a method.
        assertThrows(CfJspPage.UnsupportedBaseTypeException.class, () -> call(client, "createQueue"));
    }

    private static List<String> paths(Object entities) {
        // Each entity is taken as a queue, or else as a topic; any other type would fail with
        // ClassCastException.
        return ((List<?>) entities).stream().map(e -> e instanceof ServiceBusQueueImpl
                ? ((ServiceBusQueueImpl) e).getPath() : ((ServiceBusTopicImpl) e).getPath()).toList();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> assertSigned(String token, String audience, String keyName, Map<String, Object> description) throws Exception {
        // The rule is found by keyName in the entity's description, and orElseThrow fails the test
        // if the call did not store it.
        Map<String, Object> rule = ((List<Map<String, Object>>) description.get("authorizationRules")).stream()
                .filter(r -> keyName.equals(r.get("keyName"))).findFirst().orElseThrow();
        Map<String, String> fields = new java.util.HashMap<>();
        // The token is SharedAccessSignature followed by key=value pairs joined by &; splitting
        // with limit 2 keeps any later = inside the value, and each value is URL-decoded.
        for (String pair : token.substring("SharedAccessSignature ".length()).split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        assertEquals(audience, fields.get("sr"));
        assertEquals(keyName, fields.get("skn"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(((String) rule.get("primaryKey")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signed = URLEncoder.encode(audience, StandardCharsets.UTF_8) + "\n" + fields.get("se");
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))), fields.get("sig"));
        return rule;
    }
}
