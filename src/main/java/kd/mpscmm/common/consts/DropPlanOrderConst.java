package kd.mpscmm.common.consts;

/**
 * Constants of the drop log entity mrp_dropplanorderlog.
 */
public class DropPlanOrderConst {
    /**
     * Status of a drop log: C cancelled, D dropped.
     */
    public enum DropStatusEnum {
        C, D
    }
}
