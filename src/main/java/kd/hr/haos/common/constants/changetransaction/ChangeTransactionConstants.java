package kd.hr.haos.common.constants.changetransaction;

/**
 * 变动事务常量：变动场景与变动操作
 */
public interface ChangeTransactionConstants {

    /** 变动场景：新设 */
    Long CHANGE_SCENE_NEW = 1010L;

    /** 变动操作：新增 */
    Long CHANGE_OPERATE_NEW = 1010L;

    /** 变动场景：停用 */
    Long CHANGE_SCENE_DISABLE = 1050L;

    /** 变动操作：停用 */
    Long CHANGE_OPERATE_DISABLE = 1050L;
}
