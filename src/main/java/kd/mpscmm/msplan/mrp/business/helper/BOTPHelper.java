/*
 * Loads the conversion rules between two entities and narrows them to the ones that apply to a
 * plan order type.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * Looks up BOTP conversion rules.
 */
public class BOTPHelper {
    public static List<ConvertRuleElement> getRules(String sourceEntityNumber, String targetEntityNumber) {
        return ConvertMetaServiceHelper.loadRules(sourceEntityNumber, targetEntityNumber);
    }

    /**
     * Keeps the enabled rules whose run condition, where it is on ordertype, names this order type.
     */
    public static List<ConvertRuleElement> excludeConvertRuleByOrdertype(List<ConvertRuleElement> rules, String ordertype) {
        List<ConvertRuleElement> kept = new ArrayList<>(rules.size());
        for (ConvertRuleElement rule : rules) {
            QFilter condition = rule.getRunCondition();
            // A rule is kept only when it is enabled and its condition, if any, is on another
            // property or names this type. For example, a rule with the condition ordertype = 1 is
            // dropped for type 9, and a disabled rule is dropped for every type.
            if (rule.isEnabled() && (condition == null || !"ordertype".equals(condition.getProperty()) || namesType(condition.getValue(), ordertype))) {
                kept.add(rule);
            }
        }
        return kept;
    }

    private static boolean namesType(Object value, String ordertype) {
        // A condition value can be a collection, as with an in filter, or a single value. A null
        // value never matches, because the type string's equals is used.
        return value instanceof Collection ? ((Collection<?>) value).contains(ordertype) : ordertype.equals(value);
    }
}
