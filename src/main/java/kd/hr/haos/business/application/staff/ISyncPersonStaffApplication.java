package kd.hr.haos.business.application.staff;

import java.util.Date;
import java.util.List;

/**
 * 人员编制同步应用服务
 */
public interface ISyncPersonStaffApplication {

    /**
     * 按人员的任职经历重建其自开始日期起的编制占用
     *
     * @param personIds 人员ID列表
     * @param startDate 开始日期
     * @param fromRpc 是否由微服务调用（仅作标识）
     */
    void doSyncByPersonId(List<Long> personIds, Date startDate, boolean fromRpc);
}
