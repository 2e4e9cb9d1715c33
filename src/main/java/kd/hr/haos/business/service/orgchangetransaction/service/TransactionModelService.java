/*
 * Records organization changes as three linked row sets. For every changed version it writes one
 * summary, one detail pointing at the summary, and one operation detail pointing at the detail.
 * The version's enable flag picks both the change scene and the change operation, either new or
 * disable.
 */
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织变动事务模型服务
 */
public class TransactionModelService implements IOpService {

    @Override
    public void changeTransactionSave(long structProjectId, long eventId, boolean isInit, DynamicObject[] afterOrgs,
                                      Map<String, Object> extParam) {
        HRBaseServiceHelper sumHelper = new HRBaseServiceHelper("haos_changetransum");
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("haos_changetrandetail");
        HRBaseServiceHelper operDetailHelper = new HRBaseServiceHelper("haos_changeoperdetail");
        List<DynamicObject> sums = new ArrayList<>(afterOrgs.length);
        List<DynamicObject> details = new ArrayList<>(afterOrgs.length);
        List<DynamicObject> operDetails = new ArrayList<>(afterOrgs.length);
        for (DynamicObject afterOrg : afterOrgs) {
            // 启用的版本记为新设，否则记为停用
            boolean enable = afterOrg.getBoolean("enable");
            DynamicObject sum = sumHelper.generateEmptyDynamicObject();
            // Summary and detail ids are generated up front because the child rows need them as
            // references before anything is saved.
            sum.set("id", DB.genGlobalLongId());
            sum.set("eventid", eventId);
            sum.set("isinit", isInit ? "1" : "0");
            sum.set("structproject_id", structProjectId);
            sum.set("changescene_id", enable ? ChangeTransactionConstants.CHANGE_SCENE_NEW : ChangeTransactionConstants.CHANGE_SCENE_DISABLE);
            sum.set("afterorg_id", afterOrg.getLong("id"));
            sums.add(sum);

            DynamicObject detail = detailHelper.generateEmptyDynamicObject();
            detail.set("id", DB.genGlobalLongId());
            detail.set("transum_id", sum.getLong("id"));
            // The detail points to the organization through boid and to the version through id,
            // while the summary and the operation detail carry only the version id.
            detail.set("adminorg_id", afterOrg.getLong("boid"));
            detail.set("afterorg_id", afterOrg.getLong("id"));
            details.add(detail);

            DynamicObject operDetail = operDetailHelper.generateEmptyDynamicObject();
            operDetail.set("trandetail_id", detail.getLong("id"));
            operDetail.set("changeoperate_id", enable ? ChangeTransactionConstants.CHANGE_OPERATE_NEW : ChangeTransactionConstants.CHANGE_OPERATE_DISABLE);
            operDetail.set("afterorg_id", afterOrg.getLong("id"));
            operDetails.add(operDetail);
        }
        // Saving runs parents before children: summaries, then details, then operation details.
        sumHelper.save(sums.toArray(new DynamicObject[0]));
        detailHelper.save(details.toArray(new DynamicObject[0]));
        operDetailHelper.save(operDetails.toArray(new DynamicObject[0]));
    }
}
