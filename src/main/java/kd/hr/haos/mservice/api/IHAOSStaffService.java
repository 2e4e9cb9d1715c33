package kd.hr.haos.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;

/**
 * hr-haos-mservice
 * 编制服务接口
 */
public interface IHAOSStaffService {

    /**
     * 根据组织和日期获取编制占用信息
     *
     * @param inParam 组织列表
     * @return 编制占用信息
     */
    StaffResponse<StaffQueryOutParamMap> getStaffUseInfoDetail(List<StaffQueryInParam> inParam);

    /**
     * 根据传入的日期和使用部门组织，查询组织的编制占用信息
     *
     * @param queryDate 查询时间
     * @param useOrgIds 使用部门组织id列表
     * @return 组织id -> 编制占用信息
     */
    StaffResponse<Map<String, Map<String, Object>>> queryUseStaffInfo(Date queryDate, List<Long> useOrgIds);

    /**
     * 根据传入的日期和岗位，查询岗位的编制占用信息
     *
     * @param queryDate 查询时间
     * @param positionIds 岗位id列表
     * @return 岗位id -> 编制占用信息
     */
    StaffResponse<Map<String, Map<String, Object>>> queryPositionStaffInfo(Date queryDate, List<Long> positionIds);

    /**
     * 按组织、日期和指定编制维度组合查询编制占用信息
     *
     * @param queryDate 查询日期
     * @param dimName 编制维度标识
     * @param adminorgIdList 组织ID列表
     * @param dimIdList 维度ID列表
     * @return 组织id_维度值id -> 编制占用信息
     */
    StaffResponse<Map<String, Map<String, Object>>> queryDimStaffInfo(Date queryDate, String dimName,
                                                                      List<Long> adminorgIdList, List<Long> dimIdList);

    /**
     * 根据查询日期和行政组织id，查询组织是否包含子组织的编制
     *
     * @param queryDate 查询时间
     * @param adminOrgIds 行政组织id列表
     * @return 组织id -> 1 包含，0 不包含
     */
    StaffResponse<Map<Long, Integer>> queryIncludeSubStaffInfo(Date queryDate, List<Long> adminOrgIds);

    /**
     * 查询当前单据需要编制占用的维度信息
     *
     * @param staffbill 单据标识
     * @return 每个编制维度一个map：staffdimension、mapfield
     */
    StaffResponse<List<Map<String, Object>>> queryStaffDynamicdimension(String staffbill);

    /**
     * 同步某个人员的编制数据
     *
     * @param person 人员ID
     * @param startDate 开始日期
     * @return 同步结果
     */
    StaffResponse<String> syncOnePersonStaff(long person, Date startDate);

    /**
     * 保存编制凭证
     *
     * @param params 编制凭证参数列表
     * @return 成功与失败的数据
     */
    StaffResponse<Map<String, Object>> saveStaffCase(List<Map<String, Object>> params);

    /**
     * 单据终止后释放占用的编制
     *
     * @param staffUseInParamList 单据参数列表
     * @return 处理结果
     */
    StaffResponse<String> cancelBillStaff(List<StaffUseInParam> staffUseInParamList);
}
