// Stand-in for Azure Service Bus: the stored messages of one entity (or of its dead-letter queue).
// Kept in sequence-number order with their lock, deferral, schedule and expiry state; every method holds this object's
// lock (the AMQP side also holds the Store's, the HTTPS side may call the counters with or without it).
package localservicebus;

import java.nio.BufferOverflowException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.UnsignedInteger;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Header;
import org.apache.qpid.proton.amqp.messaging.MessageAnnotations;
import org.apache.qpid.proton.message.Message;

public final class Messages {
    static final Symbol SEQUENCE_NUMBER = Symbol.valueOf("x-opt-sequence-number"), ENQUEUED_TIME = Symbol.valueOf("x-opt-enqueued-time"),
            LOCKED_UNTIL = Symbol.valueOf("x-opt-locked-until"), SCHEDULED_TIME = Symbol.valueOf("x-opt-scheduled-enqueue-time");

    final Store.Entity owner;
    final TreeMap<Long, Msg> items = new TreeMap<>();
    final Map<UUID, Msg> locks = new HashMap<>();
    long lastSequenceNumber;   // used on a queue's or topic's own messages; subscription copies keep the topic's number

    /** One stored message: the AMQP message as sent (application properties updated in place) and its broker state. */
    static final class Msg {
        final long seq;
        final Message amqp;
        final int size;
        Instant enqueued, visibleAt, expiresAt;   // visibleAt: scheduled enqueue time while still scheduled, else null
        int deliveries;                           // header delivery-count of the next delivery
        boolean deferred;
        UUID lock;
        Instant lockedUntil;
        Object holder;                            // the link that delivered it under this lock, or a $management marker

        Msg(long seq, Message amqp, int size) {
            this.seq = seq;
            this.amqp = amqp;
            this.size = size;
        }
    }

    Messages(Store.Entity owner) {
        this.owner = owner;
    }

    /** Messages ready to be received (not scheduled for later), counting locked and deferred ones as Azure does. */
    synchronized long activeCount() {
        return items.values().stream().filter(m -> m.visibleAt == null).count();
    }

    /** Messages scheduled for a later enqueue time. */
    synchronized long scheduledCount() {
        return items.values().stream().filter(m -> m.visibleAt != null).count();
    }

    /** Bytes of the stored messages. */
    synchronized long sizeInBytes() {
        return items.values().stream().mapToLong(m -> m.size).sum();
    }

    boolean isDeadLetterQueue() {
        return this == owner.deadLetters;
    }

    /** Stores a message; visibleAt non-null keeps it scheduled until then; ttl null means it never expires. */
    synchronized Msg add(Message amqp, long seq, Instant enqueued, Instant visibleAt, Duration ttl) {
        Msg m = new Msg(seq, amqp, encode(amqp).length);
        m.enqueued = enqueued;
        m.visibleAt = visibleAt;
        m.expiresAt = ttl == null ? null : enqueued.plus(ttl);
        items.put(seq, m);
        return m;
    }

    /** The first message a receive link may take now, or null. */
    synchronized Msg next(Instant now) {
        for (Msg m : items.values()) {
            if (m.visibleAt == null && !m.deferred && m.lock == null
                    && (m.expiresAt == null || isDeadLetterQueue() || m.expiresAt.isAfter(now))) {
                return m;
            }
        }
        return null;
    }

    synchronized void lock(Msg m, UUID token, Object holder, Instant now) {
        m.lock = token;
        m.holder = holder;
        m.lockedUntil = now.plus(owner.duration("LockDuration", Duration.ofMinutes(1)));
        locks.put(token, m);
    }

    /** The message currently locked under this token, or null when the lock is unknown, lost or expired. */
    synchronized Msg locked(UUID token, Instant now) {
        Msg m = locks.get(token);
        return m == null || m.lockedUntil.isBefore(now) || items.get(m.seq) != m ? null : m;
    }

    synchronized Instant renew(Msg m, Instant now) {
        return m.lockedUntil = now.plus(owner.duration("LockDuration", Duration.ofMinutes(1)));
    }

    synchronized void remove(Msg m) {
        items.remove(m.seq, m);
        unlock(m, false);
    }

    /** Abandon: unlocked again with one more delivery counted; past MaxDeliveryCount it goes to the dead-letter queue. */
    synchronized void abandon(Msg m, Map<?, ?> propertiesToModify) {
        merge(m, propertiesToModify);
        unlock(m, true);
    }

    synchronized void defer(Msg m, Map<?, ?> propertiesToModify) {
        merge(m, propertiesToModify);
        m.deferred = true;
        unlock(m, false);
    }

    /** Unlocks without counting a delivery (released by the client). */
    synchronized void release(Msg m) {
        unlock(m, false);
    }

    /** Unlocks, without counting a delivery, what a receive link held when it went away before settling. */
    synchronized void releaseAll(Object holder) {
        for (Msg m : new ArrayList<>(items.values())) {
            if (m.holder == holder) {
                unlock(m, false);
            }
        }
    }

    synchronized void deadLetter(Msg m, String reason, String description, Map<?, ?> propertiesToModify) {
        remove(m);
        merge(m, propertiesToModify);
        Map<String, Object> props = properties(m.amqp);
        if (reason != null) {
            props.put("DeadLetterReason", reason);
        }
        if (description != null) {
            props.put("DeadLetterErrorDescription", description);
        }
        m.deferred = false;
        m.visibleAt = null;
        m.expiresAt = null;
        synchronized (owner.deadLetters) {
            owner.deadLetters.items.put(m.seq, m);
        }
    }

    /**
     * Time-driven work: expired locks are released (a delivery counted), expired messages leave (to the dead-letter queue
     * when the entity says so). Returns the scheduled messages now due: on a queue they simply become visible, a topic's
     * are returned for fan-out (still stored; the caller removes them).
     */
    synchronized List<Msg> sweep(Instant now) {
        List<Msg> due = new ArrayList<>();
        for (Msg m : new ArrayList<>(items.values())) {
            if (m.visibleAt != null) {
                if (!m.visibleAt.isAfter(now)) {
                    if (owner.kind == Store.Kind.TOPIC) {
                        due.add(m);
                    } else {
                        m.visibleAt = null;
                    }
                }
                continue;
            }
            if (m.lock != null && m.lockedUntil.isBefore(now)) {
                unlock(m, true);
            }
            if (m.lock == null && !isDeadLetterQueue() && items.get(m.seq) == m && m.expiresAt != null && !m.expiresAt.isAfter(now)) {
                if (owner.flag("DeadLetteringOnMessageExpiration")) {
                    deadLetter(m, "TTLExpiredException", "The message expired and was dead lettered.", null);
                } else {
                    remove(m);
                }
            }
        }
        return due;
    }

    /** The stored message as a receiver sees it now: delivery count, sequence number, enqueued time and lock annotations. */
    synchronized Message forDelivery(Msg m) {
        Message a = m.amqp;
        Header h = a.getHeader() == null ? new Header() : a.getHeader();
        h.setDeliveryCount(UnsignedInteger.valueOf(m.deliveries));
        a.setHeader(h);
        Map<Symbol, Object> annotations = new LinkedHashMap<>();
        if (a.getMessageAnnotations() != null && a.getMessageAnnotations().getValue() != null) {
            annotations.putAll(a.getMessageAnnotations().getValue());
        }
        annotations.put(SEQUENCE_NUMBER, m.seq);
        annotations.put(ENQUEUED_TIME, Date.from(m.enqueued));
        if (m.lock != null) {
            annotations.put(LOCKED_UNTIL, Date.from(m.lockedUntil));
        } else {
            annotations.remove(LOCKED_UNTIL);
        }
        a.setMessageAnnotations(new MessageAnnotations(annotations));
        return a;
    }

    private void unlock(Msg m, boolean countDelivery) {
        if (m.lock != null) {
            locks.remove(m.lock);
        }
        m.lock = null;
        m.lockedUntil = null;
        m.holder = null;
        if (countDelivery && items.get(m.seq) == m) {
            m.deliveries++;
            long max = owner.number("MaxDeliveryCount", 10);
            if (!isDeadLetterQueue() && m.deliveries >= max) {
                deadLetter(m, "MaxDeliveryCountExceeded", "Message could not be consumed after " + max + " delivery attempts.", null);
            }
        }
    }

    private static void merge(Msg m, Map<?, ?> propertiesToModify) {
        if (propertiesToModify != null) {
            Map<String, Object> props = properties(m.amqp);
            propertiesToModify.forEach((k, v) -> props.put(String.valueOf(k), v));
        }
    }

    /** The application properties of a message as a mutable map (attached to the message). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> properties(Message m) {
        ApplicationProperties ap = m.getApplicationProperties();
        if (ap == null || ap.getValue() == null) {
            m.setApplicationProperties(ap = new ApplicationProperties(new LinkedHashMap<>()));
        } else if (!(ap.getValue() instanceof HashMap)) {
            m.setApplicationProperties(ap = new ApplicationProperties(new LinkedHashMap<>(ap.getValue())));
        }
        return ap.getValue();
    }

    static byte[] encode(Message m) {
        for (int n = 8192; ; n *= 4) {
            byte[] b = new byte[n];
            try {
                return Arrays.copyOf(b, m.encode(b, 0, n));
            } catch (BufferOverflowException tooSmall) {
                // try a bigger buffer
            }
        }
    }

    static Message decode(byte[] b, int offset, int length) {
        Message m = Proton.message();
        m.decode(b, offset, length);
        return m;
    }
}
