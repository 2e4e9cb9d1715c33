package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织变动事务操作服务
 */
public interface IOpService {

    /**
     * 保存变动事务：每个变动后版本一条事务汇总、事务明细和操作明细
     *
     * @param structProjectId 架构方案id
     * @param eventId         变动事件id
     * @param isInit          是否初始化产生
     * @param afterOrgs       变动后的行政组织版本
     * @param extParam        扩展参数
     */
    void changeTransactionSave(long structProjectId, long eventId, boolean isInit, DynamicObject[] afterOrgs,
                               Map<String, Object> extParam);
}
