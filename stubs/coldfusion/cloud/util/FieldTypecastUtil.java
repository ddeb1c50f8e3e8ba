// Stand-in for the ColdFusion host (not served by any registry): converts CFML values to the Java types the module's setters take.
package coldfusion.cloud.util;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Closure;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Every getter maps null to null and throws IllegalArgumentException for a value it cannot convert. */
public final class FieldTypecastUtil {
    public static final FieldTypecastUtil INSTANCE = new FieldTypecastUtil();

    private FieldTypecastUtil() {
    }

    public String getStringProperty(Object value) {
        return Cast._String(value);
    }

    public Integer getIntegerProperty(Object value) {
        return value == null ? null : Cast._int(value, false);
    }

    public Long getLongProperty(Object value) {
        return value == null ? null : Cast._long(value, false);
    }

    /** CFML booleans: true/false, yes/no (any case), or a number (0 is false). */
    public Boolean getBooleanProperty(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean b) {
            return b;
        }
        if (value instanceof Number n) {
            return n.doubleValue() != 0;
        }
        if (value instanceof String s) {
            String text = s.trim().toLowerCase(Locale.ROOT);
            switch (text) {
                case "true", "yes":
                    return true;
                case "false", "no":
                    return false;
                default:
                    if (text.matches("[+-]?\\d+(\\.\\d+)?")) {
                        return Double.parseDouble(text) != 0;
                    }
            }
        }
        throw new IllegalArgumentException("'" + value + "' is not a boolean (use true/false, yes/no or a number)");
    }

    /** A Duration, an ISO-8601 duration text such as PT1M or P1DT2H, or a number of seconds (number or numeric text). */
    public Duration getDurationProperty(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Duration d) {
            return d;
        }
        if (value instanceof Number n) {
            return secondsToDuration(n.doubleValue(), value);
        }
        if (value instanceof String s) {
            String text = s.trim();
            if (text.matches("[+-]?\\d+(\\.\\d+)?")) {
                return secondsToDuration(Double.parseDouble(text), value);
            }
            try {
                return Duration.parse(text);
            } catch (DateTimeParseException ignored) {
                // falls through to the error below
            }
        }
        throw new IllegalArgumentException("'" + value
                + "' is not a duration (use ISO-8601 such as PT1M or P1DT2H, or a number of seconds)");
    }

    private static Duration secondsToDuration(double seconds, Object value) {
        if (Double.isNaN(seconds) || Double.isInfinite(seconds) || Math.abs(seconds) > 9.2e15) {
            throw new IllegalArgumentException("'" + value + "' is not a duration in seconds");
        }
        return Duration.ofMillis(Math.round(seconds * 1000));
    }

    /** A date or date-time; ISO text without a zone or offset is read in the JVM's default time zone. */
    public Instant getInstantProperty(Object value) {
        return toInstant(value, ZoneId.systemDefault());
    }

    /** A date or date-time; ISO text without a zone or offset is read as UTC. */
    public Instant getUtcInstantProperty(Object value) {
        return toInstant(value, ZoneOffset.UTC);
    }

    private static Instant toInstant(Object value, ZoneId zoneOfLocalTimes) {
        if (value == null) {
            return null;
        }
        if (value instanceof Instant i) {
            return i;
        }
        if (value instanceof Date d) {
            return d.toInstant();
        }
        if (value instanceof OffsetDateTime odt) {
            return odt.toInstant();
        }
        if (value instanceof ZonedDateTime zdt) {
            return zdt.toInstant();
        }
        if (value instanceof LocalDateTime ldt) {
            return ldt.atZone(zoneOfLocalTimes).toInstant();
        }
        if (value instanceof LocalDate ld) {
            return ld.atStartOfDay(zoneOfLocalTimes).toInstant();
        }
        if (value instanceof String s) {
            String text = s.trim();
            if (text.length() > 10 && text.charAt(10) == ' ') {
                text = text.substring(0, 10) + 'T' + text.substring(11);
            }
            try {
                return OffsetDateTime.parse(text).toInstant();
            } catch (DateTimeParseException ignored) {
            }
            try {
                return ZonedDateTime.parse(text).toInstant();
            } catch (DateTimeParseException ignored) {
            }
            try {
                return LocalDateTime.parse(text).atZone(zoneOfLocalTimes).toInstant();
            } catch (DateTimeParseException ignored) {
            }
            try {
                return LocalDate.parse(text).atStartOfDay(zoneOfLocalTimes).toInstant();
            } catch (DateTimeParseException ignored) {
            }
        }
        throw new IllegalArgumentException("'" + value
                + "' is not a date or date-time (use ISO-8601 such as 2024-05-01T10:00:00Z or 2024-05-01)");
    }

    /** An Instant as a CFML date. */
    public Date getDateProperty(Instant instant) {
        return instant == null ? null : Date.from(instant);
    }

    /** A CFML array (a List, other Collection or Java array) as a List; the elements are not converted. */
    public List getListProperty(Object value) {
        return value == null ? null : Cast._List(value);
    }

    /** A CFML array of simple values, or a comma-delimited CFML list, as a list of strings. */
    public List<String> getStringListProperty(Object value) {
        if (value == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        if (value instanceof String s) {
            for (String item : s.split(",")) {
                if (!item.isBlank()) {
                    result.add(item.trim());
                }
            }
            return result;
        }
        for (Object item : getListProperty(value)) {
            result.add(Cast._String(item));
        }
        return result;
    }

    public Map getMapProperty(Object value) {
        if (value == null) {
            return null;
        }
        return Cast._Map(value);
    }

    /** A struct as a map with string keys (key case kept), values unchanged. */
    public Map<String, Object> getStringObjectMapProperty(Object value) {
        if (value == null) {
            return null;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Object o : Cast._Map(value).entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            result.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return result;
    }

    public Closure getClosureProperty(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Closure closure) {
            return closure;
        }
        throw new IllegalArgumentException("'" + value + "' is not a closure");
    }
}
