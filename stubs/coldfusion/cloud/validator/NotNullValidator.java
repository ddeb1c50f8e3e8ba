// Stand-in for the ColdFusion host (not served by any registry): the field is required.
package coldfusion.cloud.validator;

public final class NotNullValidator implements Validator {
    public static final NotNullValidator INSTANCE = new NotNullValidator();

    private NotNullValidator() {
    }

    @Override
    public void validate(String field, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Field '" + field + "' is required");
        }
    }
}
