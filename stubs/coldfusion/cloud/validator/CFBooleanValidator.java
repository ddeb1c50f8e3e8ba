// Stand-in for the ColdFusion host (not served by any registry): a present value must be a CFML boolean (true/false, yes/no, number).
package coldfusion.cloud.validator;

import coldfusion.cloud.util.FieldTypecastUtil;

public final class CFBooleanValidator implements Validator {
    public static final CFBooleanValidator INSTANCE = new CFBooleanValidator();

    private CFBooleanValidator() {
    }

    @Override
    public void validate(String field, Object value) {
        try {
            FieldTypecastUtil.INSTANCE.getBooleanProperty(value);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException("Field '" + field + "': " + ex.getMessage(), ex);
        }
    }
}
