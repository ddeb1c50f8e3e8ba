// Stand-in for the ColdFusion host (not served by any registry): checks one field's value, throwing an unchecked exception naming the field.
package coldfusion.cloud.validator;

public interface Validator {
    /** @param value the field's value, null when the key is missing */
    void validate(String field, Object value);
}
