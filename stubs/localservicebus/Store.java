// Stand-in for Azure Service Bus: the in-memory entities (queues, topics, subscriptions) of the local replacement.
// Every access from the management (HTTPS) side and the messaging (AMQP) side holds the lock of the Store.
package localservicebus;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Store {

    public enum Kind { QUEUE, TOPIC, SUBSCRIPTION }

    final Map<String, Entity> queues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Entity> topics = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** A queue, topic or subscription, with its description and its messages. */
    public static final class Entity {
        final Kind kind;
        final String name;              // queue or topic path, or the subscription's own name
        final Entity topic;             // the topic of a subscription, else null
        final Map<String, Entity> subscriptions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** Description elements as the client sent them: element name -> XML content. */
        final LinkedHashMap<String, String> description = new LinkedHashMap<>();
        final List<Rule> rules = new ArrayList<>();   // subscriptions only
        Instant createdAt = Instant.now(), updatedAt = createdAt, accessedAt = createdAt;
        final Messages messages = new Messages(this);
        final Messages deadLetters = new Messages(this);

        Entity(Kind kind, String name, Entity topic) {
            this.kind = kind;
            this.name = name;
            this.topic = topic;
        }

        /** The AMQP path: "q", "t", "t/Subscriptions/s". */
        String path() {
            return topic == null ? name : topic.name + "/Subscriptions/" + name;
        }

        String text(String element) {
            return description.get(element);
        }

        Duration duration(String element, Duration fallback) {
            String v = description.get(element);
            return v == null || v.isEmpty() ? fallback : Duration.parse(v);
        }

        long number(String element, long fallback) {
            String v = description.get(element);
            return v == null || v.isEmpty() ? fallback : Long.parseLong(v.trim());
        }

        boolean flag(String element) {
            return Boolean.parseBoolean(description.get(element));
        }
    }

    /**
     * The entity (or its dead-letter queue) at an AMQP path: "q", "t", "t/Subscriptions/s" (any case),
     * with an optional "/$DeadLetterQueue"; null when there is none.
     */
    public synchronized Messages messagesAt(String path) {
        boolean deadLetter = path.toLowerCase().endsWith("/$deadletterqueue");
        if (deadLetter) {
            path = path.substring(0, path.length() - "/$DeadLetterQueue".length());
        }
        Entity e = entityAt(path);
        return e == null ? null : deadLetter ? e.deadLetters : e.messages;
    }

    /** The queue, topic or subscription at an AMQP path, or null. */
    public synchronized Entity entityAt(String path) {
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[1].equalsIgnoreCase("subscriptions")) {
            Entity t = topics.get(parts[0]);
            return t == null ? null : t.subscriptions.get(parts[2]);
        }
        Entity q = queues.get(path);
        return q != null ? q : topics.get(path);
    }
}
