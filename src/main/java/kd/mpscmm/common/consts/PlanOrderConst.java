package kd.mpscmm.common.consts;

/**
 * Constants of the plan order entity.
 */
public class PlanOrderConst {
    /**
     * Drop status of a plan order: A none dropped, B all dropped, C part dropped.
     */
    public enum DropStatusEnum {
        A, B, C
    }
}
