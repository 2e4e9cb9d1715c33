/*
 * Reports, for each requested administrative organization, whether a staff plan in force on the
 * query date covers its sub-organizations. A single query loads the plans of those organizations
 * whose effective range contains the date. Only organization-level plans with no position, an
 * empty dimension and includesub set are kept. Their organization ids form a set, and each
 * requested id is checked against that set.
 */
package kd.hr.haos.business.service.staff.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.service.IStaffIncludeSubStaffQueryService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 含子组织编制查询服务实现
 */
public class StaffIncludeSubStaffQueryService implements IStaffIncludeSubStaffQueryService {

    @Override
    public Map<Long, Integer> queryIncludeSubStaffQueryByAdminOrg(Date queryDate, List<Long> adminOrgIds) {
        // Both bounds are inclusive, so a plan that starts or ends exactly on the query date still
        // counts as in force.
        QFilter[] filters = new QFilter[] {new QFilter("useorg", "in", adminOrgIds),
                new QFilter("bsed", "<=", queryDate), new QFilter("bsled", ">=", queryDate)};
        // 生效中的组织级编制计划（不含岗位和维度）中勾选了包含子组织的组织
        Set<Long> includeSubOrgIds = Arrays.stream(new HRBaseServiceHelper("haos_staffplan")
                        .query("useorg,position,dimension,includesub", filters))
                .filter(plan -> plan.getLong("position.id") == 0L && HRStringUtils.isEmpty(plan.getString("dimension")))
                .filter(plan -> plan.getBoolean("includesub"))
                .map(plan -> plan.getLong("useorg.id"))
                .collect(Collectors.toSet());
        // The result keeps the caller's order and has an entry for every requested id. For
        // example, ids [10, 20] with only 20 covered give {10=0, 20=1}; a repeated id keeps a
        // single entry.
        Map<Long, Integer> resultMap = new LinkedHashMap<>(adminOrgIds.size());
        for (Long orgId : adminOrgIds) {
            resultMap.put(orgId, includeSubOrgIds.contains(orgId) ? 1 : 0);
        }
        return resultMap;
    }
}
