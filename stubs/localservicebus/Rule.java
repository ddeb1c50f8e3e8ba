// Stand-in for Azure Service Bus: a subscription rule (filter and optional action).
// The SQL filter and action are parsed once, at construction, into small closures; evaluation uses SQL's
// three-valued logic (a missing property or a type mismatch makes a comparison unknown, and unknown never matches).
package localservicebus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public final class Rule {
    final String name;
    final String sqlFilter;                          // null for a correlation filter
    final Map<String, Object> correlationFields;     // null for a SQL filter
    final Map<String, Object> correlationProperties; // null for a SQL filter
    final String action;                             // SQL action text, or null

    private final Cond filter;      // the parsed SQL filter, null for a correlation filter
    private final List<Step> steps; // the parsed action, empty when there is none

    /**
     * Azure Service Bus lets SQL filters read more system properties than these, such as
     * DeliveryCount, EnqueuedTimeUtc and SequenceNumber. This stub accepts only these eight names
     * after sys., and ref() throws IllegalArgumentException for any other name.
     */
    private static final List<String> SYS = List.of("Label", "MessageId", "CorrelationId", "To", "ReplyTo",
            "ContentType", "SessionId", "ReplyToSessionId");
    private static final Set<String> KEYWORDS = Set.of("AND", "OR", "NOT", "IS", "NULL", "IN", "LIKE", "TRUE", "FALSE");
    private static final Set<String> COMPARISONS = Set.of("=", "<>", "!=", "<", "<=", ">", ">=");

    /** A condition: TRUE, FALSE or null (SQL unknown). */
    private interface Cond { Boolean test(Map<String, Object> sys, Map<String, Object> props); }
    private interface Operand { Object value(Map<String, Object> sys, Map<String, Object> props); }
    private record Step(String property, Operand value) {} // value null: REMOVE
    private record Ref(boolean sys, String key) {}
    private record Tok(char kind, String text, Object value, int pos) {} // kind: w word, b [name], s string, n number, p punctuation

    private Rule(String name, String sqlFilter, Map<String, Object> fields, Map<String, Object> properties, String action) {
        this.name = name;
        this.sqlFilter = sqlFilter;
        this.correlationFields = fields;
        this.correlationProperties = properties;
        this.action = action;
        if (fields == null) {
            if (sqlFilter == null) throw new IllegalArgumentException("Rule '" + name + "' has no filter");
            this.filter = new Parser(sqlFilter, "SQL filter").filter();
        } else {
            for (String key : fields.keySet()) {
                if (!SYS.contains(key)) throw new IllegalArgumentException("Unknown correlation filter field '" + key + "' (expected one of " + SYS + ")");
            }
            this.filter = null;
        }
        this.steps = action == null ? List.of() : new Parser(action, "SQL action").action();
    }

    /** A SQL filter (TrueFilter arrives as "1=1", FalseFilter as "1=0") with an optional SQL action; IllegalArgumentException on a syntax error. */
    static Rule sql(String name, String filter, String action) {
        return new Rule(name, filter, null, null, action);
    }

    /** A correlation filter: system fields (keys as in {@link #matches}) and application properties that must all be equal; optional SQL action. */
    static Rule correlation(String name, Map<String, Object> fields, Map<String, Object> properties, String action) {
        return new Rule(name, null, fields == null ? new LinkedHashMap<>() : new LinkedHashMap<>(fields),
                properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties), action);
    }

    /** sys keys: Label, MessageId, CorrelationId, To, ReplyTo, ContentType, SessionId, ReplyToSessionId. */
    boolean matches(Map<String, Object> sys, Map<String, Object> properties) {
        Map<String, Object> s = sys == null ? Map.of() : sys, p = properties == null ? Map.of() : properties;
        if (filter != null) return Boolean.TRUE.equals(filter.test(s, p));
        for (Map.Entry<String, Object> f : correlationFields.entrySet()) {
            Object v = s.get(f.getKey());
            if (f.getValue() != null && (v == null || !String.valueOf(f.getValue()).equals(String.valueOf(v)))) return false;
        }
        for (Map.Entry<String, Object> e : correlationProperties.entrySet()) {
            Object a = e.getValue(), b = p.get(e.getKey());
            if (a == null || b == null || !(Objects.equals(compare(a, b), 0) || a.equals(b))) return false;
        }
        return true;
    }

    /** Applies the rule's action, if any, to the application properties of the copy it admits. */
    void apply(Map<String, Object> properties) {
        for (Step step : steps) {
            Object v = step.value == null ? null : step.value.value(Map.of(), properties);
            if (v == null) properties.remove(step.property);
            else properties.put(step.property, v);
        }
    }

    /** Numbers numerically, same-class comparables (strings, booleans...) with compareTo; null when not comparable. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number x && b instanceof Number y) {
            if (integral(x) && integral(y)) return Long.compare(x.longValue(), y.longValue());
            double p = x.doubleValue(), q = y.doubleValue();
            return p < q ? Integer.valueOf(-1) : p > q ? Integer.valueOf(1) : p == q ? Integer.valueOf(0) : null; // NaN: unknown
        }
        if (a != null && b != null && a.getClass() == b.getClass() && a instanceof Comparable c) return c.compareTo(b);
        return null;
    }

    private static boolean integral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    private static Pattern like(String pattern) {
        StringBuilder re = new StringBuilder();
        // Azure's LIKE takes an optional ESCAPE clause. This stub has none, so a filter that
        // writes LIKE 'x' ESCAPE '!' fails in filter() with "expected AND, OR or the end".
        for (char c : pattern.toCharArray()) re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    /** Recursive-descent parser for the filter (OR < AND < NOT < predicate) and the action. */
    private static final class Parser {
        private final String text, what;
        private final List<Tok> toks = new ArrayList<>();
        private int at;

        Parser(String text, String what) {
            this.text = text;
            this.what = what;
            int i = 0, n = text.length();
            while (i < n) {
                char c = text.charAt(i);
                int start = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder b = new StringBuilder();
                    for (i++; ; i++) {
                        if (i >= n) throw error("unterminated string starting at position " + start);
                        if (text.charAt(i) != '\'') b.append(text.charAt(i));
                        else if (i + 1 < n && text.charAt(i + 1) == '\'') b.append(text.charAt(i++));
                        else break;
                    }
                    i++;
                    toks.add(new Tok('s', text.substring(start, i), b.toString(), start));
                } else if (c == '[') {
                    i = text.indexOf(']', start);
                    if (i < 0) throw error("unterminated [name] starting at position " + start);
                    i++;
                    toks.add(new Tok('b', text.substring(start, i), text.substring(start + 1, i - 1), start));
                } else if (Character.isDigit(c) || c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1))) {
                    while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) i++;
                    String t = text.substring(start, i);
                    try {
                        toks.add(new Tok('n', t, t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t), start));
                    } catch (NumberFormatException e) {
                        throw error("bad number '" + t + "' at position " + start);
                    }
                } else if (Character.isLetter(c) || c == '_') {
                    while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) i++;
                    toks.add(new Tok('w', text.substring(start, i), null, start));
                } else if ("<>=!".indexOf(c) >= 0) {
                    while (i < n && "<>=!".indexOf(text.charAt(i)) >= 0) i++;
                    String op = text.substring(start, i);
                    if (!COMPARISONS.contains(op)) throw error("unknown operator '" + op + "' at position " + start);
                    toks.add(new Tok('p', op, null, start));
                } else if ("(),;.-".indexOf(c) >= 0) {
                    toks.add(new Tok('p', String.valueOf(c), null, i++));
                } else {
                    // Azure's SQL filter and action grammar includes the arithmetic operators +,
                    // *, / and %. This tokenizer rejects them here as unexpected characters, and
                    // it accepts '-' only as a sign directly before a number literal.
                    throw error("unexpected character '" + c + "' at position " + start);
                }
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Invalid " + what + " \"" + text + "\": " + message);
        }

        /** An error at the current token. */
        private IllegalArgumentException expected(String message) {
            Tok t = peek();
            return error("expected " + message + (t == null ? " at the end" : " at position " + t.pos + ", found '" + t.text + "'"));
        }

        private Tok peek() { return at < toks.size() ? toks.get(at) : null; }

        private boolean word(String keyword) {
            Tok t = peek();
            if (t == null || t.kind != 'w' || !t.text.equalsIgnoreCase(keyword)) return false;
            at++;
            return true;
        }

        private boolean punct(String p) {
            Tok t = peek();
            if (t == null || t.kind != 'p' || !t.text.equals(p)) return false;
            at++;
            return true;
        }

        Cond filter() {
            if (toks.isEmpty()) throw error("the filter is empty");
            Cond c = or();
            if (peek() != null) throw expected("AND, OR or the end");
            return c;
        }

        private Cond or() {
            Cond c = and();
            while (word("OR")) {
                Cond l = c, r = and();
                c = (s, p) -> {
                    Boolean x = l.test(s, p);
                    if (Boolean.TRUE.equals(x)) return true;
                    Boolean y = r.test(s, p);
                    return Boolean.TRUE.equals(y) ? Boolean.TRUE : x == null || y == null ? null : Boolean.FALSE;
                };
            }
            return c;
        }

        private Cond and() {
            Cond c = not();
            while (word("AND")) {
                Cond l = c, r = not();
                c = (s, p) -> {
                    Boolean x = l.test(s, p);
                    if (Boolean.FALSE.equals(x)) return false;
                    Boolean y = r.test(s, p);
                    return Boolean.FALSE.equals(y) ? Boolean.FALSE : x == null || y == null ? null : Boolean.TRUE;
                };
            }
            return c;
        }

        private Cond not() {
            if (!word("NOT")) return predicate();
            Cond c = not();
            return (s, p) -> {
                Boolean x = c.test(s, p);
                return x == null ? null : !x;
            };
        }

        private Cond predicate() {
            if (punct("(")) {
                Cond c = or();
                if (!punct(")")) throw expected("')'");
                return c;
            }
            Operand a = operand(true);
            if (word("IS")) {
                boolean neg = word("NOT");
                if (!word("NULL")) throw expected("NULL after IS" + (neg ? " NOT" : ""));
                return (s, p) -> (a.value(s, p) == null) != neg;
            }
            boolean neg = word("NOT");
            if (word("IN")) {
                if (!punct("(")) throw expected("'(' after IN");
                List<Object> list = new ArrayList<>();
                do list.add(literal()); while (punct(","));
                if (!punct(")")) throw expected("',' or ')' in the IN list");
                return (s, p) -> {
                    Object v = a.value(s, p);
                    return v == null ? null : list.stream().anyMatch(x -> Objects.equals(compare(v, x), 0)) != neg;
                };
            }
            if (word("LIKE")) {
                Tok t = peek();
                if (t == null || t.kind != 's') throw expected("a quoted pattern after LIKE");
                at++;
                Pattern re = like((String) t.value);
                return (s, p) -> a.value(s, p) instanceof String v ? re.matcher(v).matches() != neg : null;
            }
            if (neg) throw expected("IN or LIKE after NOT");
            Tok op = peek();
            if (op == null || op.kind != 'p' || !COMPARISONS.contains(op.text)) throw expected("a comparison operator, IS, IN or LIKE");
            at++;
            Operand b = operand(true);
            return (s, p) -> {
                Integer c = compare(a.value(s, p), b.value(s, p));
                if (c == null) return null;
                return switch (op.text) {
                    case "=" -> c == 0;
                    case "<>", "!=" -> c != 0;
                    case "<" -> c < 0;
                    case "<=" -> c <= 0;
                    case ">" -> c > 0;
                    default -> c >= 0;
                };
            };
        }

        /** A literal or a property reference (sys. ones only when allowed). */
        private Operand operand(boolean allowSys) {
            Tok t = peek();
            if (t != null && (t.kind == 's' || t.kind == 'n' || t.text.equals("-")
                    || t.kind == 'w' && (t.text.equalsIgnoreCase("TRUE") || t.text.equalsIgnoreCase("FALSE")))) {
                Object v = literal();
                return (s, p) -> v;
            }
            if (t == null || t.kind != 'w' && t.kind != 'b') throw expected("a value or a property name");
            Ref r = ref();
            if (r.sys && !allowSys) throw error("an action cannot read the system property sys." + r.key);
            return r.sys ? (s, p) -> s.get(r.key) : (s, p) -> p.get(r.key);
        }

        private Object literal() {
            Tok t = peek();
            if (t != null && t.kind == 'p' && t.text.equals("-")) {
                at++;
                t = peek();
                if (t == null || t.kind != 'n') throw expected("a number after '-'");
                at++;
                return t.value instanceof Long l ? (Object) (-l) : (Object) (-(Double) t.value);
            }
            if (t != null && (t.kind == 's' || t.kind == 'n')) {
                at++;
                return t.value;
            }
            if (word("TRUE")) return Boolean.TRUE;
            if (word("FALSE")) return Boolean.FALSE;
            throw expected("a literal (quoted string, number, TRUE or FALSE)");
        }

        /** name, [name], user.name or sys.Name. */
        private Ref ref() {
            Tok t = peek();
            if (t != null && t.kind == 'b') {
                at++;
                return new Ref(false, (String) t.value);
            }
            if (t == null || t.kind != 'w' || KEYWORDS.contains(t.text.toUpperCase())) throw expected("a property name");
            at++;
            if (!punct(".")) return new Ref(false, t.text);
            boolean sys = t.text.equalsIgnoreCase("sys");
            if (!sys && !t.text.equalsIgnoreCase("user")) {
                throw error("unknown scope '" + t.text + ".' at position " + t.pos + " (use sys. or user., or [brackets] for a name with a dot)");
            }
            Tok n = peek();
            if (n == null || n.kind != 'w' && n.kind != 'b') throw expected("a property name after '" + t.text + ".'");
            at++;
            String key = n.kind == 'b' ? (String) n.value : n.text;
            if (!sys) return new Ref(false, key);
            for (String k : SYS) if (k.equalsIgnoreCase(key)) return new Ref(true, k);
            throw error("unsupported system property 'sys." + key + "' at position " + n.pos + " (supported: " + SYS + ")");
        }

        /** SET name = value [, name = value ...] and REMOVE name [, name ...], statements separated by ';' or whitespace. */
        List<Step> action() {
            List<Step> steps = new ArrayList<>();
            while (peek() != null) {
                if (punct(";")) continue;
                if (word("SET")) {
                    do {
                        String target = target();
                        if (!punct("=")) throw expected("'=' after SET " + target);
                        // In Azure, SET can assign a computed expression, such as a property plus
                        // one. Here the value is a single literal or property, so arithmetic after
                        // '=' is rejected.
                        steps.add(new Step(target, operand(false)));
                    } while (punct(","));
                } else if (word("REMOVE")) {
                    do steps.add(new Step(target(), null)); while (punct(","));
                } else {
                    throw expected("SET, REMOVE or ';'");
                }
            }
            return steps;
        }

        private String target() {
            Ref r = ref();
            if (r.sys) throw error("an action can only set or remove application properties, not sys." + r.key);
            return r.key;
        }
    }
}
