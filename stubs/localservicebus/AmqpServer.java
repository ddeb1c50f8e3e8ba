// Stand-in for Azure Service Bus: AMQP 1.0 over TLS on 127.0.0.1:5671 (CBS, senders, receivers, $management), on proton-j.
// One proton Reactor thread serves every connection; each event runs under the Store's lock (shared with the HTTPS side),
// and a timer task every 100 ms makes scheduled messages visible, expires locks and messages, and pushes to receivers.
// SASL ANONYMOUS comes from the reactor's acceptor, heartbeats from proton; any CBS token is accepted.
package localservicebus;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.net.ssl.SSLContext;
import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.UnknownDescribedType;
import org.apache.qpid.proton.amqp.UnsignedLong;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Modified;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.messaging.Released;
import org.apache.qpid.proton.amqp.messaging.Source;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.amqp.transport.AmqpError;
import org.apache.qpid.proton.amqp.transport.DeliveryState;
import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.amqp.transport.SenderSettleMode;
import org.apache.qpid.proton.codec.AMQPDefinedTypes;
import org.apache.qpid.proton.codec.DecoderImpl;
import org.apache.qpid.proton.codec.EncoderImpl;
import org.apache.qpid.proton.engine.BaseHandler;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.SslDomain;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.engine.impl.TransportImpl;
import org.apache.qpid.proton.message.Message;
import org.apache.qpid.proton.reactor.Reactor;
import org.apache.qpid.proton.reactor.ReactorOptions;
import org.apache.qpid.proton.reactor.Selectable;

/**
 * Unlike Azure Service Bus, nothing served here checks authorization. The $cbs put-token request
 * always gets status 200, and entity links attach and carry transfers whether or not a token was
 * ever put, where the real service refuses links that lack a valid token.
 */
final class AmqpServer extends BaseHandler {
    static final int PORT = 5671, CREDIT = 500, SWEEP_MS = 100;
    /**
     * MAX_MESSAGE_SIZE is one fixed 256 KB value, advertised on every link. That matches the
     * Standard tier, but Premium namespaces in the real service accept much larger messages.
     */
    static final long MAX_MESSAGE_SIZE = 256 * 1024, BATCH_FORMAT = 0x80013700L;
    static final Symbol LOCK_LOST = Symbol.valueOf("com.microsoft:message-lock-lost"),
            MESSAGE_NOT_FOUND = Symbol.valueOf("com.microsoft:message-not-found"),
            ARGUMENT_ERROR = Symbol.valueOf("com.microsoft:argument-error"),
            ALREADY_EXISTS = Symbol.valueOf("com.microsoft:entity-already-exists");
    static final String MANAGEMENT = "/$management", BY_MANAGEMENT = "$management";

    final Store store;
    final SSLContext tls;
    final Set<Out> outs = new LinkedHashSet<>();
    final Set<Connection> connections = new LinkedHashSet<>();
    long replyTag;

    /** A receive link of a client: the server sends it messages of one entity (or dead-letter queue). */
    static final class Out {
        final Sender link;
        final String path;
        final Messages source;
        final boolean peekLock;

        Out(Sender link, String path, Messages source, boolean peekLock) {
            this.link = link;
            this.path = path;
            this.source = source;
            this.peekLock = peekLock;
        }
    }

    /** A send link of a client: to $cbs, to an entity's $management, or to the entity itself. */
    record In(String kind, String path) { }

    /** What a PEEKLOCK delivery holds: the message and the lock it went out under. */
    record Held(Messages.Msg msg, UUID lock) { }

    private AmqpServer(Store store, SSLContext tls) {
        this.store = store;
        this.tls = tls;
    }

    static void start(Store store, SSLContext tls) throws Exception {
        AmqpServer server = new AmqpServer(store, tls);
        Reactor reactor = Proton.reactor(new ReactorOptions(), server);   // SASL ANONYMOUS by default on accepted connections
        reactor.setTimeout(SWEEP_MS);
        reactor.acceptor("127.0.0.1", PORT, server);
        reactor.schedule(SWEEP_MS, server);
        Thread thread = new Thread(() -> {
            try {
                reactor.run();
            } catch (Throwable t) {
                System.err.println("AMQP server stopped: " + t);
                t.printStackTrace();
            }
        }, "localservicebus-amqp");
        thread.setDaemon(true);
        thread.start();
    }

    /** Every event under the Store's lock; an exception stays inside its event instead of ending the reactor. */
    @Override
    public void handle(Event e) {
        synchronized (store) {
            try {
                super.handle(e);
            } catch (Throwable t) {
                System.err.println("AMQP server: " + e.getType() + " failed: " + t);
                t.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------- connections, sessions, links

    @Override
    public void onConnectionBound(Event e) {
        SslDomain domain = Proton.sslDomain();
        domain.init(SslDomain.Mode.SERVER);
        domain.setPeerAuthentication(SslDomain.VerifyMode.ANONYMOUS_PEER);
        domain.setSslContext(tls);
        e.getTransport().ssl(domain);
        connections.add(e.getConnection());
    }

    @Override
    public void onConnectionRemoteOpen(Event e) {
        Connection c = e.getConnection();
        c.setContainer("localservicebus");
        c.setContext(new HashMap<String, Sender>());   // reply links of request/response pairs, by their target (the reply-to)
        c.open();
    }

    @Override
    public void onConnectionRemoteClose(Event e) {
        drop(e.getConnection());
        e.getConnection().close();
    }

    @Override
    public void onConnectionUnbound(Event e) {
        drop(e.getConnection());
        e.getConnection().free();
    }

    @Override
    public void onTransportTailClosed(Event e) {
        if (e.getConnection() != null) {
            drop(e.getConnection());
        }
        closeSocket(e.getTransport());
    }

    @Override
    public void onTransportClosed(Event e) {
        if (e.getConnection() != null) {
            drop(e.getConnection());
        }
    }

    @Override
    public void onSessionRemoteOpen(Event e) {
        if (e.getSession().getLocalState() == EndpointState.UNINITIALIZED) {
            e.getSession().open();
        }
    }

    @Override
    public void onSessionRemoteClose(Event e) {
        e.getSession().close();
    }

    /**
     * A client's source filter is echoed back through setSource but never acted on, including the
     * session filter the SDK sends for a session receiver. Such a link gets the entity's messages
     * from any session, where the real service locks one session to the receiver.
     */
    @Override
    public void onLinkRemoteOpen(Event e) {
        Link link = e.getLink();
        link.setSource(link.getRemoteSource());
        link.setTarget(link.getRemoteTarget());
        link.setSenderSettleMode(link.getRemoteSenderSettleMode());
        link.setReceiverSettleMode(link.getRemoteReceiverSettleMode());
        link.setMaxMessageSize(UnsignedLong.valueOf(MAX_MESSAGE_SIZE));
        if (link instanceof Receiver receiver) {
            String address = address(link.getRemoteTarget());
            In in;
            if ("$cbs".equals(address)) {
                in = new In("cbs", address);
            } else if (address.endsWith(MANAGEMENT)) {
                in = new In("management", address.substring(0, address.length() - MANAGEMENT.length()));
                if (store.messagesAt(in.path) == null) {
                    notFound(link, in.path);
                    return;
                }
            } else {
                Store.Entity entity = store.entityAt(address);
                if (entity == null || entity.kind == Store.Kind.SUBSCRIPTION) {
                    notFound(link, address);
                    return;
                }
                in = new In("entity", address);
            }
            link.setContext(in);
            link.open();
            receiver.flow(CREDIT);
        } else {
            Sender sender = (Sender) link;
            String address = address(link.getRemoteSource());
            if ("$cbs".equals(address) || address.endsWith(MANAGEMENT)) {
                String path = address.endsWith(MANAGEMENT) ? address.substring(0, address.length() - MANAGEMENT.length()) : null;
                if (path != null && store.messagesAt(path) == null) {
                    notFound(link, path);
                    return;
                }
                replyLinks(link).put(address(link.getRemoteTarget()), sender);
                link.setContext("reply");
                link.open();
            } else {
                Messages source = store.messagesAt(address);
                if (source == null || source.owner.kind == Store.Kind.TOPIC) {
                    notFound(link, address);
                    return;
                }
                Out out = new Out(sender, address, source, link.getRemoteSenderSettleMode() != SenderSettleMode.SETTLED);
                link.setContext(out);
                outs.add(out);
                link.open();
                push(out);
            }
        }
    }

    @Override
    public void onLinkRemoteClose(Event e) {
        unlink(e.getLink());
    }

    @Override
    public void onLinkRemoteDetach(Event e) {
        unlink(e.getLink());
    }

    @Override
    public void onLinkFlow(Event e) {
        if (e.getLink().getContext() instanceof Out out) {
            push(out);
        }
    }

    @Override
    public void onDelivery(Event e) {
        Delivery d = e.getDelivery();
        Link link = d.getLink();
        if (link instanceof Receiver receiver) {
            if (!d.isReadable() || d.isPartial()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[Math.max(1024, d.pending())];
            for (int n; (n = receiver.recv(chunk, 0, chunk.length)) > 0; ) {
                bytes.write(chunk, 0, n);
            }
            receiver.advance();
            In in = (In) link.getContext();
            if (in == null || d.isAborted()) {
                d.settle();
            } else if (in.kind.equals("entity")) {
                d.disposition(accept(in.path, d.getMessageFormat(), bytes.toByteArray()));
                d.settle();
            } else {
                d.settle();
                byte[] b = bytes.toByteArray();
                request(link, in, Messages.decode(b, 0, b.length));
            }
            if (receiver.getCredit() < CREDIT / 2) {
                receiver.flow(CREDIT - receiver.getCredit());
            }
            pushAll();
        } else if (link.getContext() instanceof Out out && !d.isSettled() && d.getRemoteState() != null) {
            settle(out, d);
            pushAll();
        }
    }

    @Override
    public void onTimerTask(Event e) {
        try {
            sweep();
        } finally {
            e.getReactor().schedule(SWEEP_MS, this);
        }
    }

    private static String address(Object terminus) {
        String a = terminus instanceof Source s ? s.getAddress() : terminus instanceof Target t ? t.getAddress() : null;
        return a == null ? "" : a;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Sender> replyLinks(Link link) {
        return (Map<String, Sender>) link.getSession().getConnection().getContext();
    }

    /** Attach without the missing terminus, then detach with amqp:not-found: the SDK reports MessagingEntityNotFoundException. */
    private static void notFound(Link link, String path) {
        if (link instanceof Receiver) {
            link.setTarget(null);
        } else {
            link.setSource(null);
        }
        link.setCondition(new ErrorCondition(AmqpError.NOT_FOUND, "The messaging entity '" + path + "' could not be found."));
        link.open();
        link.close();
    }

    private void unlink(Link link) {
        if (link.getContext() instanceof Out out) {
            outs.remove(out);
            out.source.releaseAll(out);
        } else if ("reply".equals(link.getContext()) && link.getSession().getConnection().getContext() != null) {
            replyLinks(link).values().remove(link);
        }
        link.setContext(null);
        if (link.getLocalState() != EndpointState.CLOSED) {
            link.close();
        }
    }

    /** Forgets the receive links of a connection that is going away (their locks are released). */
    private void drop(Connection c) {
        connections.remove(c);
        for (Out out : new ArrayList<>(outs)) {
            if (out.link.getSession().getConnection() == c) {
                outs.remove(out);
                out.source.releaseAll(out);
            }
        }
    }

    /** A client that left without an AMQP close: proton would keep the socket open forever, so end its selectable. */
    private static void closeSocket(Transport transport) {
        if (transport instanceof TransportImpl impl) {
            Selectable s = impl.getSelectable();
            if (s != null && !s.isTerminal()) {
                s.terminate();
                impl.getReactor().update(s);
            }
        }
    }

    // ---------------------------------------------------------------- sending to the server

    /** A transfer on an entity's send link: one message (format 0) or a batch, one data section per inner message. */
    private DeliveryState accept(String path, int format, byte[] payload) {
        Store.Entity entity = store.entityAt(path);
        if (entity == null) {
            return rejected(AmqpError.NOT_FOUND, "The messaging entity '" + path + "' could not be found.");
        }
        List<Message> messages = new ArrayList<>();
        try {
            if ((format & 0xFFFFFFFFL) == BATCH_FORMAT) {
                DecoderImpl decoder = new DecoderImpl();
                AMQPDefinedTypes.registerAllTypes(decoder, new EncoderImpl(decoder));
                ByteBuffer buffer = ByteBuffer.wrap(payload);
                decoder.setByteBuffer(buffer);
                while (buffer.hasRemaining()) {
                    if (decoder.readObject() instanceof Data data) {
                        Binary b = data.getValue();
                        messages.add(Messages.decode(b.getArray(), b.getArrayOffset(), b.getLength()));
                    }
                }
            } else {
                messages.add(Messages.decode(payload, 0, payload.length));
            }
        } catch (RuntimeException bad) {
            return rejected(AmqpError.DECODE_ERROR, "The message could not be decoded: " + bad);
        }
        Instant now = Instant.now();
        for (Message m : messages) {
            enqueue(entity, m, now);
        }
        return Accepted.getInstance();
    }

    /** Gives a message sent to a queue or topic its sequence number and stores it (scheduled, or fanned out for a topic). */
    private long enqueue(Store.Entity entity, Message m, Instant now) {
        long seq = ++entity.messages.lastSequenceNumber;
        Object at = m.getMessageAnnotations() == null ? null : m.getMessageAnnotations().getValue().get(Messages.SCHEDULED_TIME);
        Instant scheduled = at instanceof Date d ? d.toInstant() : null;
        if (scheduled != null && scheduled.isAfter(now)) {
            entity.messages.add(m, seq, scheduled, scheduled, entity.kind == Store.Kind.TOPIC ? null : ttl(m, entity));
        } else if (entity.kind == Store.Kind.TOPIC) {
            fanOut(entity, m, seq, now);
        } else {
            entity.messages.add(m, seq, now, null, ttl(m, entity));
        }
        return seq;
    }

    /** A copy for each subscription with a matching rule (that rule's action applied to the copy). */
    private void fanOut(Store.Entity topic, Message m, long seq, Instant now) {
        Map<String, Object> sys = new HashMap<>();
        put(sys, "Label", m.getSubject());
        put(sys, "MessageId", m.getMessageId());
        put(sys, "CorrelationId", m.getCorrelationId());
        put(sys, "To", m.getProperties() == null ? null : m.getProperties().getTo());
        put(sys, "ReplyTo", m.getReplyTo());
        put(sys, "ContentType", m.getContentType());
        put(sys, "SessionId", m.getGroupId());
        put(sys, "ReplyToSessionId", m.getReplyToGroupId());
        Map<String, Object> props = Messages.properties(m);
        byte[] encoded = Messages.encode(m);
        for (Store.Entity sub : topic.subscriptions.values()) {
            for (Rule rule : sub.rules) {
                boolean hit;
                try {
                    hit = rule.matches(sys, new LinkedHashMap<>(props));
                } catch (RuntimeException evaluation) {
                    hit = false;
                }
                if (hit) {
                    Message copy = Messages.decode(encoded, 0, encoded.length);
                    Map<String, Object> copyProps = new LinkedHashMap<>(props);
                    try {
                        rule.apply(copyProps);
                    } catch (RuntimeException action) {
                        System.err.println("AMQP server: action of rule " + rule.name + " failed: " + action);
                    }
                    copy.setApplicationProperties(new ApplicationProperties(copyProps));
                    sub.messages.add(copy, seq, now, null, ttl(m, topic, sub));
                    break;
                }
            }
        }
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
    }

    /** The message's own time to live (absolute-expiry minus creation, else header ttl), capped by each entity's default. */
    private static Duration ttl(Message m, Store.Entity... entities) {
        Duration ttl = null;
        if (m.getCreationTime() != 0 && m.getExpiryTime() != 0 && m.getExpiryTime() > m.getCreationTime()) {
            ttl = Duration.ofMillis(m.getExpiryTime() - m.getCreationTime());
        } else if (m.getTtl() > 0) {
            ttl = Duration.ofMillis(m.getTtl());
        }
        for (Store.Entity e : entities) {
            Duration d = e.duration("DefaultMessageTimeToLive", null);
            if (d != null && (ttl == null || d.compareTo(ttl) < 0)) {
                ttl = d;
            }
        }
        return ttl;
    }

    private static Rejected rejected(Symbol condition, String description) {
        Rejected r = new Rejected();
        r.setError(new ErrorCondition(condition, description));
        return r;
    }

    // ---------------------------------------------------------------- receiving from the server

    /** Sends available messages while the link has credit: PEEKLOCK unsettled under a fresh lock, RECEIVEANDDELETE pre-settled. */
    private void push(Out out) {
        Sender link = out.link;
        if (link.getLocalState() != EndpointState.ACTIVE || link.getRemoteState() != EndpointState.ACTIVE) {
            return;
        }
        Instant now = Instant.now();
        while (link.getCredit() > 0) {
            Messages.Msg m = out.source.next(now);
            if (m == null) {
                return;
            }
            UUID token = UUID.randomUUID();
            if (out.peekLock) {
                out.source.lock(m, token, out, now);
            } else {
                out.source.remove(m);
            }
            byte[] bytes = Messages.encode(out.source.forDelivery(m));
            Delivery d = link.delivery(dotNetBytes(token));
            link.send(bytes, 0, bytes.length);
            link.advance();
            if (out.peekLock) {
                d.setContext(new Held(m, token));
            } else {
                d.settle();
            }
        }
    }

    private void pushAll() {
        for (Out out : new ArrayList<>(outs)) {
            push(out);
        }
    }

    /** The lock token as a delivery tag: the GUID in .NET byte order. */
    static byte[] dotNetBytes(UUID u) {
        byte[] b = ByteBuffer.allocate(16).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array();
        return new byte[] {b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]};
    }

    /** A client's disposition of a PEEKLOCK delivery: answered with the same outcome, settled, or message-lock-lost. */
    private void settle(Out out, Delivery d) {
        DeliveryState state = d.getRemoteState();
        Held held = (Held) d.getContext();
        Messages.Msg m = held == null ? null : out.source.locked(held.lock, Instant.now());
        DeliveryState reply;
        if (state instanceof Released) {
            if (m != null) {
                out.source.release(m);
            }
            reply = Released.getInstance();
        } else if (m == null) {
            reply = rejected(LOCK_LOST, "The lock supplied is invalid. Either the lock expired, or the message has already been removed from the queue.");
        } else if (state instanceof Accepted) {
            out.source.remove(m);
            reply = Accepted.getInstance();
        } else if (state instanceof Modified mod) {
            if (Boolean.TRUE.equals(mod.getUndeliverableHere())) {
                out.source.defer(m, mod.getMessageAnnotations());
            } else {
                out.source.abandon(m, mod.getMessageAnnotations());
            }
            reply = new Modified();
        } else if (state instanceof Rejected rej) {
            // the info map holds DeadLetterReason / DeadLetterErrorDescription and the properties to modify
            out.source.deadLetter(m, null, null, rej.getError() == null ? null : rej.getError().getInfo());
            reply = new Rejected();
        } else {
            return;
        }
        d.disposition(reply);
        d.settle();
    }

    // ---------------------------------------------------------------- time-driven work

    private void sweep() {
        Instant now = Instant.now();
        List<Store.Entity> entities = new ArrayList<>(store.queues.values());
        for (Store.Entity topic : store.topics.values()) {
            entities.add(topic);
            entities.addAll(topic.subscriptions.values());
        }
        for (Store.Entity entity : entities) {
            for (Messages.Msg due : entity.messages.sweep(now)) {   // only a topic returns any
                entity.messages.remove(due);
                fanOut(entity, due.amqp, due.seq, now);
            }
            entity.deadLetters.sweep(now);
        }
        for (Out out : new ArrayList<>(outs)) {   // entity deleted over HTTPS meanwhile
            if (store.messagesAt(out.path) != out.source) {
                outs.remove(out);
                out.link.setCondition(new ErrorCondition(AmqpError.NOT_FOUND, "The messaging entity '" + out.path + "' was deleted."));
                out.link.close();
            }
        }
        for (Connection c : new ArrayList<>(connections)) {
            Transport t = c.getTransport();
            if (t != null && t.capacity() < 0 && !t.isClosed()) {
                drop(c);
                closeSocket(t);
            }
        }
        pushAll();
    }

    // ---------------------------------------------------------------- $cbs and $management

    private void request(Link link, In in, Message req) {
        Map<?, ?> ap = req.getApplicationProperties() == null ? Map.of() : req.getApplicationProperties().getValue();
        String operation = String.valueOf(ap.get("operation"));
        Message reply;
        if (in.kind.equals("cbs")) {
            reply = reply(200, null, "OK", null);   // any token is fine
        } else {
            Object body = req.getBody() instanceof AmqpValue v ? v.getValue() : null;
            try {
                reply = manage(in.path, operation, body instanceof Map<?, ?> map ? map : Map.of(), Instant.now());
            } catch (RuntimeException bad) {
                reply = reply(400, ARGUMENT_ERROR, "The request could not be processed: " + bad, null);
            }
        }
        reply.setCorrelationId(req.getMessageId());
        Sender to = replyLinks(link).get(req.getReplyTo());
        if (to == null || to.getLocalState() != EndpointState.ACTIVE) {
            return;   // nobody to answer; the client times out
        }
        byte[] bytes = Messages.encode(reply);
        Delivery d = to.delivery(Long.toString(++replyTag).getBytes());
        to.send(bytes, 0, bytes.length);
        to.advance();
        d.settle();
    }

    static Message reply(int status, Symbol condition, String description, Map<String, Object> body) {
        Message m = Proton.message();
        Map<String, Object> ap = new HashMap<>();
        ap.put("statusCode", status);   // must be an AMQP int
        ap.put("statusDescription", description);
        if (condition != null) {
            ap.put("errorCondition", condition);
        }
        m.setApplicationProperties(new ApplicationProperties(ap));
        if (body != null) {
            m.setBody(new AmqpValue(body));
        }
        return m;
    }

    private static Message ok(String key, Object value) {
        Map<String, Object> body = new HashMap<>();
        if (key != null) {
            body.put(key, value);
        }
        return reply(200, null, "OK", body);
    }

    private static Message lockLost() {
        return reply(410, LOCK_LOST, "The lock supplied is invalid. Either the lock expired, or the message has already been removed from the queue.", null);
    }

    private static long[] longs(Object o) {
        if (o instanceof long[] a) {
            return a;
        }
        Object[] a = (Object[]) o;
        long[] r = new long[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = ((Number) a[i]).longValue();
        }
        return r;
    }

    private static UUID[] uuids(Object o) {
        if (o instanceof UUID[] a) {
            return a;
        }
        Object[] a = (Object[]) o;
        UUID[] r = new UUID[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = (UUID) a[i];
        }
        return r;
    }

    /** The $management operations the SDK uses, on the messages at path (queue, topic, subscription or a dead-letter queue). */
    private Message manage(String path, String operation, Map<?, ?> body, Instant now) {
        Messages ms = store.messagesAt(path);
        if (ms == null) {
            return reply(404, AmqpError.NOT_FOUND, "The messaging entity '" + path + "' could not be found.", null);
        }
        Store.Entity entity = ms.owner;
        switch (operation) {
            case "com.microsoft:schedule-message": {
                if (ms != entity.messages || entity.kind == Store.Kind.SUBSCRIPTION) {
                    return reply(400, ARGUMENT_ERROR, "Messages can only be scheduled on a queue or topic.", null);
                }
                List<?> list = (List<?>) body.get("messages");
                Long[] seqs = new Long[list.size()];
                for (int i = 0; i < seqs.length; i++) {
                    Binary b = (Binary) ((Map<?, ?>) list.get(i)).get("message");
                    seqs[i] = enqueue(entity, Messages.decode(b.getArray(), b.getArrayOffset(), b.getLength()), now);
                }
                return ok("sequence-numbers", seqs);
            }
            case "com.microsoft:cancel-scheduled-message": {
                for (long seq : longs(body.get("sequence-numbers"))) {
                    Messages.Msg m = ms.items.get(seq);
                    if (m == null || m.visibleAt == null) {
                        return reply(404, MESSAGE_NOT_FOUND, "The scheduled message with sequence number " + seq + " was not found.", null);
                    }
                    ms.remove(m);
                }
                return ok(null, null);
            }
            case "com.microsoft:peek-message": {
                long from = ((Number) body.get("from-sequence-number")).longValue();
                int count = ((Number) body.get("message-count")).intValue();
                List<Map<String, Object>> found = new ArrayList<>();
                for (Messages.Msg m : new ArrayList<>(ms.items.tailMap(from, true).values())) {
                    if (found.size() >= count) {
                        break;
                    }
                    found.add(Map.of("message", new Binary(Messages.encode(ms.forDelivery(m)))));
                }
                return found.isEmpty() ? reply(204, null, "No messages", null) : ok("messages", found);
            }
            case "com.microsoft:renew-lock": {
                UUID[] tokens = uuids(body.get("lock-tokens"));
                Date[] expirations = new Date[tokens.length];
                for (int i = 0; i < tokens.length; i++) {
                    Messages.Msg m = ms.locked(tokens[i], now);
                    if (m == null) {
                        return lockLost();
                    }
                    expirations[i] = Date.from(ms.renew(m, now));
                }
                return ok("expirations", expirations);
            }
            case "com.microsoft:receive-by-sequence-number": {
                long[] seqs = longs(body.get("sequence-numbers"));
                boolean peekLock = !(body.get("receiver-settle-mode") instanceof Number n) || n.intValue() != 0;
                List<Messages.Msg> wanted = new ArrayList<>();
                for (long seq : seqs) {
                    Messages.Msg m = ms.items.get(seq);
                    if (m == null || !m.deferred || (m.lock != null && !m.lockedUntil.isBefore(now))) {
                        return reply(404, MESSAGE_NOT_FOUND, "Failed to lock one or more specified messages. Either the message is already locked or does not exist. Sequence number: " + seq, null);
                    }
                    wanted.add(m);
                }
                List<Map<String, Object>> found = new ArrayList<>();
                for (Messages.Msg m : wanted) {
                    Map<String, Object> entry = new HashMap<>();
                    if (peekLock) {
                        UUID token = UUID.randomUUID();
                        ms.lock(m, token, BY_MANAGEMENT, now);
                        entry.put("lock-token", token);
                    } else {
                        ms.remove(m);
                    }
                    entry.put("message", new Binary(Messages.encode(ms.forDelivery(m))));
                    found.add(entry);
                }
                return ok("messages", found);
            }
            case "com.microsoft:update-disposition": {
                UUID[] tokens = uuids(body.get("lock-tokens"));
                List<Messages.Msg> locked = new ArrayList<>();
                for (UUID token : tokens) {
                    Messages.Msg m = ms.locked(token, now);
                    if (m == null) {
                        return lockLost();
                    }
                    locked.add(m);
                }
                String status = String.valueOf(body.get("disposition-status"));
                Map<?, ?> props = body.get("properties-to-modify") instanceof Map<?, ?> p ? p : null;
                for (Messages.Msg m : locked) {
                    switch (status) {
                        case "completed" -> ms.remove(m);
                        case "abandoned" -> ms.abandon(m, props);
                        case "defered" -> ms.defer(m, props);
                        case "suspended" -> ms.deadLetter(m, (String) body.get("deadletter-reason"), (String) body.get("deadletter-description"), props);
                        default -> {
                            return reply(400, ARGUMENT_ERROR, "Unknown disposition status '" + status + "'.", null);
                        }
                    }
                }
                return ok(null, null);
            }
            case "com.microsoft:add-rule":
            case "com.microsoft:remove-rule":
            case "com.microsoft:enumerate-rules":
                if (entity.kind != Store.Kind.SUBSCRIPTION || ms != entity.messages) {
                    return reply(400, ARGUMENT_ERROR, "Rules exist only on subscriptions.", null);
                }
                return Rules.manage(entity, operation, body);
            default:
                // Operations missing from this switch get 501 here. This includes the session
                // operations such as get-session-state, set-session-state and renew-session-lock,
                // which the real service supports.
                return reply(501, AmqpError.NOT_IMPLEMENTED, "The operation '" + operation + "' is not supported here.", null);
        }
    }

    /** add-rule, remove-rule and enumerate-rules on a subscription. */
    static final class Rules {
        static final UnsignedLong RULE = new UnsignedLong(0x0000013700000004L), EMPTY_ACTION = new UnsignedLong(0x0000013700000005L),
                SQL_ACTION = new UnsignedLong(0x0000013700000006L), SQL_FILTER = new UnsignedLong(0x1370000006L),
                TRUE_FILTER = new UnsignedLong(0x1370000007L), FALSE_FILTER = new UnsignedLong(0x1370000008L),
                CORRELATION_FILTER = new UnsignedLong(0x1370000009L);
        /** correlation-filter keys on the wire, in the order of the described list, with the system field names Rule uses. */
        static final String[][] FIELDS = {{"correlation-id", "CorrelationId"}, {"message-id", "MessageId"}, {"to", "To"},
                {"reply-to", "ReplyTo"}, {"label", "Label"}, {"session-id", "SessionId"}, {"reply-to-session-id", "ReplyToSessionId"},
                {"content-type", "ContentType"}};

        static Message manage(Store.Entity sub, String operation, Map<?, ?> body) {
            String name = (String) body.get("rule-name");
            Rule existing = sub.rules.stream().filter(r -> r.name.equalsIgnoreCase(String.valueOf(name))).findFirst().orElse(null);
            switch (operation) {
                case "com.microsoft:add-rule": {
                    if (name == null) {
                        return reply(400, ARGUMENT_ERROR, "The rule has no name.", null);
                    }
                    if (existing != null) {
                        return reply(409, ALREADY_EXISTS, "The rule '" + name + "' already exists on '" + sub.path() + "'.", null);
                    }
                    Map<?, ?> description = (Map<?, ?>) body.get("rule-description");
                    String action = description.get("sql-rule-action") instanceof Map<?, ?> a ? (String) a.get("expression") : null;
                    Rule rule;
                    try {
                        if (description.get("sql-filter") instanceof Map<?, ?> f) {
                            rule = Rule.sql(name, (String) f.get("expression"), action);
                        } else if (description.get("correlation-filter") instanceof Map<?, ?> f) {
                            Map<String, Object> fields = new LinkedHashMap<>();
                            for (String[] field : FIELDS) {
                                if (f.get(field[0]) != null) {
                                    fields.put(field[1], f.get(field[0]));
                                }
                            }
                            Map<String, Object> properties = new LinkedHashMap<>();
                            if (f.get("properties") instanceof Map<?, ?> p) {
                                p.forEach((k, v) -> properties.put(String.valueOf(k), v));
                            }
                            rule = Rule.correlation(name, fields, properties, action);
                        } else {
                            return reply(400, ARGUMENT_ERROR, "The rule '" + name + "' has no filter.", null);
                        }
                    } catch (IllegalArgumentException syntax) {
                        return reply(400, ARGUMENT_ERROR, String.valueOf(syntax.getMessage()), null);
                    }
                    sub.rules.add(rule);
                    return ok(null, null);
                }
                case "com.microsoft:remove-rule":
                    if (existing == null) {
                        return reply(404, AmqpError.NOT_FOUND, "The rule '" + name + "' could not be found on '" + sub.path() + "'.", null);
                    }
                    sub.rules.remove(existing);
                    return ok(null, null);
                default: {   // enumerate-rules
                    int skip = body.get("skip") instanceof Number n ? n.intValue() : 0;
                    int top = body.get("top") instanceof Number n ? n.intValue() : Integer.MAX_VALUE;
                    List<Map<String, Object>> rules = new ArrayList<>();
                    for (Rule r : sub.rules.subList(Math.min(skip, sub.rules.size()), sub.rules.size())) {
                        if (rules.size() >= top) {
                            break;
                        }
                        rules.add(Map.of("rule-description", describe(r)));
                    }
                    return rules.isEmpty() ? reply(204, null, "No rules", null) : ok("rules", rules);
                }
            }
        }

        /** A rule as the SDK decodes it: described list [filter, action, name] with numeric descriptors. */
        static UnknownDescribedType describe(Rule r) {
            Object filter;
            if (r.sqlFilter == null) {
                List<Object> list = new ArrayList<>();
                for (String[] field : FIELDS) {
                    Object v = r.correlationFields == null ? null : r.correlationFields.get(field[1]);
                    list.add(v == null ? null : v.toString());
                }
                list.add(r.correlationProperties == null ? new HashMap<>() : new HashMap<>(r.correlationProperties));
                filter = new UnknownDescribedType(CORRELATION_FILTER, list);
            } else if (r.sqlFilter.trim().equals("1=1")) {
                filter = new UnknownDescribedType(TRUE_FILTER, new ArrayList<>(List.of(r.sqlFilter)));
            } else if (r.sqlFilter.trim().equals("1=0")) {
                filter = new UnknownDescribedType(FALSE_FILTER, new ArrayList<>(List.of(r.sqlFilter)));
            } else {
                filter = new UnknownDescribedType(SQL_FILTER, new ArrayList<>(List.of(r.sqlFilter)));
            }
            Object action = r.action == null ? new UnknownDescribedType(EMPTY_ACTION, new ArrayList<>())
                    : new UnknownDescribedType(SQL_ACTION, new ArrayList<>(List.of(r.action)));
            return new UnknownDescribedType(RULE, new ArrayList<>(Arrays.asList(filter, action, r.name)));
        }
    }
}
