package kd.hr.haos.common.constants.structproject;

import java.util.function.Supplier;

import kd.bos.orm.query.QFilter;

/**
 * 架构方案常量
 */
public interface StructProjectConstants {

    /** 行政组织架构方案 */
    long ADMIN_ORG_STRUCT_PROJECT_ID = 1010L;

    /** 行政组织架构方案过滤条件，每次取用生成新的过滤条件 */
    Supplier<QFilter> ORG_STRUCT_FILTER = () -> new QFilter("structproject", "=", ADMIN_ORG_STRUCT_PROJECT_ID);
}
