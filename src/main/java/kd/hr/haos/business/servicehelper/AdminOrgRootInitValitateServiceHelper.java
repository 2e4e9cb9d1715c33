/*
 * Checks root-organization init rows for blank required fields by handing the shared admin-org
 * empty check the four columns a root row must carry.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行政组织根节点初始化校验
 */
public class AdminOrgRootInitValitateServiceHelper {

    /**
     * 非空校验：编码、名称、组织类型、生效日期必填（根组织无上级组织）
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     * @param mapResult          初始化数据
     */
    public static void validateIsEmpty(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                       Map<Long, List<String>> validateResult,
                                       List<Map<String, Object>> mapResult) {
        // The shared helper takes validateResult before mapResult, which is the reverse of this
        // method's own parameter order.
        AdminOrgInitValidateServiceHelper.validateIsEmpty(validateResult, mapResult,
                Arrays.asList("number", "name", "adminorgtype", "bsed"));
    }
}
