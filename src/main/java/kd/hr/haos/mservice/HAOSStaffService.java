/*
 * Implements the staffing service interface by checking arguments, handing the work to occupy,
 * query, sync and person-staff services, and wrapping each result in a StaffResponse. Query
 * methods reject a null date or an empty id list before any service is built; queryDimStaffInfo
 * first expands its organization and dimension ids into one query parameter per pair.
 * saveStaffCase looks up employment records through a remote hrpi call, merges them with stored
 * staff case rows, checks each input map, saves the batch once and sorts ids into success and
 * failure maps. The sync and cancel methods run their work in transactions that are marked for
 * rollback on failure; the only shared state is the static logger.
 */
package kd.hr.haos.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.haos.business.application.impl.staff.SyncPersonStaffApplicationImpl;
import kd.hr.haos.business.application.staff.ISyncPersonStaffApplication;
import kd.hr.haos.business.domain.repository.staff.StaffCaseRepository;
import kd.hr.haos.business.domain.repository.staff.StaffDimensionRepository;
import kd.hr.haos.business.service.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.service.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.haos.business.service.staff.service.IPersonStaffService;
import kd.hr.haos.business.service.staff.service.IStaffIncludeSubStaffQueryService;
import kd.hr.haos.business.service.staff.service.StaffExtEntryHelper;
import kd.hr.haos.business.service.staff.service.impl.PersonStaffServiceImpl;
import kd.hr.haos.business.service.staff.service.impl.StaffIncludeSubStaffQueryService;
import kd.hr.haos.mservice.api.IHAOSStaffService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffQueryInParam;
import kd.hr.hbp.common.model.org.staff.StaffQueryOutParamMap;
import kd.hr.hbp.common.model.org.staff.StaffResponse;
import kd.hr.hbp.common.model.org.staff.StaffUseInParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * hr-haos-mservice
 * 编制服务接口实现
 */
public class HAOSStaffService implements IHAOSStaffService {

    private final static Log LOG = LogFactory.getLog(HAOSStaffService.class);

    /**
     * 根据组织和日期获取编制占用信息
     *
     * @param inParam 组织列表
     * @return Map
     */
    @Override
    public StaffResponse<StaffQueryOutParamMap> getStaffUseInfoDetail(List<StaffQueryInParam> inParam) {
        // 调用编制占用运算服务类
        IStaffOccupyService staffOccupyService = new StaffOccupyServiceImpl(inParam);
        // The service takes the parameter list at construction and computes from it, and this
        // method does no validation, so a null or empty list is passed through unchanged.
        StaffQueryOutParamMap staffQueryOutParamMap = staffOccupyService.queryStaffOccupyInfo();
        return StaffResponse.success(staffQueryOutParamMap);
    }

    /**
     * 根据传入的日期和使用部门组织，查询组织的编制占用信息
     *
     * @param queryDate  查询时间
     * @param useOrgIds  使用部门组织id列表
     * @return
     */
    @Override
    public StaffResponse<Map<String, Map<String, Object>>> queryUseStaffInfo(Date queryDate, List<Long> useOrgIds) {

        // 前置控制：如果查询日期为空，或组织列表为空，则返回错误提示
        if (queryDate == null || CollectionUtils.isEmpty(useOrgIds)) {
            // A missing argument gives an error response rather than an exception; this message is
            // fixed English text, while queryDimStaffInfo loads a localized one.
            return StaffResponse.error("queryDate and useOrgIds can not be empty!");
        }
        LOG.info("queryUseStaffInfo queryDate:{}, useOrgIds:{}", queryDate, JSON.toJSONString(useOrgIds));

        // 调用编制占用运算服务类，查询编制占用信息
        IStaffOccupyService staffOccupyService = new StaffOccupyServiceImpl();
        // The no-argument constructor is used here because the date and ids go straight to the
        // query method.
        Map<String, Map<String, Object>> occupyResultMap = staffOccupyService.queryUseStaffInfo(queryDate, useOrgIds);
        LOG.info("queryUseStaffInfo occupyResultMap:{}", JSON.toJSONString(occupyResultMap));
        return StaffResponse.success(occupyResultMap);
    }

    /**
     * 根据传入的日期和岗位，查询岗位的编制占用信息
     *
     * @param queryDate  查询时间
     * @param positionIds  岗位id列表
     * @return
     */
    @Override
    public StaffResponse<Map<String, Map<String, Object>>> queryPositionStaffInfo(Date queryDate, List<Long> positionIds) {

        // 前置控制：如果查询日期为空，或岗位列表为空，则返回错误提示
        if (queryDate == null || CollectionUtils.isEmpty(positionIds)) {
            return StaffResponse.error("queryDate and positionIds can not be empty!");
        }
        LOG.info("queryPositionStaffInfo queryDate:{}, useOrgIds:{}", queryDate, JSON.toJSONString(positionIds));

        // 调用编制占用运算服务类，查询编制占用信息
        IStaffOccupyService staffOccupyService = new StaffOccupyServiceImpl();
        // Same flow as queryUseStaffInfo, but keyed by position ids instead of using-organization
        // ids.
        Map<String, Map<String, Object>> occupyResultMap = staffOccupyService.queryPositionStaffInfo(queryDate, positionIds);
        LOG.info("queryPositionStaffInfo occupyResultMap:{}", JSON.toJSONString(occupyResultMap));
        return StaffResponse.success(occupyResultMap);
    }

    /**
     * 按组织、日期和指定编制维度组合查询编制占用信息。
     *
     * @param queryDate 查询日期
     * @param dimName 编制维度标识
     * @param adminorgIdList 组织ID列表
     * @param dimIdList 维度ID列表
     * @return
     */
    @Override
    public StaffResponse<Map<String, Map<String, Object>>> queryDimStaffInfo(Date queryDate, String dimName,
                                                                             List<Long> adminorgIdList, List<Long> dimIdList) {
        // 前置控制：如果查询日期为空，或组织列表为空、维度标识为空，则返回错误提示
        if (queryDate == null || CollectionUtils.isEmpty(adminorgIdList) || HRStringUtils.isEmpty(dimName)) {
            // dimIdList is not checked; when it is empty, the loops below build no parameters and
            // the service is called with an empty list.
            String errorMsg = ResManager.loadKDString("该参数中“查询日期”、“编制维度标识”、“组织id”字段不能为空，请检查。",
                    "HAOSStaffService_5", "hrmp-haos-mservice");
            return StaffResponse.error(errorMsg);
        }
        LOG.info("queryDimStaffInfo queryDate:{}, dimName:{}, adminorgIdList:{}, dimIdList:{}",
                queryDate, dimName, adminorgIdList, dimIdList);
        // 判断传入的参数dimName是否在可编制的维度中
        StaffExtEntryHelper staffExtEntryHelper = new StaffExtEntryHelper();
        // 获取可编制的维度标识（不含岗位维度）
        List<String> dimNameList = staffExtEntryHelper.getAllMulstaffdimensionWithoutPos();
        // Only dimensions configured for multi-dimension staffing pass, and the helper's list
        // leaves out the position dimension, which queryPositionStaffInfo covers instead.
        if (!dimNameList.contains(dimName)) {
            String errorMsg = ResManager.loadKDString("没有查询到该编制维度标识，仅支持“职位、用工关系类型、以及其他扩展维度”查询编制占用数据。",
                    "HAOSStaffService_6", "hrmp-haos-mservice");
            return StaffResponse.error(errorMsg);
        }

        // 查询参数：组织与维度值做笛卡尔积组合，每个组合查询一个组织下一个维度值的编制信息
        List<StaffQueryInParam> staffQueryInParams = new ArrayList<>();
        // Builds one parameter per organization and dimension-value pair: 2 organizations and 3
        // dimension ids give 6 parameters. Unboxing to long throws NullPointerException if either
        // list holds a null element.
        for (long adminorgId : adminorgIdList) {
            for (long dimId : dimIdList) {
                StaffQueryInParam inParam = new StaffQueryInParam();
                // 组织id
                inParam.setOrgTeamId(adminorgId);
                // 查询日期
                inParam.setEffDate(queryDate);
                // 用工关系类型、职位单独设置，其他维度按扩展维度处理
                if (HRStringUtils.equals(dimName, "laborreltype")) {
                    inParam.setLaborRelTypeId(dimId);
                } else if (HRStringUtils.equals(dimName, "job")) {
                    inParam.setJobId(dimId);
                } else {
                    // Any dimension other than labor relation type or job travels as a fresh
                    // one-entry map from the dimension name to the id, for example {dimName: 5}.
                    Map<String, Object> other = new HashMap<>();
                    other.put(dimName, dimId);
                    inParam.setOther(other);
                }
                staffQueryInParams.add(inParam);
            }
        }

        // 调用编制占用运算服务类，查询编制占用信息
        IStaffOccupyService staffOccupyService = new StaffOccupyServiceImpl(staffQueryInParams);
        // The parameters are given at construction and the dimension name is passed again to the
        // query call.
        Map<String, Map<String, Object>> map = staffOccupyService.queryDimensionStaffInfo(dimName);
        return StaffResponse.success(map);
    }

    /**
     * 根据查询日期和行政组织id，查询组织是否包含子组织的编制
     *
     * @param queryDate  查询时间
     * @param adminOrgIds  行政组织id列表
     * @return
     */
    @Override
    public StaffResponse<Map<Long, Integer>> queryIncludeSubStaffInfo(Date queryDate, List<Long> adminOrgIds) {

        // 前置控制：如果查询日期为空，或组织列表为空，则返回错误提示
        if (queryDate == null || CollectionUtils.isEmpty(adminOrgIds)) {
            return StaffResponse.error("queryDate and adminOrgIds can not be empty!");
        }

        // 调用含子组织编制查询服务类
        IStaffIncludeSubStaffQueryService staffIncludeSubStaffQueryService = new StaffIncludeSubStaffQueryService();
        // The result maps each admin organization id to an Integer, and it is logged and returned
        // unchanged.
        Map<Long, Integer> resultMap = staffIncludeSubStaffQueryService.queryIncludeSubStaffQueryByAdminOrg(queryDate, adminOrgIds);

        LOG.info("queryIncludeSubStaffInfo resultMap:{}", JSON.toJSONString(resultMap));
        return StaffResponse.success(resultMap);
    }

    /**
     * 查询当前bill需要编制占用的信息
     * 返回的是一个集合，包含投放编制的维度、该维度的值所在的字段key
     *
     * @param staffbill 判断依据，标识需要判断的单据或表单
     * @return list 集合的一个元素（map容器）为一个编制维度。
     *         key固定：staffdimension、mapfield。
     *         staffdimension - 编制维度的标识；
     *         mapfield - 该编制维度取值位置
     */
    @Override
    public StaffResponse<List<Map<String, Object>>> queryStaffDynamicdimension(String staffbill) {
        // A null or empty bill identifier is rejected before any repository query.
        if (HRStringUtils.isEmpty(staffbill)) {
            return StaffResponse.error("param staffbill is empty");
        }
        List<Map<String, Object>> resultList = new ArrayList<>(10);
        // 多维度编制
        DynamicObject[] staffDynamicdimensionArr = StaffDimensionRepository.getInstance().
                queryStaffDynamicdimensionByStaffbill(staffbill);
        // No configured dimension for the bill is a success with an empty list, not an error.
        if (staffDynamicdimensionArr.length == 0) {
            LOG.info("queryStaffDynamicdimension resultList is empty");
            return StaffResponse.success(resultList);
        }
        for (DynamicObject staffDynamicdimension : staffDynamicdimensionArr) {
            // A fresh map per dimension record; it only joins the result when a matching entry row
            // is found.
            Map<String, Object> resultMap = new HashMap<>(16);
            String staffdimension = staffDynamicdimension.getString("staffdimension");
            DynamicObjectCollection collection = staffDynamicdimension.getDynamicObjectCollection("entryentity");
            for (DynamicObject col : collection) {
                String colStaffbill = col.getString("staffbill");
                String mapfield = col.getString("mapfield");
                // The first entry row whose staffbill equals the requested one and whose mapfield
                // is non-empty is used, and the break keeps each dimension to at most one map; a
                // dimension with no such row is left out.
                if (HRStringUtils.equals(colStaffbill, staffbill) && HRStringUtils.isNotEmpty(mapfield)) {
                    resultMap.put("mapfield", mapfield);
                    resultMap.put("staffdimension", staffdimension);
                    resultList.add(resultMap);
                    break;
                }
            }
        }
        LOG.info("queryStaffDynamicdimension resultMap:{}", JSON.toJSONString(resultList));
        return StaffResponse.success(resultList);
    }
    
    /**
     * 同步某个人员的编制数据
     * @param person 人员ID
     * @param startDate 开始日期
     * @return
     */
    @Override
    public StaffResponse<String> syncOnePersonStaff(long person, Date startDate) {
        LOG.info("syncOnePersonStaff param:  person={}, startDate={}", person, startDate);

        // A person id of 0 counts as missing, the same as a null start date.
        if(person == 0L || startDate == null){
            return StaffResponse.error("param wrong");
        }

        // 容错处理：若生效日期大于当前日期，同步当前日期
        Date now = HRDateTimeUtils.getNowDate();
        // A start date after today is clamped to today, so a date one week ahead becomes the
        // current date.
        if(HRDateTimeUtils.dayAfter(startDate, now)){
            startDate = now;
        }


        ISyncPersonStaffApplication syncPersonStaffApplication = new SyncPersonStaffApplicationImpl();

        // 新开事务执行同步，异常时回滚
        TXHandle txHandle = TX.requiresNew();
        try {
            // 调用编制同步服务类
            syncPersonStaffApplication.doSyncByPersonId(Collections.singletonList(person), startDate, true);
        } catch (Exception e) {
            // The exception itself is not logged or rethrown; the caller gets only a generic error
            // response.
            LOG.info("syncOnePersonStaff sync wrong person={}, startDate={}", person, startDate);
            txHandle.markRollback();
            return StaffResponse.error("syncOnePersonStaff sync wrong");
        } finally {
            // Closing in finally ends the transaction on every path, including the early error
            // return after markRollback.
            txHandle.close();
        }
        return StaffResponse.success("success");
    }

    /**
     * Each input map may carry id, personnel, bsed, bsled and description. The response is always
     * success when params is non-empty and the remote call returns a list; per-record outcomes sit
     * in successData (id to id) and failData (id to messages).
     */
    @Override
    public StaffResponse<Map<String, Object>> saveStaffCase(List<Map<String, Object>> params) {
        LOG.info("saveStaffCase param:  depEmpIdList={}", params);
        if(CollectionUtils.isEmpty(params)){
            return StaffResponse.error("saveStaffCase param wrong");
        }

        // 1. 查询人员的id和任职经历的id
        List<Long> personnelIdList = params.stream()
                .filter(param -> param.get("personnel") != null)
                .filter(param -> param.get("personnel") instanceof Long)
                .map(param -> (Long) param.get("personnel"))
                .collect(Collectors.toList());

        // Employment records are fetched remotely for every Long personnel value in one call; a
        // null result fails the whole batch before any record is handled.
        List<DynamicObject> rtnList = (List<DynamicObject>) HRMServiceHelper.invokeHRMPService(
                "hrpi",
                "IHRPIDepempService",
                "listEmpOrgrelDys",
                new Object[] {personnelIdList});
        if(rtnList == null){
            return StaffResponse.error("saveStaffCase wrong");
        }

        Map<Long, List<String>> failDataMap = new HashMap<>(params.size());
        // The map built next keys employment records by depemp id and keeps the first on
        // duplicates; later lookups use the personnel value as that key.
        Map<Long, Long> successDataMap = new HashMap<>(params.size());
        // 用部门人员ID 到 任职经历 的映射
        Map<Long, DynamicObject> depEmpIdToDynMap = rtnList.stream().collect(Collectors
                .toMap(dyn->dyn.getLong("depemp.id"), dyn->dyn, (v1, v2)->v1));
        List<DynamicObject> staffCaseList = new ArrayList<>(params.size());
        
        // 2. 查询本数据库中的数据
        List<Long> idList = params.stream()
                .filter(param -> param.get("id") != null)
                .filter(param -> param.get("id") instanceof Long)
                .map(param -> (Long) param.get("id"))
                .collect(Collectors.toList());
        // Only stored rows whose ids the caller supplied are loaded, and they decide update versus
        // insert below.
        DynamicObject[] staffCaseDyns = StaffCaseRepository.getInstance().queryDyns(idList);
        // Collectors.toMap without a merge function throws IllegalStateException on duplicate
        // keys, so this depends on the repository returning each id once even when idList repeats
        // one.
        Map<Long, DynamicObject> idToDynMap = Arrays.stream(staffCaseDyns).collect(Collectors
                .toMap(dyn->dyn.getLong("id"), dyn->dyn));
        // Ids that occur more than once in the input fail as a group further down, so neither copy
        // is saved.
        List<Long> repeatIdList = getRepeatId(idList);

        // One new id is reserved per input map, enough for the worst case. For 3 maps where only
        // the second carries id 42, the first gets ids[0] and the third ids[1].
        long[] ids = ORM.create().genLongIds("haos_staffcase", params.size());
        int index = 0;

        HisEffDateCommonService hisEffDateCommonService = HisEffDateCommonService.getInstance();
        for (Map<String, Object> param : params) {
            Object paramId = param.get("id");
            long id;
            // Any non-Long id, including null or an Integer, is replaced by a generated id, which
            // is the key the caller sees in the result.
            if(!(paramId instanceof Long)){
                id = ids[index++];
            } else {
                id = (long) paramId;
            }

            // Failures are keyed by the resolved id, so a map that fails validation reports its
            // newly generated id.
            String errMsg = checkStaffCaseParams(param);
            if(!HRStringUtils.isEmpty(errMsg)){
                failDataMap.put(id, Collections.singletonList(errMsg));
                continue;
            }

            // Every occurrence of a repeated id fails here, not only the later ones.
            if(repeatIdList.contains(id)){
                failDataMap.put(id, Collections.singletonList(ResManager.loadKDString("传入的数据中有重复的id。",
                        "HAOSStaffService_0", "hrmp-haos-mservice")));
                continue;
            }

            // These casts are covered because checkStaffCaseParams already confirmed the types.
            long personnel = (long)param.get("personnel");
            Date bsed = (Date)param.get("bsed");
            Object bsledObj = param.get("bsled");
            Date bsled;
            if(bsledObj != null){
                bsled = (Date)bsledObj;
            }else {
                // A missing end date falls back to the history service's getDate2999 value.
                bsled = hisEffDateCommonService.getDate2999(null);
            }
            String description = (String)param.get("description");

            // 3. 组装dynamicObject
            DynamicObject staffCase = idToDynMap.get(id);
            if(staffCase == null){
                DynamicObject empposorgrel = depEmpIdToDynMap.get(personnel);
                if(empposorgrel == null){
                    failDataMap.put(id, Collections.singletonList(String.format(Locale.ROOT,
                            ResManager.loadKDString("未查询到部门人员id：%s的任职经历数据。", "HAOSStaffService_1", "hrmp-haos-mservice"), personnel)));
                    continue;
                }
                staffCase = StaffCaseRepository.getInstance().getNewEmptyDyn();
                // A new row takes its personnel from depemp, its adminorg from company, and its
                // number and person from the employment record's person.
                staffCase.set("personnel", empposorgrel.getDynamicObject("depemp"));
                staffCase.set("adminorg", empposorgrel.getDynamicObject("company"));
                staffCase.set("number", empposorgrel.getString("person.number"));
                staffCase.set("person", empposorgrel.getDynamicObject("person"));

                staffCase.set("bsed", bsed);
                staffCase.set("bsled", bsled);
                staffCase.set("description", description);
                // enable "1" and status "C" are set only on inserts; updates keep the stored
                // values.
                staffCase.set("enable", "1");
                staffCase.set("status", "C");
                staffCase.set("id", id);

            } else {
                // An update may not move the case to another personnel; only the dates and
                // description are overwritten.
                if (personnel != staffCase.getLong("personnel.id")){
                    failDataMap.put(id, Collections.singletonList(String
                            .format(Locale.ROOT, ResManager.loadKDString("不可修改员工。", "HAOSStaffService_2", "hrmp-haos-mservice"), personnel)));
                    continue;
                }
                staffCase.set("bsed", bsed);
                staffCase.set("bsled", bsled);
                staffCase.set("description", description);
            }

            // The record is counted as a success now and is moved to failData below if the save
            // reports an error for its id.
            staffCaseList.add(staffCase);
            successDataMap.put(id, id);
        }

        // 4. save
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        // The save runs with the option variable fromRPC set to "1", which operation plugins can
        // read from the option.
        operateOption.setVariableValue("fromRPC", "1");
        // All prepared rows go through one save operation; it is still invoked when every record
        // failed and the array is empty.
        OperationResult opResult = opImpl.localInvokeOperation("save", staffCaseList.toArray(new DynamicObject[0]), operateOption);
        List<ValidateResult> validateErrors = opResult.getValidateResult().getValidateErrors();
        for (ValidateResult validateError : validateErrors) {
            List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
            for (OperateErrorInfo opErrorInfo : allErrorInfo) {
                // Each error is matched to a record by primary key, its message is added to that
                // id's list, and the id is dropped from successData.
                long pkId = (long) opErrorInfo.getPkValue();

                // Ids that failed earlier checks are not in the save batch, so their singleton
                // lists are not reached here; saved ids start with a new list.
                List<String> errMsgList = failDataMap.getOrDefault(pkId, new ArrayList<>(8));
                errMsgList.add(opErrorInfo.getMessage());
                failDataMap.put(pkId, errMsgList);
                successDataMap.remove(pkId);
            }
        }

        // 5、返回
        Map<String, Object> resultDataMap = new HashMap<>(8);
        resultDataMap.put("successData", successDataMap);
        resultDataMap.put("failData", failDataMap);
        return StaffResponse.success(resultDataMap);

    }

    // 编制凭证参数校验
    private String checkStaffCaseParams(Map<String, Object> param){
        // Two messages: one for missing required fields and one for wrong value types.
        String errorMsg1 = ResManager.loadKDString("请检查参数，personnel组织人ID、bsed生效日期 为必填。", "HAOSStaffService_3", "hrmp-haos-mservice");
        String errorMsg2 = ResManager.loadKDString("请检查参数，personnel组织人ID为Long类型，bsed生效日期、bsled失效日期为Date类型，description描述为String类型。",
                "HAOSStaffService_4", "hrmp-haos-mservice");
        Object personnel = param.get("personnel");
        Object bsed = param.get("bsed");
        Object bsled = param.get("bsled");
        Object description = param.get("description");

        // Checks run in order of presence, then types, then a zero personnel, which reuses the
        // required-field message; an empty string means the map passed.
        if(personnel == null || bsed == null ){
            return errorMsg1;
        }
        if (!(personnel instanceof Long && bsed instanceof Date && (bsled == null || bsled instanceof Date)
                && (description == null || description instanceof String))) {
            return errorMsg2;
        }
        if((long)personnel == 0L) {
            return errorMsg1;
        }
        return "";
    }

    // 用于查询重复并返回重复的id
    private List<Long> getRepeatId(List<Long> idList){
        List<Long> repeatIdList = new ArrayList<>(idList.size());
        Set<Long> set = new HashSet<>(idList.size());
        for (Long id : idList) {
            // Set.add returns false for the second and later copies, so [5, 5, 5] gives [5, 5];
            // callers only test contains, so the repeats are harmless.
            if (!set.add(id)) {
               repeatIdList.add(id);
            }
        }
        return repeatIdList;
    }

    /**
     * The abort processing runs in a required transaction, which joins the caller's if present.
     * Any failure marks rollback, is rethrown, logged and rethrown again, so the caller gets the
     * exception rather than an error response.
     */
    @Override
    public StaffResponse<String> cancelBillStaff(List<StaffUseInParam> staffUseInParamList) {

        try {
            // 占用编制信息写入，异常时回滚事务
            try (TXHandle txHandle = TX.required()) {
                try {
                    IPersonStaffService personStaffService = new PersonStaffServiceImpl();
                    personStaffService.msgAbortProcess(staffUseInParamList);
                } catch (Exception ex) {
                    // Rollback is marked before the try-with-resources closes the handle, so
                    // closing does not commit the partial work.
                    txHandle.markRollback();
                    throw ex;
                }
            }
        } catch (Exception ex) {
            // Only the exception message is logged, at info level, before it is rethrown.
            LOG.info("staffAbortMsg fromPRC exception is {}", ex.getMessage());
            throw ex;
        }

        return StaffResponse.success("");
    }
}
