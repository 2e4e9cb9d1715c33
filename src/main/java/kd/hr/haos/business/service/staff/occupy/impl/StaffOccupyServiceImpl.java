/*
 * Answers staffing questions by counting, at a query date, the staff plans and occupancy rows of
 * an organization, a position, or an organization under one dimension value. Each public method
 * builds filters and calls countStaff. That method sums staffnum over plans in effect and counts
 * occupancy rows in effect, returning both under the keys staffnum and occupynum. The
 * parameter-driven methods read the list given at construction.
 */
package kd.hr.haos.business.service.staff.occupy.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制占用运算服务实现
 * 编制数：查询日期生效的编制计划的编制数之和；占用数：查询日期生效的编制占用行数
 */
public class StaffOccupyServiceImpl implements IStaffOccupyService {

    private final HRBaseServiceHelper planHelper = new HRBaseServiceHelper("haos_staffplan");
    private final HRBaseServiceHelper occupyHelper = new HRBaseServiceHelper("haos_staffoccupy");

    private final List<StaffQueryInParam> inParams;

    public StaffOccupyServiceImpl() {
        this(Collections.emptyList());
    }

    /**
     * @param inParams 查询参数，为空时视同没有参数
     */
    public StaffOccupyServiceImpl(List<StaffQueryInParam> inParams) {
        // A null list is stored as an empty one, so the parameter-driven queries return an empty
        // result rather than failing.
        this.inParams = inParams == null ? Collections.emptyList() : inParams;
    }

    @Override
    public StaffQueryOutParamMap queryStaffOccupyInfo() {
        StaffQueryOutParamMap outParamMap = new StaffQueryOutParamMap();
        for (StaffQueryInParam inParam : inParams) {
            // Each parameter yields one entry. The key is the org id alone for organization
            // totals, or the org id and dimension value, such as "100_7" for org 100 with job 7. A
            // later parameter with the same key overwrites the earlier one.
            String dimName = getDimName(inParam);
            long orgId = inParam.getOrgTeamId();
            // 没有维度值时按组织级编制统计
            if (dimName == null) {
                outParamMap.put(String.valueOf(orgId), countOrgStaff(inParam.getEffDate(), orgId));
            } else {
                long dimValue = getDimValue(inParam, dimName);
                outParamMap.put(orgId + "_" + dimValue, countDimensionStaff(inParam.getEffDate(), orgId, dimName, dimValue));
            }
        }
        return outParamMap;
    }

    @Override
    public Map<String, Map<String, Object>> queryUseStaffInfo(Date queryDate, List<Long> useOrgIds) {
        // Results keep the order of the input ids, and a repeated id gives a single entry.
        Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>(useOrgIds.size());
        for (long orgId : useOrgIds) {
            resultMap.put(String.valueOf(orgId), countOrgStaff(queryDate, orgId));
        }
        return resultMap;
    }

    @Override
    public Map<String, Map<String, Object>> queryPositionStaffInfo(Date queryDate, List<Long> positionIds) {
        Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>(positionIds.size());
        for (long positionId : positionIds) {
            QFilter filter = new QFilter("position", "=", positionId);
            // The same position filter serves both plans and occupancy rows; with orgLevel false,
            // every plan on that position counts, whatever its dimension.
            resultMap.put(String.valueOf(positionId), countStaff(queryDate, filter, false, filter));
        }
        return resultMap;
    }

    @Override
    public Map<String, Map<String, Object>> queryDimensionStaffInfo(String dimName) {
        Map<String, Map<String, Object>> resultMap = new LinkedHashMap<>(inParams.size());
        for (StaffQueryInParam inParam : inParams) {
            long orgId = inParam.getOrgTeamId();
            long dimValue = getDimValue(inParam, dimName);
            resultMap.put(orgId + "_" + dimValue, countDimensionStaff(inParam.getEffDate(), orgId, dimName, dimValue));
        }
        return resultMap;
    }

    // 组织级编制：编制计划不含岗位和维度，占用取该组织的全部占用
    private Map<String, Object> countOrgStaff(Date date, long orgId) {
        QFilter filter = new QFilter("useorg", "=", orgId);
        // With orgLevel true, plans for positions or dimensions in the same org are left out of
        // the org total, while every occupancy row of the org is counted.
        return countStaff(date, filter, true, filter);
    }

    // 组织下某维度值的编制：编制计划按维度与维度值，占用按该维度字段的值
    private Map<String, Object> countDimensionStaff(Date date, long orgId, String dimName, long dimValue) {
        QFilter planFilter = new QFilter("useorg", "=", orgId);
        planFilter.and("dimension", "=", dimName);
        planFilter.and("dimvalue", "=", dimValue);
        QFilter occupyFilter = new QFilter("useorg", "=", orgId);
        // The dimension key is used directly as the occupancy field name, so an extension
        // dimension key must name a field of the occupancy entity.
        occupyFilter.and(dimName, "=", dimValue);
        return countStaff(date, planFilter, false, occupyFilter);
    }

    // 统计查询日期生效的编制数与占用数；orgLevel 为 true 时只取不含岗位和维度的编制计划
    private Map<String, Object> countStaff(Date date, QFilter planFilter, boolean orgLevel, QFilter occupyFilter) {
        // && binds tighter than ||, so a plan passes when orgLevel is false, or when it has
        // neither a position nor a dimension.
        long staffNum = Arrays.stream(planHelper.query("staffnum,position,dimension", inEffect(planFilter, date)))
                .filter(plan -> !orgLevel || plan.getLong("position.id") == 0L
                        && HRStringUtils.isEmpty(plan.getString("dimension")))
                .mapToLong(plan -> plan.getLong("staffnum"))
                .sum();
        long occupyNum = occupyHelper.count("haos_staffoccupy", inEffect(occupyFilter, date));
        Map<String, Object> result = new HashMap<>(4);
        result.put("staffnum", staffNum);
        result.put("occupynum", occupyNum);
        return result;
    }

    // 生效中：生效日期 <= 查询日期 <= 失效日期
    private QFilter[] inEffect(QFilter filter, Date date) {
        // Both bounds are inclusive, so a record starting or ending on the query date is counted.
        return new QFilter[] {filter, new QFilter("bsed", "<=", date), new QFilter("bsled", ">=", date)};
    }

    // 参数中的维度标识：职位、用工关系类型，否则为扩展维度的唯一键；没有维度值时返回null
    private String getDimName(StaffQueryInParam inParam) {
        // When several values are set, job wins over labour relation type, which wins over the
        // extension map.
        if (inParam.getJobId() != null) {
            return "job";
        }
        if (inParam.getLaborRelTypeId() != null) {
            return "laborreltype";
        }
        if (!CollectionUtils.isEmpty(inParam.getOther())) {
            // Only the first key the extension map's iterator yields is used, so one parameter
            // names at most one dimension.
            return inParam.getOther().keySet().iterator().next();
        }
        return null;
    }

    // 参数中该维度的值
    private long getDimValue(StaffQueryInParam inParam, String dimName) {
        if (HRStringUtils.equals(dimName, "job")) {
            return inParam.getJobId();
        }
        if (HRStringUtils.equals(dimName, "laborreltype")) {
            return inParam.getLaborRelTypeId();
        }
        // Extension values must be numbers; they are read as long.
        return ((Number) inParam.getOther().get(dimName)).longValue();
    }
}
