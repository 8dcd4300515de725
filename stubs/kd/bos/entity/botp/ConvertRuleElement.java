// Stand-in for the platform's conversion rule: source and target entities, a field map (target field
// to source field) and an optional run condition on the source.
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class ConvertRuleElement {
    private final String id;
    private final String sourceEntityNumber;
    private final String targetEntityNumber;
    private final Map<String, String> fieldMap = new LinkedHashMap<>();
    private boolean enabled = true;
    private QFilter runCondition;

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getId() {
        return id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    /** Target field to source field; the caller fills it. */
    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public QFilter getRunCondition() {
        return runCondition;
    }

    public void setRunCondition(QFilter runCondition) {
        this.runCondition = runCondition;
    }
}
