package kd.hr.haos.business.service.staff.occupy;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;

/**
 * 编制占用运算服务
 */
public interface IStaffOccupyService {

    /**
     * 按构造时传入的查询参数查询编制占用信息
     *
     * @return 组织id（或组织id_维度值id） -> 编制占用信息
     */
    StaffQueryOutParamMap queryStaffOccupyInfo();

    /**
     * 查询使用组织的编制占用信息
     *
     * @param queryDate 查询时间
     * @param useOrgIds 使用组织id列表
     * @return 组织id -> 编制占用信息
     */
    Map<String, Map<String, Object>> queryUseStaffInfo(Date queryDate, List<Long> useOrgIds);

    /**
     * 查询岗位的编制占用信息
     *
     * @param queryDate 查询时间
     * @param positionIds 岗位id列表
     * @return 岗位id -> 编制占用信息
     */
    Map<String, Map<String, Object>> queryPositionStaffInfo(Date queryDate, List<Long> positionIds);

    /**
     * 按构造时传入的查询参数查询组织在某编制维度下的编制占用信息
     *
     * @param dimName 编制维度标识
     * @return 组织id_维度值id -> 编制占用信息
     */
    Map<String, Map<String, Object>> queryDimensionStaffInfo(String dimName);
}
