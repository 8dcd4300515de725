// Stand-in for the platform's conversion rule registry, in memory.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.ConvertRuleElement;

/**
 * Keeps conversion rules only in a static in-memory map that is filled by save and keyed by rule
 * id, instead of the platform's stored rule metadata.
 */
public class ConvertMetaServiceHelper {
    private static final Map<String, ConvertRuleElement> RULES = new LinkedHashMap<>();

    public static synchronized List<ConvertRuleElement> loadRules(String source, String target) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (ConvertRuleElement rule : RULES.values()) {
            if (rule.getSourceEntityNumber().equals(source) && rule.getTargetEntityNumber().equals(target)) {
                rules.add(rule);
            }
        }
        return rules;
    }

    public static synchronized ConvertRuleElement loadRule(String id) {
        return RULES.get(id);
    }

    public static synchronized void save(ConvertRuleElement rule) {
        RULES.put(rule.getId(), rule);
    }
}
