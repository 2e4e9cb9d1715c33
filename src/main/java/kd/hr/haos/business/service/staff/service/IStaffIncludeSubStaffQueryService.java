package kd.hr.haos.business.service.staff.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 含子组织编制查询服务
 */
public interface IStaffIncludeSubStaffQueryService {

    /**
     * 查询行政组织在查询日期的编制是否包含子组织
     *
     * @param queryDate 查询时间
     * @param adminOrgIds 行政组织id列表
     * @return 组织id -> 1 包含，0 不包含
     */
    Map<Long, Integer> queryIncludeSubStaffQueryByAdminOrg(Date queryDate, List<Long> adminOrgIds);
}
