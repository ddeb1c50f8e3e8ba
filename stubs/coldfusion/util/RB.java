// Stand-in for the ColdFusion host (not served by any registry): localized messages from a class's own resource bundle.
package coldfusion.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

public final class RB {
    private RB() {
    }

    /**
     * The message {@code key} of the bundle named after {@code cls} (e.g. coldfusion/cloud/azure/servicebus/
     * ServiceBusClientImpl.properties), formatted with java.text.MessageFormat when there are args ({0}, {1}, ...;
     * a literal apostrophe is then written ''). A missing bundle or key gives the key followed by the args.
     */
    public static String getString(Class<?> cls, String key, Object... args) {
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(cls.getName(), Locale.getDefault(), cls.getClassLoader(),
                    ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES)).getString(key);
        } catch (MissingResourceException ex) {
            return args == null || args.length == 0 ? key
                    : key + ": " + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "));
        }
        return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
