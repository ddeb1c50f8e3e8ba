/*
 * Drives message traffic on queues through the shared client, each test on a fresh queue from
 * queue(). The tests send single messages and batches, schedule and cancel, receive in peek-lock
 * and receive-and-delete modes, and settle by lock token through abandon, complete, defer and
 * dead-letter. Runtime counts read through count confirm each step's effect on the queue, and
 * short serverWaitTime values keep empty receives quick. receiveOne and receiveAll gather
 * messages, since one receive may return fewer than asked.
 */
package coldfusion.cloud.azure.servicebus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Jobs 7 to 14 and 19 on queues: send, schedule, receive, settle, defer, renew, peek, prefetch, dead-letter paths. */
class QueueMessagingTest extends ServiceBusTestSupport {

    /**
     * Peek-lock receives leave the message on the queue under a lock, and the tests settle it
     * later by its token.
     */
    private static final Map<String, Object> PEEKLOCK = struct("receiveMode", "PEEKLOCK", "serverWaitTime", 5);

    private static String queue() {
        String queue = name("messages");
        client.createQueue(queue);
        return queue;
    }

    private static Map<String, Object> receiveOne(String queue) {
        // Exactly one message is expected, and more or fewer fails the test.
        List<Map<String, Object>> received = messages(client.receiveMessage(queue, PEEKLOCK));
        assertEquals(1, received.size());
        return received.get(0);
    }

    /** A batch receive returns what has arrived when it polls, so up to n are gathered over a few calls. */
    private static List<Map<String, Object>> receiveAll(String queue, int n) {
        List<Map<String, Object>> received = new java.util.ArrayList<>();
        // At most five rounds run, each asking only for what is still missing: for n of 3, a first
        // call that returns 2 leaves the second asking for 1. No receiveMode is given, and
        // peekReadsWithoutLocking shows that such receives leave the messages active.
        for (int i = 0; i < 5 && received.size() < n; i++) {
            received.addAll(messages(client.receiveMessage(queue, struct("maxMessageCount", n - received.size(), "serverWaitTime", 5))));
        }
        assertEquals(n, received.size());
        return received;
    }

    @Test
    @SuppressWarnings("unchecked")
    void sentMessageIsReceivedWithItsFields() throws Throwable {
        String queue = queue();
        // The message is sent by named arguments with every field the test checks, and with a
        // nested struct as one of its properties.
        call(client, "sendMessageToQueue", "queuePath", queue, "message", struct("messageBody", "order 42",
                "label", "orders", "messageId", "m-42", "correlationId", "c-42", "replyTo", "replies", "to", "shipping",
                "contentType", "text/plain", "timeToLive", "PT10M", "partitionKey", "p1",
                "messageProperties", struct("priority", 5, "customer", struct("name", "Ann"))));
        Map<String, Object> message = receiveOne(queue);
        // The body sent as messageBody is read back under body.
        assertEquals("order 42", message.get("body"));
        assertEquals("orders", message.get("label"));
        assertEquals("m-42", message.get("messageId"));
        assertEquals("c-42", message.get("correlationId"));
        assertEquals("replies", message.get("replyTo"));
        assertEquals("shipping", message.get("to"));
        assertEquals("text/plain", message.get("contentType"));
        assertEquals("PT10M", message.get("timeToLive"));
        assertEquals("p1", message.get("partitionKey"));
        // On a fresh queue the first message gets sequence number 1, and its first delivery counts
        // as 1.
        assertEquals(1L, ((Number) message.get("sequenceNumber")).longValue());
        assertEquals(1, ((Number) message.get("deliveryCount")).intValue());
        assertTrue(((Date) message.get("lockedUntilUtc")).after(new Date()));
        Map<String, Object> properties = (Map<String, Object>) message.get("properties");
        assertEquals(5, ((Number) properties.get("priority")).intValue());
        // The nested struct property comes back as JSON text, and spaces are stripped so only its
        // content is compared.
        assertEquals("{\"name\":\"Ann\"}", properties.get("customer").toString().replace(" ", ""));
        // A message without messageBody is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.sendMessage(queue, struct("label", "no body"), "queue"));
    }

    @Test
    void batchIsReceivedAndDeletedUpToMaxMessageCount() throws Throwable {
        String queue = queue();
        call(client, "sendMessageBatchToQueue", "queuePath", queue, "messages",
                List.of(struct("messageBody", "a"), struct("messageBody", "b"), struct("messageBody", "c")));
        Map<String, Object> options = struct("receiveMode", "RECEIVEANDDELETE", "maxMessageCount", 2, "serverWaitTime", 5);
        List<Object> bodies = new java.util.ArrayList<>();
        for (int i = 0; i < 5 && bodies.size() < 3; i++) {
            List<Map<String, Object>> batch = messages(client.receiveMessage(queue, options));
            // maxMessageCount 2 caps each batch and a poll may return just one, so the three
            // messages arrive over at least two calls, in the order a, b, c.
            assertTrue(batch.size() >= 1 && batch.size() <= 2);
            batch.forEach(m -> bodies.add(m.get("body")));
        }
        assertEquals(List.of("a", "b", "c"), bodies);
        long started = System.nanoTime();
        // On the empty queue, a receive with serverWaitTime 1 must return an empty list within
        // five seconds, 5_000_000_000 ns.
        List<Map<String, Object>> none = messages(client.receiveMessage(queue, struct("receiveMode", "RECEIVEANDDELETE", "serverWaitTime", 1)));
        assertTrue(none.isEmpty());
        assertTrue(System.nanoTime() - started < 5_000_000_000L);
        // Receive-and-delete removed all three, so none stays active.
        assertEquals(0L, count(client.getQueueRuntimeInfo(queue), "activeMessageCount"));
    }

    @Test
    void scheduledMessageIsCancelledOrDeliveredAtItsTime() throws Throwable {
        String queue = queue();
        ServiceBusQueueImpl entity = (ServiceBusQueueImpl) client.getQueue(queue);
        Map<?, ?> later = (Map<?, ?>) call(entity, "scheduleMessage", "message",
                struct("messageBody", "later", "scheduledEnqueueTime", Instant.now().plusSeconds(3600).toString()));
        long sequenceNumber = ((Number) later.get("sequenceNumber")).longValue();
        // A scheduled message counts as scheduled until its time; cancelling it by the returned
        // sequence number drops it, and a peek from 1 then finds nothing.
        assertEquals(1L, count(client.getQueueRuntimeInfo(queue), "scheduledMessageCount"));
        call(client, "cancelScheduledQueueMessage", "queuePath", queue, "sequenceNumber", sequenceNumber);
        assertEquals(0L, count(client.getQueueRuntimeInfo(queue), "scheduledMessageCount"));
        assertTrue(messages(client.peekMessageFromQueue(queue, struct("fromSequenceNumber", 1, "messageCount", 5))).isEmpty());

        // The message is due two seconds ahead, so a receive waiting 1 ends before it is enqueued
        // and finds nothing, and the next one, waiting 5, gets it.
        client.scheduleMessageToQueue(queue, struct("messageBody", "soon", "scheduledEnqueueTime", Instant.now().plusSeconds(2).toString()));
        assertTrue(messages(client.receiveMessage(queue, struct("serverWaitTime", 1))).isEmpty());
        assertEquals("soon", receiveOne(queue).get("body"));
    }

    @Test
    void abandonedMessageComesBackAndDeadLetteredOneIsReadFromItsPath() throws Throwable {
        String queue = queue();
        client.sendMessageToQueue(queue, struct("messageBody", "retry me"));
        Map<String, Object> first = receiveOne(queue);
        // Abandoning by lock token releases the lock, so the same message, with the same sequence
        // number, comes back with deliveryCount 2.
        call(client, "abandonMessage", "queuePath", queue, "message", struct("lockToken", first.get("lockToken")));
        Map<String, Object> again = receiveOne(queue);
        assertEquals(first.get("sequenceNumber"), again.get("sequenceNumber"));
        assertEquals(2, ((Number) again.get("deliveryCount")).intValue());

        ServiceBusQueueImpl entity = (ServiceBusQueueImpl) client.getQueue(queue);
        // The reason and description come back as the DeadLetterReason and
        // DeadLetterErrorDescription properties, beside the modified property seen.
        call(entity, "deadLetterMessage", "message", struct("lockToken", again.get("lockToken"),
                "deadLetterReason", "Unreadable", "deadLetterErrorDescription", "bad format", "propertiesToModify", struct("seen", true)));
        assertEquals(1L, count(client.getQueueRuntimeInfo(queue), "deadLetterMessageCount"));
        // The dead-letter path is the queue path plus /$DeadLetterQueue, and it is read like any
        // queue.
        String deadLetterPath = (String) call(entity, "getDeadletterQueuePath");
        assertEquals(queue + "/$DeadLetterQueue", deadLetterPath);
        Map<String, Object> dead = messages(client.receiveMessage(deadLetterPath, struct("receiveMode", "RECEIVEANDDELETE", "serverWaitTime", 5))).get(0);
        assertEquals("retry me", dead.get("body"));
        Map<?, ?> properties = (Map<?, ?>) dead.get("properties");
        assertEquals("Unreadable", properties.get("DeadLetterReason"));
        assertEquals("bad format", properties.get("DeadLetterErrorDescription"));
        assertEquals(true, properties.get("seen"));
    }

    @Test
    void deferredMessagesAreReceivedBySequenceNumber() throws Throwable {
        String queue = queue();
        client.sendMessageBatchToQueue(queue, List.of(struct("messageBody", "one"), struct("messageBody", "two"), struct("messageBody", "three")));
        List<Map<String, Object>> received = receiveAll(queue, 3);
        for (Map<String, Object> message : received) {
            call(client, "deferMessage", "queuePath", queue, "message", struct("lockToken", message.get("lockToken")));
        }
        // Deferred messages are skipped by an ordinary receive and are fetched by sequence number
        // below.
        assertTrue(messages(client.receiveMessage(queue, struct("serverWaitTime", 1))).isEmpty());

        Map<String, Object> one = messages(call(client, "receiveDeferredMessage", "queuePath", queue,
                "receiveDeferredMessageOptions", struct("sequenceNumber", received.get(0).get("sequenceNumber")))).get(0);
        assertEquals("one", one.get("body"));
        // The list form takes the sequence numbers as ints, and the messages come back in list
        // order, two and then three.
        List<Map<String, Object>> rest = messages(client.receiveDeferredMessage(queue, struct("sequenceNumberList",
                List.of(((Number) received.get(1).get("sequenceNumber")).intValue(), ((Number) received.get(2).get("sequenceNumber")).intValue()))));
        assertEquals(List.of("two", "three"), rest.stream().map(m -> m.get("body")).toList());
        // A received deferred message carries a lock token that can settle it, here by
        // dead-lettering.
        client.deadLetterMessage(queue, struct("lockToken", one.get("lockToken"), "deadLetterReason", "deferred too long"));
        assertEquals(1L, count(client.getQueueRuntimeInfo(queue), "deadLetterMessageCount"));
    }

    @Test
    void lockIsRenewedAndUnknownLockTokensAreRefused() throws Throwable {
        String queue = queue();
        client.sendMessageToQueue(queue, struct("messageBody", "slow work"));
        Map<String, Object> message = receiveOne(queue);
        // Waiting 1100 ms before renewing makes the new lock time fall later than the first
        // lockedUntilUtc.
        Thread.sleep(1100);
        Map<?, ?> renewed = (Map<?, ?>) call(client, "renewLockToken", "queuePath", queue, "lockToken", message.get("lockToken"));
        assertTrue(((Date) renewed.get("newLockTime")).after((Date) message.get("lockedUntilUtc")));
        call(client, "completeMessage", "queuePath", queue, "message", struct("lockToken", message.get("lockToken")));
        assertEquals(0L, count(client.getQueueRuntimeInfo(queue), "activeMessageCount"));
        String unknown = java.util.UUID.randomUUID().toString();
        // the SDK refuses a token its link did not deliver; the server refuses to renew a lock it does not hold
        assertThrows(IllegalArgumentException.class, () -> client.abandonMessage(queue, struct("lockToken", unknown)));
        ServiceBusAPIException refused = assertThrows(ServiceBusAPIException.class, () -> client.renewLockToken(queue, unknown));
        assertEquals("Unable to renew the lock of the message of " + queue + ".", refused.getMessage());
    }

    @Test
    void peekReadsWithoutLocking() throws Throwable {
        String queue = queue();
        client.sendMessageBatchToQueue(queue, List.of(struct("messageBody", "p1"), struct("messageBody", "p2"), struct("messageBody", "p3")));
        List<Map<String, Object>> peeked = messages(call(client, "peekMessageFromQueue", "queuePath", queue,
                "peekMessageOptions", struct("fromSequenceNumber", 2, "messageCount", 5)));
        // Peeking from sequence number 2 with room for 5 returns only p2 and p3, because just
        // three were sent.
        assertEquals(List.of("p2", "p3"), peeked.stream().map(m -> m.get("body")).toList());
        assertEquals("p1", messages(((ServiceBusQueueImpl) client.getQueue(queue)).peekMessage(struct("fromSequenceNumber", 1))).get(0).get("body"));
        assertEquals(3, receiveAll(queue, 3).size());
        // The peeks took no lock and removed nothing: all three are still received, and the
        // peek-lock receive leaves them active.
        assertEquals(3L, count(client.getQueueRuntimeInfo(queue), "activeMessageCount"));
        // A new, empty queue peeked with empty options gives an empty list.
        assertTrue(messages(client.peekMessageFromQueue(queue(), struct())).isEmpty());
    }

    @Test
    void prefetchCountIsSetAndRead() throws Throwable {
        String queue = queue();
        call(client, "setPrefetchCount", "queuePath", queue, "prefetchCount", 20);
        // The prefetch count reads back as the Integer 20.
        assertEquals(20, ((Map<?, ?>) call(client, "getPrefetchCount", "queuePath", queue)).get("prefetchCount"));
    }

    @Test
    void receivingFromAMissingQueueFails() {
        ServiceBusAPIException missing = assertThrows(ServiceBusAPIException.class,
                () -> client.receiveMessage("no-such-queue", struct("serverWaitTime", 1)));
        // A missing queue shows up as a wrapped failure that names the path.
        assertEquals("Unable to receive messages from no-such-queue.", missing.getMessage());
    }

    static long count(Map<String, Object> runtimeInfo, String name) {
        // Message counts sit in the nested messageCountDetails map and are read as long, whatever
        // their boxed type.
        Map<?, ?> details = (Map<?, ?>) runtimeInfo.get("messageCountDetails");
        return ((Number) details.get(name)).longValue();
    }
}
