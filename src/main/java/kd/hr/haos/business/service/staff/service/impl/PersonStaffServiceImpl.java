/*
 * Releases staff-occupancy records when the bills that created them are aborted. It collects the
 * bill ids from the parameters, deletes every haos_staffoccupy row whose billid is among them, and
 * logs those ids with the number of rows removed.
 */
package kd.hr.haos.business.service.staff.service.impl;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.staff.service.IPersonStaffService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;

/**
 * 人员编制占用服务实现
 */
public class PersonStaffServiceImpl implements IPersonStaffService {

    private static final Log LOG = LogFactory.getLog(PersonStaffServiceImpl.class);

    @Override
    public void msgAbortProcess(List<StaffUseInParam> staffUseInParamList) {
        // Parameters without a bill id are dropped, so they release nothing; a bill id that
        // appears twice simply repeats inside the in filter.
        List<Long> billIds = staffUseInParamList.stream().map(StaffUseInParam::getBillId)
                .filter(Objects::nonNull).collect(Collectors.toList());
        // 删除这些单据产生的占用
        int count = new HRBaseServiceHelper("haos_staffoccupy")
                .deleteByFilter(new QFilter[] {new QFilter("billid", "in", billIds)});
        LOG.info("msgAbortProcess billIds:{}, released:{}", billIds, count);
    }
}
