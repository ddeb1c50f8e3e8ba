/*
 * Tests topics, subscriptions and message handlers through the shared client. The cases cover rule
 * filters that decide which subscription gets a message, scheduling and cancelling topic messages,
 * the subscription prefetch count, and handlers that complete, abandon or dead-letter messages.
 * Each test makes its own entities with name(), so tests never see each other's messages. Calls
 * mix plain Java methods on the client with CFML-style named-argument calls through call(), so
 * both entry points are exercised. Handlers run on other threads, so their results come back
 * through BlockingQueues polled with 10-second timeouts, and waitUntil polls runtime counts until
 * they settle.
 */
package coldfusion.cloud.azure.servicebus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.Closure;
import coldfusion.runtime.NamedInvokable;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Jobs 7, 8, 13 to 17 and 19 on topics and subscriptions: fan-out, rules, handlers and settling. */
class TopicMessagingTest extends ServiceBusTestSupport {

    /**
     * Peeks from sequence number 1, up to 10 messages. Peeking leaves the messages in place, so a
     * subscription can be read again later in the same test.
     */
    private static List<Object> bodies(String topic, String subscription) {
        return messages(client.peekMessageFromSubscription(topic, subscription, struct("fromSequenceNumber", 1, "messageCount", 10)))
                .stream().map(m -> m.get("body")).toList();
    }

    @Test
    @SuppressWarnings("unchecked")
    void rulesDecideWhichSubscriptionGetsEachMessage() throws Throwable {
        String topic = name("sales");
        ServiceBusTopicImpl entity = (ServiceBusTopicImpl) client.createTopic(topic);
        // A new subscription starts with a "$Default" rule (checked later for "all"), so "all"
        // receives every message.
        for (String subscription : List.of("all", "big", "none", "vip")) {
            client.subscribe(topic, subscription);
        }
        // The default rule is removed from the other three, so only the rules added below decide
        // what they receive.
        for (String subscription : List.of("big", "none", "vip")) {
            call(client, "removeSubscriptionRule", "topicPath", topic, "subscriptionName", subscription, "ruleName", "$Default");
        }
        ServiceBusSubscriptionImpl big = (ServiceBusSubscriptionImpl) client.getSubscription(topic, "big");
        // The SQL action stamps checked='yes' on each message the filter admits; the peek further
        // down checks that property.
        call(big, "addRule", "rule", struct("type", "sql", "name", "large",
                "sqlFilterCondition", "amount > 100 AND sys.Label = 'order'", "sqlFilterAction", "SET checked = 'yes'"));
        // A "false" filter admits nothing, so "none" should stay empty.
        client.addSubscriptionRule(topic, "none", struct("type", "false", "name", "nothing"));
        // A correlation rule matches only when the label, content type and the tier property all
        // match.
        call(client, "addSubscriptionRule", "topicPath", topic, "subscriptionName", "vip", "rule", struct("type", "correlation",
                "name", "gold", "label", "order", "contentType", "application/json", "messageProperties", struct("tier", "gold")));

        // One message goes through the topic entity by named arguments and two go as a batch
        // through the client, so both send paths feed the same subscriptions.
        call(entity, "sendMessage", "message", struct("messageBody", "small", "label", "order",
                "contentType", "application/json", "messageProperties", struct("amount", 5, "tier", "gold")));
        client.sendMessageBatchToTopic(topic, List.of(
                struct("messageBody", "large", "label", "order", "messageProperties", struct("amount", 500, "tier", "gold")),
                struct("messageBody", "refund", "label", "refund", "contentType", "application/json", "messageProperties", struct("amount", 500, "tier", "gold"))));

        // Trace: "small" (amount 5, label order, json, gold) fails big's amount > 100 but matches
        // vip. "large" (500, order, no content type) passes big but not vip's content type.
        // "refund" has label refund, so neither admits it. "all" takes all three.
        assertEquals(List.of("small", "large", "refund"), bodies(topic, "all"));
        assertEquals(List.of("large"), bodies(topic, "big"));
        assertEquals(List.of(), bodies(topic, "none"));
        assertEquals(List.of("small"), bodies(topic, "vip"));
        // The peek goes through the subscription entity rather than the client, checking that the
        // action's property reached the admitted copy.
        Map<String, Object> admitted = messages(call(big, "peekMessage", "peekMessageOptions", struct("fromSequenceNumber", 1, "messageCount", 1))).get(0);
        assertEquals("yes", ((Map<String, Object>) admitted.get("properties")).get("checked"));

        // getRules returns a struct whose "rules" list holds each rule's name and filter; the SQL
        // filter keeps its text under "sqlExpression".
        List<Map<String, Object>> rules = (List<Map<String, Object>>) ((Map<?, ?>) call(big, "getRules")).get("rules");
        assertEquals(List.of("large"), rules.stream().map(r -> r.get("name")).toList());
        assertEquals("amount > 100 AND sys.Label = 'order'", ((Map<?, ?>) rules.get(0).get("filter")).get("sqlExpression"));
        assertEquals("$Default", ((List<Map<String, Object>>) client.getSubscriptionRules(topic, "all").get("rules")).get(0).get("name"));

        // Unparsable SQL is reported as ServiceBusAPIException with a message naming the
        // subscription.
        ServiceBusAPIException invalid = assertThrows(ServiceBusAPIException.class, () -> client.addSubscriptionRule(topic, "big",
                struct("type", "sql", "name", "broken", "sqlFilterCondition", "amount >>> 1")));
        assertEquals("Unable to add the rule to the subscription big.", invalid.getMessage());
        assertThrows(ServiceBusAPIException.class, () -> client.removeSubscriptionRule(topic, "big", "no-such-rule"));
        // An unknown rule type is rejected with IllegalArgumentException, not the API exception.
        assertThrows(IllegalArgumentException.class, () -> client.addSubscriptionRule(topic, "big", struct("type", "regex", "name", "r")));
        // A rule with no name fails with the same API message as bad SQL.
        assertEquals("Unable to add the rule to the subscription big.", assertThrows(ServiceBusAPIException.class,
                () -> client.addSubscriptionRule(topic, "big", struct("type", "true"))).getMessage());
        // None of the failed adds left a rule behind: big still has only "large".
        assertEquals(1, ((List<?>) client.getSubscriptionRules(topic, "big").get("rules")).size());
        // Swapping the false rule for a true one opens "none" only to messages sent afterwards, so
        // it holds just "after".
        client.removeSubscriptionRule(topic, "none", "nothing");
        client.addSubscriptionRule(topic, "none", struct("type", "true", "name", "everything"));
        client.sendMessageToTopic(topic, struct("messageBody", "after"));
        assertEquals(List.of("after"), bodies(topic, "none"));
    }

    @Test
    void topicMessagesAreScheduledAndCancelled() throws Throwable {
        String topic = name("later");
        client.createTopic(topic);
        client.subscribe(topic, "reader");
        ServiceBusTopicImpl entity = (ServiceBusTopicImpl) client.getTopic(topic);
        // Scheduled one day (86400 s) ahead, so it stays scheduled while the counts are checked.
        Map<?, ?> scheduled = (Map<?, ?>) call(entity, "scheduleMessage", "message",
                struct("messageBody", "tomorrow", "scheduledEnqueueTime", Instant.now().plusSeconds(86400).toString()));
        // The returned sequence number is what cancelling needs.
        long sequenceNumber = ((Number) scheduled.get("sequenceNumber")).longValue();
        assertEquals(1L, QueueMessagingTest.count(client.getTopicRuntimeInfo(topic), "scheduledMessageCount"));
        call(client, "cancelScheduledTopicMessage", "topicPath", topic, "sequenceNumber", sequenceNumber);
        assertEquals(0L, QueueMessagingTest.count(client.getTopicRuntimeInfo(topic), "scheduledMessageCount"));
        // Scheduled one second ahead; the 2.5-second sleep gives margin past that time before
        // peeking.
        client.scheduleMessageToTopic(topic, struct("messageBody", "soon", "scheduledEnqueueTime", Instant.now().plusSeconds(1).toString()));
        Thread.sleep(2500);
        assertEquals(List.of("soon"), bodies(topic, "reader"));
    }

    @Test
    void subscriptionPrefetchCountIsSetAndRead() throws Throwable {
        String topic = name("prefetch");
        client.createTopic(topic);
        ServiceBusSubscriptionImpl subscription = (ServiceBusSubscriptionImpl) client.subscribe(topic, "reader");
        // The value must come back as an Integer: a Long 15 would not equal the Integer 15
        // expected.
        call(subscription, "setPrefetchCount", "prefetchCount", 15);
        assertEquals(15, ((Map<?, ?>) client.getSubscriptionPrefetchCount(topic, "reader")).get("prefetchCount"));
    }

    @Test
    void queueHandlerGetsEachMessageCompletesItAndReportsFailures() throws Throwable {
        String queue = name("handled");
        ServiceBusQueueImpl entity = (ServiceBusQueueImpl) client.createQueue(queue);
        BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
        BlockingQueue<Object> errors = new LinkedBlockingQueue<>();
        // Records each call, then completes the message by its lock token through args[1], the
        // entity the handler was registered on. A failure while completing goes into errors rather
        // than being lost on the handler thread.
        Closure onSuccess = args -> {
            calls.add(args);
            try {
                return call((NamedInvokable) args[1], "completeMessage", "message",
                        struct("lockToken", ((Map<?, ?>) args[0]).get("lockToken")));
            } catch (Throwable failure) {
                errors.add(failure);
                return null;
            }
        };
        Closure onError = args -> errors.add(args[0]);
        // With autoComplete false the callback must settle the message itself; maxConcurrentCalls
        // 1 gives one message at a time.
        call(entity, "registerMessageHandler", "messageHandler",
                struct("onSuccess", onSuccess, "onError", onError, "autoComplete", false, "maxConcurrentCalls", 1));
        client.sendMessageToQueue(queue, struct("messageBody", "handle me"));
        Object[] received = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(received);
        assertEquals("handle me", ((Map<?, ?>) received[0]).get("body"));
        assertTrue(received[1] instanceof ServiceBusQueueImpl);
        // The active count reaching 0 shows the callback's completion went through.
        waitUntil(() -> QueueMessagingTest.count(client.getQueueRuntimeInfo(queue), "activeMessageCount") == 0);
        assertTrue(errors.isEmpty(), () -> errors.toString());
        // Deleting the queue while the handler is still registered makes its receive loop fail;
        // onError must get that failure.
        client.deleteQueue(queue);
        assertTrue(errors.poll(10, TimeUnit.SECONDS) instanceof Throwable, "onError gets the receive failure");
    }

    @Test
    void autoCompletingHandlerAbandonsAMessageItsCallbackFailedOn() throws Throwable {
        String queue = name("auto");
        ServiceBusQueueImpl entity = (ServiceBusQueueImpl) client.createQueue(queue);
        BlockingQueue<Integer> deliveries = new LinkedBlockingQueue<>();
        BlockingQueue<Object> errors = new LinkedBlockingQueue<>();
        // The first delivery has deliveryCount 1 and throws. With auto-complete the message is
        // then abandoned and redelivered with count 2, which returns normally and is completed.
        Closure onSuccess = args -> {
            int deliveryCount = ((Number) ((Map<?, ?>) args[0]).get("deliveryCount")).intValue();
            deliveries.add(deliveryCount);
            if (deliveryCount == 1) {
                throw new IllegalStateException("first try fails");
            }
            return null;
        };
        call(entity, "registerMessageHandler", "messageHandler",
                struct("onSuccess", onSuccess, "onError", (Closure) args -> errors.add(args[0]), "autoComplete", true, "maxConcurrentCalls", 1));
        client.sendMessageToQueue(queue, struct("messageBody", "once more"));
        assertEquals(1, deliveries.poll(10, TimeUnit.SECONDS));
        assertEquals(2, deliveries.poll(10, TimeUnit.SECONDS), "the failed message is abandoned, not completed");
        // The callback's exception itself reaches onError.
        assertTrue(errors.poll(10, TimeUnit.SECONDS) instanceof IllegalStateException);
        waitUntil(() -> QueueMessagingTest.count(client.getQueueRuntimeInfo(queue), "activeMessageCount") == 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void subscriptionHandlerSettlesThroughTheSubscriptionItWasGiven() throws Throwable {
        String topic = name("tasks");
        client.createTopic(topic);
        ServiceBusSubscriptionImpl workers = (ServiceBusSubscriptionImpl) client.subscribe(topic, "workers");
        BlockingQueue<Map<String, Object>> completed = new LinkedBlockingQueue<>();
        BlockingQueue<Object> errors = new LinkedBlockingQueue<>();
        // Settles per body. "fail" is dead-lettered with reason "Broken". "retry" is abandoned on
        // its first delivery and returns without being recorded, then completed on the second.
        // Anything else is completed. So completed gets exactly three entries.
        Closure onSuccess = args -> {
            Map<String, Object> message = (Map<String, Object>) args[0];
            NamedInvokable subscription = (NamedInvokable) args[1];
            // Shared by the three settle calls; only the dead-letter path adds a reason.
            Map<String, Object> settle = struct("lockToken", message.get("lockToken"));
            try {
                switch ((String) message.get("body")) {
                    case "fail" -> {
                        settle.put("deadLetterReason", "Broken");
                        call(subscription, "deadLetterMessage", "message", settle);
                    }
                    case "retry" -> {
                        if (((Number) message.get("deliveryCount")).intValue() == 1) {
                            call(subscription, "abandonMessage", "message", settle);
                            return null;
                        }
                        call(subscription, "completeMessage", "message", settle);
                    }
                    default -> call(subscription, "completeMessage", "message", settle);
                }
                completed.add(message);
            } catch (Throwable failure) {
                errors.add(failure);
            }
            return null;
        };
        // The subscription handler is registered through the client by topic path and subscription
        // name; args[1] is then the subscription used to settle.
        call(client, "registerMessageHandler", "topicPath", topic, "subscriptionName", "workers", "messageHandler",
                struct("onSuccess", onSuccess, "onError", (Closure) args -> errors.add(args[0]), "autoComplete", false));
        client.sendMessageBatchToTopic(topic, List.of(struct("messageBody", "ok"), struct("messageBody", "retry"), struct("messageBody", "fail")));
        for (int i = 0; i < 3; i++) {
            assertNotNull(completed.poll(10, TimeUnit.SECONDS), () -> "settled so far: " + completed + " errors: " + errors);
        }
        assertTrue(errors.isEmpty(), () -> errors.toString());
        String deadLetterPath = workers.getDeadletterQueuePath();
        // Receive-and-delete takes the dead-lettered message off the dead-letter queue, waiting up
        // to 5 for it. The reason set when dead-lettering comes back as the DeadLetterReason
        // property.
        Map<String, Object> dead = messages(client.receiveMessage(deadLetterPath, struct("receiveMode", "RECEIVEANDDELETE", "serverWaitTime", 5))).get(0);
        assertEquals("fail", dead.get("body"));
        assertEquals("Broken", ((Map<?, ?>) dead.get("properties")).get("DeadLetterReason"));
        // A message count of 0 shows every message left the subscription: completed or
        // dead-lettered, none still waiting.
        waitUntil(() -> ((Number) client.getSubscriptionRuntimeInfo(topic, "workers").get("messageCount")).longValue() == 0);
    }

    /**
     * Unlike BooleanSupplier, it may throw checked exceptions from the calls it polls.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Checks the condition first, so one that already holds returns at once. Otherwise it polls
     * every 100 ms and fails the test once 10 seconds pass.
     */
    static void waitUntil(Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < deadline, "condition not reached in 10 s");
            Thread.sleep(100);
        }
    }
}
