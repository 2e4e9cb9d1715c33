package kd.hr.haos.business.service.staff.service;

import java.util.List;

import kd.hr.hbp.common.model.org.staff.StaffUseInParam;

/**
 * 人员编制占用服务
 */
public interface IPersonStaffService {

    /**
     * 单据终止：释放单据占用的编制
     *
     * @param staffUseInParamList 单据参数列表
     */
    void msgAbortProcess(List<StaffUseInParam> staffUseInParamList);
}
