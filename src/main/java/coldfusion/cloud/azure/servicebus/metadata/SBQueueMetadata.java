/*
 * Builds a lazily created, shared table that maps queue setting names to pairs of a setter and an
 * optional validator list for an Azure Service Bus QueueDescription. Each entry's lambda converts
 * the raw input value with FieldTypecastUtil into a duration, boolean, integer, string or list,
 * and passes it to the matching QueueDescription setter. Validators attach checks such as duration
 * format, an integer lower bound or an allowed-value set. The authorizationRules entry nests: each
 * rule map is applied to a fresh SharedAccessAuthorizationRule through
 * SBAuthorizationRuleMetadata's own consumer map. Callers read the table through getConsumerMap.
 */
package coldfusion.cloud.azure.servicebus.metadata;

import coldfusion.cloud.util.ConsumerMap;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.DurationFormatValidator;
import coldfusion.cloud.validator.EnumValidator;
import coldfusion.cloud.validator.IntegerRangeValidator;
import coldfusion.cloud.validator.Validator;

import com.microsoft.azure.servicebus.management.AccessRights;
import com.microsoft.azure.servicebus.management.AuthorizationRule;
import com.microsoft.azure.servicebus.management.EntityStatus;
import com.microsoft.azure.servicebus.management.QueueDescription;
import com.microsoft.azure.servicebus.management.SharedAccessAuthorizationRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SBQueueMetadata {
    /**
     * Written only inside the synchronized block in getInstance; being volatile, a thread that
     * reads it as non-null also sees the map the constructor filled.
     */
    static volatile SBQueueMetadata instance = null;

    ConsumerMap<QueueDescription> consumerMap = new ConsumerMap<QueueDescription>();

    /**
     * Exactly the five strings the entityStatus switch handles; they seed
     * allowedEntityStatusValues for the EnumValidator below.
     */
    String[] allowedValues = { "Active", "Disabled", "SendDisabled", "ReceiveDisabled", "Unknown" };

    Set<String> allowedEntityStatusValues = new HashSet<String>(Arrays.asList(allowedValues));

    /**
     * Listen-only rights list used to construct every SharedAccessAuthorizationRule before the
     * rule map's entries are applied to it.
     */
    AccessRights[] dummyArray = { AccessRights.Listen };
    List<AccessRights> dummyAccessRights = Arrays.asList(dummyArray);

    private String DUMMY_NAME = "dummyName";

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from each building an instance.
     */
    public static SBQueueMetadata getInstance() {
        if (instance == null) {
            synchronized (SBQueueMetadata.class) {
                if (instance == null)
                    instance = new SBQueueMetadata();
            }
        }

        return instance;
    }

    private SBQueueMetadata() {
        // Duration settings carry DurationFormatValidator and are converted with
        // getDurationProperty; defaultMessageTimeToLive, duplicationDetectionHistoryTimeWindow and
        // lockDuration follow the same pattern.
        consumerMap.put(
            "autoDeleteOnIdle",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> filler.setAutoDeleteOnIdle(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
                Arrays.asList(new Validator[] { DurationFormatValidator.INSTANCE })));

        consumerMap.put(
            "defaultMessageTimeToLive",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> filler.setDefaultMessageTimeToLive(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
                Arrays.asList(new Validator[] { DurationFormatValidator.INSTANCE })));

        consumerMap.put("duplicationDetectionHistoryTimeWindow", new ConsumerValidator<QueueDescription>(
            (filler,
                val) -> filler.setDuplicationDetectionHistoryTimeWindow(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
            Arrays.asList(new Validator[] { DurationFormatValidator.INSTANCE })));

        // Boolean flags pass a null validator list, so getBooleanProperty's conversion is the only
        // check on their values.
        consumerMap.put("enableBatchedOperations",
            new ConsumerValidator<QueueDescription>((filler, val) -> filler.setEnableBatchedOperations(FieldTypecastUtil
                .INSTANCE.getBooleanProperty(val)), null));

        consumerMap.put("enableDeadLetteringOnMessageExpiration",
            new ConsumerValidator<QueueDescription>((filler, val) -> filler
                .setEnableDeadLetteringOnMessageExpiration(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)), null));

        consumerMap.put("enablePartitioning",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> filler.setEnablePartitioning(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)),
                null));
        // The input is read as a list of maps, one map per authorization rule, and each map is
        // turned into its own rule object.
        consumerMap.put("authorizationRules", new ConsumerValidator<QueueDescription>((filler, val) -> {
            List<Map> rules = FieldTypecastUtil.INSTANCE.getListProperty(val);
            List<AuthorizationRule> authorizationRules = new ArrayList<>();
            // When the list is null, the setter below still receives an empty list, never null.
            if (rules != null) {
                rules.forEach(rule -> {
                    // A new rule per map keeps entries from sharing state; the constructor needs a
                    // name and rights up front, so DUMMY_NAME and dummyAccessRights are given
                    // before fillObject applies the map's keys.
                    AuthorizationRule authRule = new SharedAccessAuthorizationRule(DUMMY_NAME, dummyAccessRights);
                    ValidatorFiller.INSTANCE.fillObject(
                        authRule,
                        rule,
                        SBAuthorizationRuleMetadata.getInstance().getConsumerMap());
                    authorizationRules.add(authRule);
                });
            }

            filler.setAuthorizationRules(authorizationRules);
        }, null));

        consumerMap.put("forwardTo",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> filler.setForwardTo(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        consumerMap.put("forwardDeadLetteredMessagesTo",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> filler.setForwardDeadLetteredMessagesTo(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        consumerMap.put("lockDuration",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> filler.setLockDuration(FieldTypecastUtil.INSTANCE.getDurationProperty(val)),
                Arrays.asList(new Validator[] { DurationFormatValidator.INSTANCE })));

        // IntegerRangeValidator gets 1 as the lower bound and null as the upper bound, so a count
        // of 0 falls outside its range.
        consumerMap.put("maxDeliveryCount",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> filler.setMaxDeliveryCount(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)),
                Arrays.asList(new Validator[] { new IntegerRangeValidator("maxDeliveryCount", 1, null) })));

        // Unlike maxDeliveryCount, this size has no range check attached.
        consumerMap.put("maxSizeInMB",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> filler.setMaxSizeInMB(FieldTypecastUtil.INSTANCE.getIntegerProperty(val)),
                null));

        consumerMap.put("requiresDuplicateDetection",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> filler.setRequiresDuplicateDetection(FieldTypecastUtil.INSTANCE.getBooleanProperty(val)),
                null));

        consumerMap.put("userMetadata",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> filler.setUserMetadata(FieldTypecastUtil.INSTANCE.getStringProperty(val)),
                null));

        // EnumValidator limits input to allowedEntityStatusValues; the switch is case-sensitive,
        // so a value such as "active" matches no case and the default branch leaves the entity
        // status unchanged.
        consumerMap.put(
            "entityStatus",
            new ConsumerValidator<QueueDescription>(
                (filler, val) -> {
                    String status = FieldTypecastUtil.INSTANCE.getStringProperty(val);
                    switch (status) {
                    case "Active":
                        filler.setEntityStatus(EntityStatus.Active);
                        break;
                    case "Disabled":
                        filler.setEntityStatus(EntityStatus.Disabled);
                        break;
                    case "SendDisabled":
                        filler.setEntityStatus(EntityStatus.SendDisabled);
                        break;
                    case "ReceiveDisabled":
                        filler.setEntityStatus(EntityStatus.ReceiveDisabled);
                        break;
                    case "Unknown":
                        filler.setEntityStatus(EntityStatus.Unknown);
                        break;
                    default:
                        break;
                    }
                },
                Arrays.asList(new Validator[] { new EnumValidator(allowedEntityStatusValues, "entityStatus") })));
    }

    /**
     * Returns the live shared map, not a copy, so changes to it are seen by every user of the
     * singleton.
     */
    public ConsumerMap<QueueDescription> getConsumerMap() {
        return consumerMap;
    }

    /**
     * Replaces the table on the single shared instance, so the new map applies to all callers of
     * getInstance.
     */
    public void setConsumerMap(ConsumerMap<QueueDescription> consumerMap) {
        this.consumerMap = consumerMap;
    }

}
