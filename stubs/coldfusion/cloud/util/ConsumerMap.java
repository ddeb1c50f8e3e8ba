// Stand-in for the ColdFusion host (not served by any registry): field name -> how to validate and apply that field.
package coldfusion.cloud.util;

import java.util.LinkedHashMap;

public class ConsumerMap<T> extends LinkedHashMap<String, ConsumerValidator<T>> {
}
