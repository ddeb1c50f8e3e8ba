// Stand-in for Azure Service Bus: entity management over HTTPS with ATOM XML, as the SDK's ManagementClient speaks it.
// Paths: /q, /t, /t/Subscriptions/s, lists /$Resources/queues, /$Resources/topics, /t/Subscriptions ($skip, $top).
// Any Authorization is accepted. Description elements are kept as sent (element name -> inner XML) and echoed back.
package localservicebus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import localservicebus.Store.Entity;
import localservicebus.Store.Kind;

final class ManagementServer {

    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String SB = "http://schemas.microsoft.com/netservices/2010/10/servicebus/connect";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String MAX = "P10675199DT2H48M5.4775807S";
    private static final Pattern SUBSCRIPTIONS = Pattern.compile("(.+)/subscriptions(?:/([^/]+))?", Pattern.CASE_INSENSITIVE);
    /** Runtime elements we write ourselves, and the default rule (kept as a Rule, not echoed). */
    private static final Set<String> NOT_STORED = Set.of("AccessedAt", "CreatedAt", "UpdatedAt", "MessageCount", "SizeInBytes",
            "SubscriptionCount", "CountDetails", "EntityAvailabilityStatus", "SkippedUpdate", "DefaultRuleDescription");
    /** Service Bus defaults per kind, for elements the client did not send. */
    private static final Map<Kind, String[]> DEFAULTS = Map.of(
            Kind.QUEUE, new String[] {"LockDuration", "PT1M", "MaxSizeInMegabytes", "1024", "RequiresDuplicateDetection", "false",
                    "RequiresSession", "false", "DefaultMessageTimeToLive", MAX, "DeadLetteringOnMessageExpiration", "false",
                    "DuplicateDetectionHistoryTimeWindow", "PT10M", "MaxDeliveryCount", "10", "EnableBatchedOperations", "true",
                    "IsAnonymousAccessible", "false", "Status", "Active", "AutoDeleteOnIdle", MAX, "EnablePartitioning", "false",
                    "EnableExpress", "false"},
            Kind.TOPIC, new String[] {"DefaultMessageTimeToLive", MAX, "MaxSizeInMegabytes", "1024", "RequiresDuplicateDetection", "false",
                    "DuplicateDetectionHistoryTimeWindow", "PT10M", "EnableBatchedOperations", "true",
                    "FilteringMessagesBeforePublishing", "false", "IsAnonymousAccessible", "false", "Status", "Active",
                    "SupportOrdering", "true", "AutoDeleteOnIdle", MAX, "EnablePartitioning", "false",
                    "EnableSubscriptionPartitioning", "false", "EnableExpress", "false"},
            Kind.SUBSCRIPTION, new String[] {"LockDuration", "PT1M", "RequiresSession", "false", "DefaultMessageTimeToLive", MAX,
                    "DeadLetteringOnMessageExpiration", "false", "DeadLetteringOnFilterEvaluationExceptions", "true",
                    "MaxDeliveryCount", "10", "EnableBatchedOperations", "true", "Status", "Active", "AutoDeleteOnIdle", MAX});

    private record Reply(int status, String xml) {}

    private record Description(Kind kind, LinkedHashMap<String, String> elements) {}

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    static void start(Store store, SSLContext tls) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        // Any Authorization header, or none, is accepted here without a check, unlike Service Bus,
        // which answers 401 to a management request that lacks a valid SAS or bearer token.
        server.createContext("/", x -> {
            Reply reply;
            try {
                Description d = "PUT".equals(x.getRequestMethod()) ? parse(x.getRequestBody().readAllBytes()) : null;
                synchronized (store) {
                    reply = handle(store, x, d);
                }
            } catch (Failure f) {
                reply = error(f.status, f.getMessage());
            } catch (Exception e) {
                reply = error(500, "Internal error: " + e);
            }
            byte[] body = reply.xml.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/atom+xml;charset=utf-8");
            x.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    private static Reply handle(Store store, HttpExchange x, Description d) {
        String path = x.getRequestURI().getPath().substring(1), method = x.getRequestMethod();
        boolean update = x.getRequestHeaders().containsKey("If-Match");
        if (path.equalsIgnoreCase("$Resources/queues") || path.equalsIgnoreCase("$Resources/topics")) {
            return feed(method, path.substring(11), (path.equalsIgnoreCase("$Resources/queues") ? store.queues : store.topics).values(), x);
        }
        Matcher m = SUBSCRIPTIONS.matcher(path);
        if (m.matches()) {
            Entity topic = store.topics.get(m.group(1));
            if (topic == null) {
                throw new Failure(404, "The messaging entity '" + m.group(1) + "' could not be found.");
            }
            if (m.group(2) == null) {
                return feed(method, "Subscriptions", topic.subscriptions.values(), x);
            }
            return entity(store, topic.subscriptions, Kind.SUBSCRIPTION, topic, m.group(2), method, update, d);
        }
        if (d != null && d.kind == Kind.SUBSCRIPTION) {
            throw new Failure(400, "A SubscriptionDescription needs a path topic/Subscriptions/name.");
        }
        Kind kind = d != null ? d.kind : store.queues.containsKey(path) ? Kind.QUEUE : Kind.TOPIC;
        return entity(store, kind == Kind.QUEUE ? store.queues : store.topics, kind, null, path, method, update, d);
    }

    private static Reply entity(Store store, Map<String, Entity> map, Kind kind, Entity topic, String name, String method,
            boolean update, Description d) {
        Entity e = map.get(name);
        switch (method) {
            case "GET", "DELETE" -> {
                if (e == null) {
                    throw new Failure(404, "The messaging entity '" + name + "' could not be found.");
                }
                if (method.equals("GET")) {
                    return new Reply(200, entry(e));
                }
                map.remove(name);
                e.subscriptions.clear();
                return new Reply(200, "");
            }
            case "PUT" -> {
                if (d == null || d.kind != kind) {
                    throw new Failure(400, "The request body must be an ATOM entry with a " + kind + " description.");
                }
                if (update) {
                    if (e == null) {
                        throw new Failure(404, "The messaging entity '" + name + "' could not be found.");
                    }
                    e.updatedAt = Instant.now();
                } else {
                    if (e != null || topic == null && (store.queues.containsKey(name) || store.topics.containsKey(name))) {
                        throw new Failure(409, "The messaging entity '" + name + "' already exists.");
                    }
                    e = new Entity(kind, name, topic);
                    if (kind == Kind.SUBSCRIPTION) {
                        e.rules.add(Rule.sql("$Default", "1=1", null));
                    }
                    map.put(name, e);
                }
                e.description.clear();
                // The sent elements are stored without range checks, unlike Service Bus, which
                // answers 400 to out-of-range values such as a LockDuration over five minutes.
                e.description.putAll(d.elements);
                String[] defaults = DEFAULTS.get(kind);
                for (int i = 0; i < defaults.length; i += 2) {
                    e.description.putIfAbsent(defaults[i], defaults[i + 1]);
                }
                return new Reply(update ? 200 : 201, entry(e));
            }
            default -> throw new Failure(405, "Method " + method + " is not supported.");
        }
    }

    private static Reply feed(String method, String title, Collection<Entity> entities, HttpExchange x) {
        if (!method.equals("GET")) {
            throw new Failure(405, "Method " + method + " is not supported on a list.");
        }
        Map<String, String> query = new HashMap<>();
        String raw = x.getRequestURI().getQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = p.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        StringBuilder b = new StringBuilder("<feed xmlns=\"" + ATOM + "\"><title type=\"text\">" + title + "</title>");
        entities.stream().skip(Long.parseLong(query.getOrDefault("$skip", "0")))
                .limit(Long.parseLong(query.getOrDefault("$top", "100"))).forEach(e -> b.append(entry(e)));
        return new Reply(200, b.append("</feed>").toString());
    }

    /** An ATOM entry: title before content, and no whitespace between content and the description (the SDK needs both). */
    private static String entry(Entity e) {
        String root = e.kind == Kind.QUEUE ? "QueueDescription" : e.kind == Kind.TOPIC ? "TopicDescription" : "SubscriptionDescription";
        StringBuilder b = new StringBuilder("<entry xmlns=\"" + ATOM + "\"><title type=\"text\">").append(escape(e.name))
                .append("</title><content type=\"application/xml\"><").append(root)
                .append(" xmlns=\"" + SB + "\" xmlns:i=\"" + XSI + "\">");
        // The SDK throws on empty recognised elements, except ForwardTo, ForwardDeadLetteredMessagesTo and queue UserMetadata.
        e.description.forEach((k, v) -> {
            if (!v.isEmpty() || e.kind == Kind.QUEUE && k.equals("UserMetadata")) {
                element(b, k, v);
            }
        });
        long active = e.messages.activeCount(), dead = e.deadLetters.activeCount(), scheduled = e.messages.scheduledCount();
        element(b, "CreatedAt", e.createdAt.toString());
        element(b, "UpdatedAt", e.updatedAt.toString());
        element(b, "AccessedAt", e.accessedAt.toString());
        if (e.kind != Kind.SUBSCRIPTION) {
            element(b, "SizeInBytes", Long.toString(e.messages.sizeInBytes()));
        }
        if (e.kind == Kind.TOPIC) {
            element(b, "SubscriptionCount", Integer.toString(e.subscriptions.size()));
        } else {
            element(b, "MessageCount", Long.toString(active + dead + scheduled));
        }
        b.append("<CountDetails>");
        element(b, "ActiveMessageCount", Long.toString(active));
        element(b, "DeadLetterMessageCount", Long.toString(dead));
        element(b, "ScheduledMessageCount", Long.toString(scheduled));
        // Both transfer counts are fixed at zero in this stub, whereas Service Bus reports the
        // messages actually waiting in an entity's transfer and transfer dead-letter queues.
        element(b, "TransferMessageCount", "0");
        element(b, "TransferDeadLetterMessageCount", "0");
        return b.append("</CountDetails></").append(root).append("></content></entry>").toString();
    }

    private static void element(StringBuilder b, String name, String xml) {
        b.append('<').append(name).append('>').append(xml).append("</").append(name).append('>');
    }

    /** The description of a PUT body: its kind and its child elements (local name -> inner XML), in the order sent. */
    private static Description parse(byte[] body) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element content = firstElement(f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement(), "content");
            Element d = content == null ? null : firstElement(content, null);
            Kind kind = d == null ? null : switch (d.getLocalName()) {
                case "QueueDescription" -> Kind.QUEUE;
                case "TopicDescription" -> Kind.TOPIC;
                case "SubscriptionDescription" -> Kind.SUBSCRIPTION;
                default -> null;
            };
            if (kind == null) {
                throw new Failure(400, "The request body has no Queue, Topic or SubscriptionDescription.");
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            LinkedHashMap<String, String> elements = new LinkedHashMap<>();
            for (Node n = d.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element c && !NOT_STORED.contains(c.getLocalName())) {
                    StringWriter inner = new StringWriter();
                    for (Node i = c.getFirstChild(); i != null; i = i.getNextSibling()) {
                        if (i instanceof Element) {
                            t.transform(new DOMSource(i), new StreamResult(inner));
                        } else if (i.getNodeType() == Node.TEXT_NODE || i.getNodeType() == Node.CDATA_SECTION_NODE) {
                            inner.write(escape(i.getNodeValue()));
                        }
                    }
                    elements.put(c.getLocalName(), inner.toString());
                }
            }
            return new Description(kind, elements);
        } catch (Failure f) {
            throw f;
        } catch (Exception e) {
            throw new Failure(400, "The request body is not a valid ATOM entry: " + e);
        }
    }

    private static Element firstElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c && (localName == null || localName.equals(c.getLocalName()))) {
                return c;
            }
        }
        return null;
    }

    /** Never an empty Detail and never SubCode=40301: either makes the SDK's synchronous call hang. */
    private static Reply error(int status, String detail) {
        return new Reply(status, "<Error><Code>" + status + "</Code><Detail>" + escape(detail) + "</Detail></Error>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
