/*
 * Lists each distinct non-empty staffing dimension key found in all stored dimension
 * configurations, leaving out the position dimension and keeping first-seen order.
 */
package kd.hr.haos.business.service.staff.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制维度扩展帮助类
 */
public class StaffExtEntryHelper {

    /**
     * 获取可编制的维度标识（不含岗位维度）
     *
     * @return 维度标识列表
     */
    public List<String> getAllMulstaffdimensionWithoutPos() {
        return Arrays.stream(new HRBaseServiceHelper("haos_staffdimension").query("staffdimension", new QFilter[0]))
                .map(dimension -> dimension.getString("staffdimension"))
                .filter(dimName -> HRStringUtils.isNotEmpty(dimName) && !HRStringUtils.equals(dimName, "position"))
                .distinct()
                .collect(Collectors.toList());
    }
}
