/*
 * Runs a batch initialization of administrative organizations through the overridden validate,
 * save, changeStatus and rollback steps. Staged rows become haos_adminorgdetail objects keyed by
 * init key. validateInfo fills in version end dates, runs a fixed chain of checks, and reports
 * each key as an error or a success on getInitOutParam. save holds a lock per exec task, reuses
 * the ids of matching base orgs, writes versions and change records, and reports the saved boid
 * for each key. changeStatus moves the whole batch's initstatus by SQL and then handles base orgs,
 * leaf flags and strategies, while rollback deletes everything tagged with the batch number.
 */
package kd.hr.haos.mservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.haos.business.domain.repository.structproject.StructProjectRepository;
import kd.hr.haos.business.service.adminorg.AdminOrgHisDynKey;
import kd.hr.haos.business.service.adminorg.AdminOrgInitOpService;
import kd.hr.haos.business.service.adminorg.AdminOrgUnitSyncService;
import kd.hr.haos.business.service.adminorg.businessfile.AdminOrgBusinessFileService;
import kd.hr.haos.business.service.adminorg.strategy.OrgStrategyService;
import kd.hr.haos.business.service.orgchangetransaction.service.IOpService;
import kd.hr.haos.business.service.orgchangetransaction.service.TransactionModelService;
import kd.hr.haos.business.servicehelper.AdminOrgInitServiceHelper;
import kd.hr.haos.business.servicehelper.AdminOrgInitValidateServiceHelper;
import kd.hr.haos.business.servicehelper.model.upgrade.InitDataHolder;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.haos.common.constants.changetransaction.ChangeTransactionConstants;
import kd.hr.haos.common.constants.structproject.StructProjectConstants;
import kd.hr.haos.common.util.PlatformRootUtils;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.init.AbstractInitDomainDataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织批量初始化实现
 */
public class HAOSBatchAdminOrgInitService extends AbstractInitDomainDataService {

    private static final Log LOG = LogFactory.getLog(HAOSBatchAdminOrgInitService.class);

    @Override
    public void validate() {
        // Builds the init-key map from the staged data. An empty batch reports nothing. Otherwise
        // validateInfo writes one error or success message per init key to getInitOutParam, and
        // its returned map is ignored here.
        Map<Long, DynamicObject> initKeyAdminOrgMap = getInitDynamicObjectMap();
        if (CollectionUtils.isEmpty(initKeyAdminOrgMap)) {
            return;
        }
        validateInfo(initKeyAdminOrgMap);
    }

    // 按编码分组的版本计算失效日期并回填
    private void initDefaultData(Map<Long, DynamicObject> initKeyAdminOrgMap) {
        // Keys join the number with the string form of the bsed date, so a staged version can be
        // traced back to its init key. Two rows with the same number and bsed share one key, and
        // only the init key iterated last is kept for it.
        Map<String, Long> versionKeyToInitKeyMap = Maps.newHashMapWithExpectedSize(initKeyAdminOrgMap.size());
        initKeyAdminOrgMap.forEach((key, dy) ->
                versionKeyToInitKeyMap.put(dy.getString("number") + dy.getDate("bsed"), key));

        // 排序拿到历史版本，为了对应历史版本和对应的主键
        // The version list comes from getInfoWithDynamicObject, not from the map's values. Its
        // grouping decides the chain of end dates, but only objects that resolve through
        // versionKeyToInitKeyMap are written to.
        List<DynamicObject> result = (List<DynamicObject>) getInfoWithDynamicObject().get("data");

        // 按number分组
        Map<String, List<DynamicObject>> numberToDys = result.stream().collect(Collectors.groupingBy(dy -> dy.getString("number")));

        // 给失效日期填充值
        for (Map.Entry<String, List<DynamicObject>> mapEntry : numberToDys.entrySet()) {
            List<DynamicObject> versions = mapEntry.getValue();
            // 根据生效日期升序排列
            versions.sort(Comparator.comparing(dy -> dy.getDate("bsed")));
            int size = versions.size();
            for (int i = 0; i < size; i++) {
                // Each version ends the day before the next one starts, and the latest version
                // ends at the system max date. Example: versions of one number starting on days D1
                // < D2 < D3 get bsled D2 minus one day, D3 minus one day, and the max date.
                Date bsled = (i == size - 1) ? HRDateTimeUtils.getSysMaxDate() :
                        HRDateTimeUtils.addDays(-1, versions.get(i + 1).getDate("bsed"));

                DynamicObject currentDy = versions.get(i);
                // A version whose number-plus-bsed key has no init key gives a null object and is
                // left unchanged.
                DynamicObject dynamicObject = initKeyAdminOrgMap.get(versionKeyToInitKeyMap.get(currentDy.getString("number") + currentDy.getDate("bsed")));
                if (dynamicObject != null) {
                    dynamicObject.set("bsled", bsled);
                }
            }
        }
    }

    /**
     * Runs every check into validateResult, which maps an init key to its messages, then reports
     * it. Each key with messages gets one error, joined by ';', and every other key of
     * initKeyAdminOrgMap gets a success with no id. The objects themselves are changed, because
     * bsled is filled in. Returns validateResult, so save can leave out the keys with errors.
     */
    public Map<Long, List<String>> validateInfo(Map<Long, DynamicObject> initKeyAdminOrgMap) {

        // 查询初始化历史表数据
        Map<String, Object> map = getInfoWithMap();
        // mapResult holds the raw staged rows in map form; the empty check and the database enable
        // check read it alongside the objects.
        List<Map<String, Object>> mapResult = (List<Map<String, Object>>) map.get("data");
        // 添加错误信息
        Map<Long, List<String>> validateResult = new LinkedHashMap<>();

        // 用组织编码分组
        Map<String, List<DynamicObject>> numberToDysMap = initKeyAdminOrgMap.values()
                .stream().collect(Collectors.groupingBy(dy -> dy.getString("number")));

        // 拿到历史版本
        List<DynamicObject> result = (List<DynamicObject>) getInfoWithDynamicObject().get("data");

        // 行政组织初始化的数据校验
        AdminOrgInitValidateServiceHelper.validateIsEmpty(initKeyAdminOrgMap, validateResult, mapResult);
        AdminOrgInitValidateServiceHelper.validateHisBo(validateResult, initKeyAdminOrgMap);
        // Runs before the remaining checks, so they and checkLoop see filled bsled values;
        // validateDate and the loop check compare bsed and bsled ranges.
        initDefaultData(initKeyAdminOrgMap);
        AdminOrgInitValidateServiceHelper.validateVersionUniqueNumber(initKeyAdminOrgMap, validateResult, false);
        AdminOrgInitValidateServiceHelper.validateNameNew(initKeyAdminOrgMap, validateResult);
        AdminOrgInitValidateServiceHelper.validateLength(initKeyAdminOrgMap, validateResult);
        AdminOrgInitValidateServiceHelper.validateParentOrg(initKeyAdminOrgMap, validateResult);
        // 将历史版本也传进去
        AdminOrgInitValidateServiceHelper.validateDate(initKeyAdminOrgMap, validateResult, result);
        AdminOrgInitValidateServiceHelper.validateLevel4Model(initKeyAdminOrgMap, validateResult);
        AdminOrgInitValidateServiceHelper.validateAdminorgType(initKeyAdminOrgMap, validateResult, false);
        AdminOrgInitValidateServiceHelper.validateDataEffective(initKeyAdminOrgMap, validateResult);
        AdminOrgInitValidateServiceHelper.validateDatabaseEnable(initKeyAdminOrgMap, validateResult, mapResult);
        AdminOrgInitValidateServiceHelper.validateDatabaseUseRange(initKeyAdminOrgMap, validateResult);
        AdminOrgInitValidateServiceHelper.validateOrg(initKeyAdminOrgMap, validateResult);

        // 这个加在最后
        checkLoop(initKeyAdminOrgMap, numberToDysMap, validateResult);

        // These two steps must come after all checks. validateParentOrg only marks children of
        // rows that already have errors. validateSameNumberError then fails every row that shares
        // a number with any failed row, including rows that failed only through their parent.
        this.validateParentOrg(initKeyAdminOrgMap, validateResult);

        // 校验同编码中出错的数据
        this.validateSameNumberError(initKeyAdminOrgMap, validateResult);

        LOG.info("validateInfo" + validateResult.toString());
        // Copied so that removing failed keys cannot touch initKeyAdminOrgMap, as removing through
        // its keySet view would.
        Set<Long> allInitKeys = new HashSet<>(initKeyAdminOrgMap.keySet());
        if (!CollectionUtils.isEmpty(validateResult)) {
            validateResult.forEach((initKey, errorInfos) -> {
                getInitOutParam().addErrorMsg(initKey, String.join(";", errorInfos));
                allInitKeys.remove(initKey);
            });
        }
        //添加通过校验的数据
        allInitKeys.forEach(initKey -> {
            getInitOutParam().addSuccessMsg(initKey, null, null);
        });
        return validateResult;
    }

    /**
     * Walks each row's parent chain within the batch and appends the loop message to every row
     * whose walk leads back to its own number.
     */
    private void checkLoop(
            Map<Long, DynamicObject> initParams,
            Map<String, List<DynamicObject>> numberToDysMap,
            Map<Long, List<String>> validateResult) {
        for (Map.Entry<Long, DynamicObject> mapEntry : initParams.entrySet()) {
            DynamicObject adminOrgDy = mapEntry.getValue();
            // 校验组织加入父级，是否会有成环的问题
            if (checkLoop(
                    adminOrgDy.getString("number"),
                    adminOrgDy,
                    numberToDysMap,
                    adminOrgDy.getDate("bsed"),
                    adminOrgDy.getDate("bsled"),
                    new HashSet<>())) {
                List<String> errorTips = validateResult.getOrDefault(mapEntry.getKey(), Lists.newArrayList());
                errorTips.add(ResManager.loadKDString("上级组织形成的汇报关系成环。", "HAOSBatchAdminOrgInitService_2", "hrmp-haos-mservice",
                        new Object[0]));
                // 记录存在成环问题的行政组织
                validateResult.put(mapEntry.getKey(), errorTips);
            }
        }
    }

    /**
     * 校验组织加入父级，是否会有成环的问题
     *
     * @param originNumber 原始组织编码
     * @param adminOrgDy   行政组织动态实体
     * @param listMap      number - list(bo)
     * @param walkedOrgs   已检查过的上级版本，成环但不含原始组织时据此结束
     * @return true 存在成环问题
     */
    private Boolean checkLoop(String originNumber,
                              DynamicObject adminOrgDy,
                              Map<String, List<DynamicObject>> listMap,
                              Date bsed,
                              Date bsled,
                              Set<DynamicObject> walkedOrgs) {
        // 如果上级组织不存在，则不用校验
        if (adminOrgDy.getDynamicObject("parentorg") == null) {
            return Boolean.FALSE;
        }
        // Read through the referenced parent object, which the null check above guarantees exists.
        String parentNumber = adminOrgDy.getString("parentorg.number");
        // 1. 当前bo的上级组织与自身编码一致
        // 2. parentNumber与原始编码一致
        // 说明，1，2中代表存在成环问题
        if (HRStringUtils.equals(parentNumber, adminOrgDy.getString("number")) ||
                HRStringUtils.equals(parentNumber, originNumber)) {
            // Example: A has parent B, and B has parent A, with overlapping dates. Checking A:
            // parent B is neither A nor the origin, and B's versions overlap, so the recursion
            // checks B. B's parent A equals the origin number, so the result is true.
            return Boolean.TRUE;
        }

        // listMap holds only rows of this batch; a parent number outside the batch ends the walk
        // with no loop.
        List<DynamicObject> parentAdminOrgList = listMap.get(parentNumber);
        if (CollectionUtils.isEmpty(parentAdminOrgList)) {
            // 没有父级组织，则无成环问题
            return Boolean.FALSE;
        }
        // 向上级逐层检查，parentAdminOrg类似adminOrgDy
        for (DynamicObject parentAdminOrg : parentAdminOrgList) {
            Date parentBsled = parentAdminOrg.getDate("bsled");
            Date parentBsed = parentAdminOrg.getDate("bsed");
            // 如果生效日期与检查日期区间有交集，则需继续向上查询，否则认为无成环问题；
            // 已检查过的版本不再重复检查
            if (parentBsed.before(bsled) && parentBsled.after(bsed) && walkedOrgs.add(parentAdminOrg)) {
                // 继续向上级检查是否有成环
                if (checkLoop(originNumber, parentAdminOrg, listMap, parentBsed, parentBsled, walkedOrgs)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 校验同编码中出错的数据
     */
    private void validateSameNumberError(Map<Long, DynamicObject> initKeyAdminOrgMap, Map<Long, List<String>> validateResult){
        //获取校验结果map中的initkey集合
        Set<Long> keySet = validateResult.keySet();
        //先获取错误的number集合用于后续筛选
        Set<String> errorOrgNumbers = initKeyAdminOrgMap.entrySet().stream()
                .filter(mapEntry -> keySet.contains(mapEntry.getKey()))
                .map(mapEntry -> mapEntry.getValue().getString("number"))
                .collect(Collectors.toSet());

        //循环校验(针对同编码错误数据拦截打上错误msg)
        for (Map.Entry<Long, DynamicObject> entry : initKeyAdminOrgMap.entrySet()) {
            // Only rows with no message yet are touched, so a failed row never gets this text on
            // top of its own. The number set is taken once before the loop. Example: rows R1 and
            // R2 share number N and only R1 failed, so R2 gets this message.
            if (errorOrgNumbers.contains(entry.getValue().getString("number"))
                    && !keySet.contains(entry.getKey())) {
                List<String> msgList = validateResult.getOrDefault(entry.getKey(), Lists.newArrayList());
                msgList.add(ResManager.loadKDString("相同编码的数据行存在错误，该编码的所有数据行均不执行。",
                        "HAOSBatchAdminOrgInitService_1", "hrmp-haos-mservice",
                        new Object[0]));
                validateResult.put(entry.getKey(), msgList);
            }
        }
    }

    /**
     * 校验上级组织(针对上级错误数据拦截打上错误msg)
     */
    public void validateParentOrg(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                  Map<Long, List<String>> validateResult) {
        //获取校验结果map中的initkey集合
        Set<Long> keySet = validateResult.keySet();
        // 找出已有错误的组织编码
        Set<String> errorOrgNumbers = initKeyAdminOrgMap.entrySet().stream()
                .filter(mapEntry -> keySet.contains(mapEntry.getKey()))
                .map(mapEntry -> mapEntry.getValue().getString("number"))
                .collect(Collectors.toSet());

        // 将上级为出错组织的组织的校验结果打上固定的报错信息
        initKeyAdminOrgMap.entrySet().stream()
                .filter(mapEntry -> errorOrgNumbers.contains(mapEntry.getValue().getString("parentorg.number")))
                .forEach(mapEntry -> {
                    // Rows are visited in map iteration order, and each marked row's number is
                    // added to errorOrgNumbers. A grandchild is therefore caught only when it is
                    // visited after its parent. A row that already has errors gets this message
                    // appended as well.
                    List<String> errorMsgs = validateResult.getOrDefault(mapEntry.getKey(), new ArrayList<>());
                    errorMsgs.add(ResManager.loadKDString("上级行政组织%s有错误信息，请重新检查。", "HAOSBatchAdminOrgInitService_0",
                            "hrmp-haos-mservice",
                            new Object[]{mapEntry.getValue().getString("parentorg.name")}));
                    // 给以后判断使用
                    errorOrgNumbers.add(mapEntry.getValue().getString("number"));
                    validateResult.put(mapEntry.getKey(), errorMsgs);
                });
    }


    /**
     * Combines the object form and the map form of the staged rows with the batch number into a
     * map from init key to haos_adminorgdetail; validate uses it.
     */
    protected Map<Long, DynamicObject> getInitDynamicObjectMap() {
        Map<String, Object> map = getInfoWithMap();
        List<DynamicObject> result = (List<DynamicObject>) getInfoWithDynamicObject().get("data");
        List<Map<String, Object>> mapResult = (List<Map<String, Object>>) map.get("data");
        return AdminOrgInitServiceHelper.toAdminOrgDynamicObject(result, mapResult, this.getInitInParam().getBatchNumber());
    }

    /**
     * Takes the same inputs as getInitDynamicObjectMap but converts them through
     * toAdminOrgDynamicObjectOld.
     */
    protected Map<Long, DynamicObject> getInitDynamicObjectMapOld() {
        Map<String, Object> map = getInfoWithMap();
        List<DynamicObject> result = (List<DynamicObject>) getInfoWithDynamicObject().get("data");
        List<Map<String, Object>> mapResult = (List<Map<String, Object>>) map.get("data");
        return AdminOrgInitServiceHelper.toAdminOrgDynamicObjectOld(result, mapResult, this.getInitInParam().getBatchNumber());
    }

    /**
     * Takes the same inputs but builds an InitDataHolder. It carries the init-key map and the
     * historical data that saveInfoWithInvalidHis passes to saveNewWithInvalidHis; save uses it.
     */
    protected InitDataHolder getInitInitDataHolder() {
        Map<String, Object> map = getInfoWithMap();
        List<DynamicObject> result = (List<DynamicObject>) getInfoWithDynamicObject().get("data");
        List<Map<String, Object>> mapResult = (List<Map<String, Object>>) map.get("data");
        return AdminOrgInitServiceHelper.toAdminOrgDynamicObjectWithParent(result, mapResult, this.getInitInParam().getBatchNumber());
    }

    @Override
    public void save() {
        LOG.info("begin do init org save");
        // Nothing is saved unless the exec task id is present and non-zero. With a valid id, every
        // save for the same task waits on one reentrant distributed lock, which the finally block
        // releases even on the early returns below.
        Long execTaskId = getInitInParam().getExecTaskId();
        // 按执行任务加锁，防止并发导致历史版本存在多条当前生效版本
        if (execTaskId != null && !execTaskId.equals(0L)) {
            DLock reentrant = DLock.createReentrant("adminOrgInitSave::" + execTaskId);
            reentrant.lock();
            LOG.info("locked success [{}]", execTaskId);
            try {

                InitDataHolder initInitDataHolder = getInitInitDataHolder();
                Map<Long, DynamicObject> initKeyAdminOrgMap = initInitDataHolder.getInitKeyAdminOrgMap();
                List<String> allNumber = new ArrayList<>();
                if (CollectionUtils.isEmpty(initKeyAdminOrgMap)) {
                    return;
                }
                // Blank numbers are left out of the query for existing rows.
                initKeyAdminOrgMap.forEach((key, dy) -> {
                    String number = dy.getString("number");
                    if (HRStringUtils.isNotEmpty(number)) {
                        allNumber.add(number);
                    }
                });
                QFilter numberFilter = new QFilter("number", "in", allNumber);
                QFilter initStatusFilter = new QFilter("initstatus", "=", "0");
                HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
                // If any haos_adminorgdetail row with one of these numbers still has initstatus
                // "0", the whole batch is skipped, not only the matching rows, and no output
                // message is written.
                DynamicObject[] ids = helper.query("id", new QFilter[]{numberFilter, initStatusFilter});
                // 已存在同编码且初始化状态为0的数据时不保存
                if (ids != null && ids.length != 0) {
                    return;
                }
                Map<Long, List<String>> validateResult = new HashMap<>(16);
                // Validation runs again at save time unless the skip flag is set. validateInfo
                // fills bsled and reports each key's outcome through getInitOutParam.
                if (!this.shouldSkipBizValidate()) {
                    LOG.info("not skip validate before save");
                    validateResult = this.validateInfo(initKeyAdminOrgMap);
                }
                if (CollectionUtils.isEmpty(validateResult)) {
                    saveInfoWithInvalidHis(initInitDataHolder);
                } else {
                    Map<Long, DynamicObject> newInitKeyAdminOrgMap = new HashMap<>();
                    Set<Long> errorInitKeys = validateResult.keySet();
                    initKeyAdminOrgMap.forEach((initKey, org) -> {
                        if (!errorInitKeys.contains(initKey)) {
                            newInitKeyAdminOrgMap.put(initKey, org);
                        }
                    });
                    saveInfoWithInvalidHis(new InitDataHolder(newInitKeyAdminOrgMap, initInitDataHolder.getInitHisData()));
                }
            } finally {
                reentrant.unlock();
            }
        }

    }

    /**
     * Skips validation only when the init parameters' other map holds the key
     * common$skip.biz.validate with the Boolean value true. A missing parameter object, a missing
     * map, a missing key, or a non-Boolean value such as the string "true" all mean validation
     * runs.
     */
    public boolean shouldSkipBizValidate() {
        InitInParam initInParam = this.getInitInParam();
        if (initInParam == null) {
            LOG.info("shouldSkipBizValidate initInParam is null");
            return false;
        } else {
            Map<String, Object> other = initInParam.getOther();
            if (other == null) {
                LOG.info("shouldSkipBizValidate other is null");
                return false;
            } else {
                Object skipValidate = other.get("common$skip.biz.validate");
                if (skipValidate instanceof Boolean) {
                    LOG.info("shouldSkipBizValidate common$skip.biz.validate is {}", skipValidate);
                    return (Boolean) skipValidate;
                } else {
                    LOG.info("shouldSkipBizValidate common$skip.biz.validate is null");
                    return false;
                }
            }
        }
    }

    public void saveInfoWithInvalidHis(InitDataHolder initDataHolder) {
        // The save path that save() uses. It reuses the ids of matching base orgs, writes versions
        // together with the holder's historical data, records change transactions and change
        // details for the non-current versions, and reports boids. Unlike saveInfo, it does not
        // call setInitDefaultValue, the business file save or updateAdminStructProjectRootId.
        long start = System.currentTimeMillis();

        DynamicObject[] dynamicObjects = initDataHolder.getInitKeyAdminOrgMap().values().toArray(new DynamicObject[0]);
        // Must run before the save, so the stored ids, boids and parent ids already point at
        // reused base orgs. buildSaveSuccessInfo later looks rows up by these rewritten ids.
        resetOrgId(dynamicObjects);

        List<DynamicObject> savedAdminOrgs = AdminOrgInitOpService.getInstance()
                .saveNewWithInvalidHis(dynamicObjects, 0L, getInitInParam().getBatchNumber(), initDataHolder.getInitHisData());
        // Only versions flagged as not current get change transactions. They are saved under
        // structure project 1010, as in saveInfo, with a fresh global long id as the event id on
        // each call.
        List<DynamicObject> hisAdminOrgs = savedAdminOrgs.stream().filter(dy -> !dy.getBoolean("iscurrentversion")).collect(Collectors.toList());
        IOpService opService = new TransactionModelService();

        opService.changeTransactionSave(StructProjectConstants.ADMIN_ORG_STRUCT_PROJECT_ID, DB.genGlobalLongId(), true, hisAdminOrgs.toArray(new DynamicObject[0]), null);

        // Of those versions, only the ones with datastatus "1" are sent to the remote change
        // detail record.
        saveAdminChgDetail(hisAdminOrgs.stream().filter(dy -> HRStringUtils.equals(dy.getString("datastatus"), "1")).collect(Collectors.toList()));

        buildSaveSuccessInfo(initDataHolder.getInitKeyAdminOrgMap());

        long end = System.currentTimeMillis();

        LOG.info("kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.save is end. cast={}ms", end - start);
    }

    public void saveInfo(Map<Long, DynamicObject> initKeyAdminOrgMap) {
        long start = System.currentTimeMillis();

        // Works on one array taken from the map's values, so id changes made by resetOrgId show up
        // in the map's objects, which buildSaveSuccessInfo reads later.
        DynamicObject[] dynamicObjects = initKeyAdminOrgMap.values().toArray(new DynamicObject[0]);
        // 按已有的基础组织重置ID
        resetOrgId(dynamicObjects);

        // 产生历史版本的
        HisResponse<BatchVersionChangeRespData> changeRespDataHisResponse = AdminOrgInitOpService.getInstance()
                .saveNew(dynamicObjects, 0L, getInitInParam().getBatchNumber());
        //保存数据后要设置默认字段值
        AdminOrgInitServiceHelper.setInitDefaultValue(dynamicObjects, getInitInParam().getBatchNumber());

        AdminOrgBusinessFileService.getInstance().saveNew(dynamicObjects, 0L);

        // 拿到新数据中的历史版本
        DynamicObject[] newDynamicObjects = changeRespDataHisResponse.getData().getVersionChangeRespDataList().get(0).getNewDynamicObjects();
        List<DynamicObject> hisAdminOrgs = Stream.of(newDynamicObjects).filter(dy -> !dy.getBoolean("iscurrentversion")).
                collect(Collectors.toList());

        IOpService opService = new TransactionModelService();
        // Unlike saveInfoWithInvalidHis, the change transaction reuses the event id returned by
        // the history save instead of generating a new one.
        opService.changeTransactionSave(StructProjectConstants.ADMIN_ORG_STRUCT_PROJECT_ID, changeRespDataHisResponse.getData().getEventId(), true, hisAdminOrgs.toArray(new DynamicObject[0]), null);

        //记录初始化增加的所有的数据行
        saveAdminChgDetail(hisAdminOrgs);

        // 回写导入成功的id
        buildSaveSuccessInfo(initKeyAdminOrgMap);
        // The end time is taken before the root update, so the logged cost leaves out
        // updateAdminStructProjectRootId.
        long end = System.currentTimeMillis();
        // 更新根组织id
        updateAdminStructProjectRootId();
        LOG.info("kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.save is end. cast={}ms", end - start);
    }

    // 更新 AdminStructProjectRootId
    private void updateAdminStructProjectRootId() {
        // 结构方案 1010
        LOG.info("query AdminOrgStruct 1010");
        // Struct project 1010 is loaded by id. If it is missing, the root update is skipped and a
        // log line is written.
        DynamicObject[] structs = StructProjectRepository.getInstance().loadByIds(Collections.singleton(StructProjectConstants.ADMIN_ORG_STRUCT_PROJECT_ID));
        if (structs == null || structs.length == 0) {
            LOG.info("can not find 1010 AdminOrgStruct");
            return;
        }
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("haos_adminorgdetail");
        // The root reference is a bare haos_adminorgdetail object that carries only the platform
        // root id; every loaded struct receives this same instance.
        DynamicObject rootOrg = new DynamicObject(dynamicObjectType);
        rootOrg.set("id", PlatformRootUtils.getLongRootIdOfPlatform());
        for (DynamicObject dyn : structs) {
            dyn.set("rootorg", rootOrg);
        }
        StructProjectRepository.getInstance().save(structs);
        LOG.info("query AdminOrgStruct 1010 end");
    }

    private void saveAdminChgDetail(List<DynamicObject> dynamicObjects) {
        // Builds one change detail map per version and sends them all in one remote call to
        // IHOMSAdminChgDetailService.saveAdminChgDetail on homs; an empty list still makes the
        // call. Each entry carries the batch number, which rollback later passes to
        // deleteAdminChgByInitBatch.
        List<Map<String, Object>> detailList = Lists.newArrayListWithCapacity(dynamicObjects.size());
        for (DynamicObject dyn : dynamicObjects) {
            Map<String, Object> map = new HashMap<>();
            // adminorg is the business object id (boid), while afterchgorg below is the version's
            // own id.
            map.put("adminorg", dyn.getLong("boid"));
            map.put("initbatch", getInitInParam().getBatchNumber());
            map.put("initdatasource", "1");
            map.put("initstatus", "0");

            Map<String, Object> orgchgentryMap = new HashMap<>();
            // The change takes effect on the establishment date, not at save time; operationtime
            // is the current time and operator is the current user.
            orgchgentryMap.put("chgeffecttime", dyn.getDate("establishmentdate"));
            // 启用的数据记为新增，否则记为禁用
            if (dyn.getBoolean("enable")) {
                orgchgentryMap.put("changescene", ChangeTransactionConstants.CHANGE_SCENE_NEW);
                orgchgentryMap.put("changetype", ChangeTransactionConstants.CHANGE_OPERATE_NEW);
            } else {
                orgchgentryMap.put("changescene", ChangeTransactionConstants.CHANGE_SCENE_DISABLE);
                orgchgentryMap.put("changetype", ChangeTransactionConstants.CHANGE_OPERATE_DISABLE);
            }
            orgchgentryMap.put("operator", RequestContext.get().getCurrUserId());
            orgchgentryMap.put("operationtime", new Date());
            orgchgentryMap.put("afterchgorg", dyn.getLong("id"));

            map.put("orgchgentry", orgchgentryMap);
            detailList.add(map);
        }

        Map<String, Object> result = (Map<String, Object>)HRMServiceHelper.invokeODCService("homs", "IHOMSAdminChgDetailService", "saveAdminChgDetail", new Object[]{detailList});
        LOG.info("remote invoke odc-homs-IHOMSAdminChgDetailService-saveAdminChgDetail result [{}]", result);
    }

    /**
     * 按编码或"名称+上级组织"匹配已有的基础组织，复用其ID，并将上级组织ID替换为新ID
     *
     * @param dynamicObjects 行政组织数据
     */
    private void resetOrgId(DynamicObject[] dynamicObjects) {
        // Maps each row's original id to the reused base org id. Example: row X with id 100
        // matches base org 500, so X's id and boid become 500. A row Y in the batch whose
        // parentorg_id is 100 is rewritten to 500 afterwards.
        Map<Long, Long> oldParentIdNewParentIdMap = new HashMap<>();
        Set<String> numbers = new HashSet<>();
        Set<String> names = new HashSet<>();
        Stream.of(dynamicObjects).forEach(dy -> {
            numbers.add(dy.getString("number"));
            names.add(dy.getString("name"));
        });
        // 调用公共接口拿到编码、名称相同的组织信息
        Map<String, DynamicObject> numberBaseOrgMap = AdminOrgInitServiceHelper.getBaseOrgInfoMap(numbers, false);
        Map<String, List<DynamicObject>> nameBaseOrgMap = AdminOrgInitServiceHelper.getBaseOrgInfoMapByName(names);
        // 开始填充boid
        for (DynamicObject dy : dynamicObjects) {
            String number = dy.getString("number");
            // 编码与主数据匹配则判为重复，不新增，使用主数据对应id
            DynamicObject baseOrg = numberBaseOrgMap.get(number);
            // A number match wins. A base org that has data storage and passes checkNumber
            // supplies the id; only when that fails is the name-plus-parent lookup tried.
            if (baseOrg != null && baseOrg.getDataStorage() != null
                    && AdminOrgInitValidateServiceHelper.checkNumber(dy, baseOrg)) {
                // 记录旧id和新id的映射关系，下方的汇报关系需要根据映射替换为新id
                oldParentIdNewParentIdMap.put(dy.getLong("id"), baseOrg.getLong("org.id"));
                dy.set("id", baseOrg.getLong("org.id"));
                dy.set("boid", baseOrg.getLong("org.id"));
            } else {
                String name = dy.getString("name");
                // 通过主数据（名称和上级）是否相同判断重复，相同则不新增，使用主数据对应id
                List<DynamicObject> baseOrgInfos = nameBaseOrgMap.get(name);
                // Among base orgs with the same name, the first whose parent number equals this
                // row's parentorg.number is taken. If none matches, the row keeps its id and is
                // saved as new.
                DynamicObject baseOrgInfo = findNameAndParentEqual(baseOrgInfos, dy);
                if (baseOrgInfo != null) {
                    // 记录旧id和新id的映射关系
                    oldParentIdNewParentIdMap.put(dy.getLong("id"), baseOrgInfo.getLong("org.id"));
                    dy.set("id", baseOrgInfo.getLong("org.id"));
                    dy.set("boid", baseOrgInfo.getLong("org.id"));
                }
            }
        }
        // 重置上级
        Set<Long> oldParentIds = oldParentIdNewParentIdMap.keySet();
        // Done only after every id is reset, because a child may come before its parent in the
        // array. Rows with no parent read 0 and are left unchanged.
        Stream.of(dynamicObjects).forEach(dy -> {
            long parentOrgId = dy.getLong("parentorg_id");
            // 如果该行政组织的父级组织id在被替换的id中，则修改
            if (parentOrgId > 0 && oldParentIds.contains(parentOrgId)) {
                dy.set("parentorg_id", oldParentIdNewParentIdMap.get(parentOrgId));
            }
        });
    }


    /**
     * Returns null when the candidate list is null or empty, or when no candidate's parent number
     * matches; candidates are tried in list order.
     */
    private static DynamicObject findNameAndParentEqual(List<DynamicObject> baseOrgInfos, DynamicObject dy) {
        if (CollectionUtils.isEmpty(baseOrgInfos)) {
            return null;
        }
        for (DynamicObject baseOrgInfo : baseOrgInfos) {
            if (!(baseOrgInfo.get("parent") == null || StringUtils.isEmpty("parent.number"))
                    && baseOrgInfo.getString("parent.number").equals(dy.getString("parentorg.number"))) {
                return baseOrgInfo;
            }
        }
        return null;
    }

    @Override
    public void changeStatus() {
        // Sets every batch row of the listed entities to getTargetStatus() by SQL inside a new
        // transaction. For target "2" it also pages through the batch's current enabled versions
        // to sync base orgs and clear parent leaf flags. Any exception marks the transaction for
        // rollback, is logged and rethrown. The strategy steps at the end run after the transaction
        // has closed, outside it, only when it did not roll back.
        TimeLogger timeLogger = TimeLogger.create();
        timeLogger.start();
        HRBaseServiceHelper orgDetailServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        long start = System.currentTimeMillis();
        TXHandle txHandle = TX.requiresNew();
        try {
            // 处理批次号已存在的数据
            int pageSize = getPageSize();
            int orgInitSync = getOrgInitSync();
            List<String> entityNumbers = Arrays.asList("haos_adminorgdetail", "haos_adminorggroup", "haos_adminorgcompany", "haos_adminorgdepartment",
                    "haos_adminorgstruct", "haos_orgsortcode", "haos_orgteamcooprel", "haos_adminorgteam", "haos_adminorgstructure",
                    "haos_orgbusinessfile","homs_orgchgrecord");

            // Every row with this batch number in each table gets the target status, whatever its
            // current status; this path does not fill the handle id set.
            changeStatusBySql(entityNumbers, timeLogger);

            if ("2".equals(getTargetStatus())) {
                // 查询该批次当前启用的数据
                int count;
                DynamicObject[] dynamicObjects = null;
                QFilter[] filters = new QFilter[]{new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("enable", "=", "1")};
                count = orgDetailServiceHelper.count("haos_adminorgdetail", filters);
                // Paging example: a count of 2500 with page size 1000 gives pageCount 3, covering
                // pages 0 to 2 of the id-ordered result. The filters do not include initstatus, so
                // the work done per page does not shift later pages.
                int pageCount = (int) Math.ceil((double) count / pageSize);
                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                    dynamicObjects = BusinessDataServiceHelper.load("haos_adminorgdetail",
                            "description,adminorgtype,parentorg,name,parentorg.id,boid,enable", filters, "id", pageIndex,
                            pageSize);
                    // 判断是否同步行政组织到bos组织
                    if (1 == orgInitSync){
                        timeLogger.check("sync platform");
                        Set<Long> orgIds = new HashSet<>();
                        Stream.of(dynamicObjects).forEach(dynamicObject -> {
                            // id is replaced with boid in memory, so the sync receives objects
                            // keyed by boid; these objects are not saved back here.
                            dynamicObject.set("id", dynamicObject.getLong("boid"));
                            orgIds.add(dynamicObject.getLong("boid"));
                        });
                        // 通过id查询已存在的基础组织
                        Set<Long> baseOrgIds = AdminOrgInitServiceHelper.getBaseOrgInfoMapById(orgIds);
                        timeLogger.check("AdminOrgInitServiceHelper.getBaseOrgInfoMapById(orgIds)");
                        // 排除已经创建过基础组织的数据
                        List<DynamicObject> afterFilterOrgs =
                                Stream.of(dynamicObjects)
                                        .filter(dy -> !baseOrgIds.contains(dy.getLong("boid")))
                                        .collect(Collectors.toList());
                        AdminOrgUnitSyncService.getInstance().syncAddBaseOrgMultiThread(afterFilterOrgs.toArray(new DynamicObject[0]));
                        timeLogger.check("syncAddBaseOrgMultiThread");
                    }else {
                        LOG.info("sync bos org param is {}", orgInitSync);
                    }
                    // 更新上级组织是否末级
                    updateParentStructIsLeaf(dynamicObjects);
                    timeLogger.check("updateParentStructIsLeaf");

                    // The logged count is the batch total and is repeated on every page.
                    LOG.info("非根节点批次号: {}, 初始状态: {}, 目标状态 {}, 共处理数据量{}", getInitInParam().getBatchNumber(), "0", "2", count);
                }
                dynamicObjects = null;
            }
        } catch (Exception e) {
            LOG.error("kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.changeStatus Exception ", e);
            // The transaction is rolled back and the exception rethrown, so the caller sees the
            // failure and the strategy steps do not run.
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
            long end = System.currentTimeMillis();
            String logInfo = "kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.changeStatus is end. cast=" + (end - start) + "ms";
            LOG.info(logInfo);
        }
        if ("2".equals(getTargetStatus())) {
            //排序并增加策略
            sortAdminOrgByLevelAndAddStrategy(orgDetailServiceHelper);
            timeLogger.check("sortAdminOrgByLevelAndAddStrategy");
            // 处理策略
            changeStrategyIfNeed(orgDetailServiceHelper);
            timeLogger.check("changeStrategyIfNeed");
        }

    }

    /**
     * 读取配置的每批处理数量，分批处理，防止一次性更新大量数据
     * @return 每批的数量
     */
    private int getPageSize() {
        // Requires an OrgInitPageSIze row in haos_odcconfigparam whose value parses as an int;
        // unlike getOrgInitSync, there is no default when the row is missing.
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_odcconfigparam");
        final DynamicObject dynamicObject = serviceHelper.queryOne("value", new QFilter[]{new QFilter("number", "=", "OrgInitPageSIze")});
        return Integer.parseInt(dynamicObject.getString("value"));
    }

    /**
     * 读取配置的行政初始化是否同步至bos组织
     * haos_odcconfigparam OrgInitSync 1同步，其他值不同步
     * @return 同步参数
     */
    private int getOrgInitSync() {
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_odcconfigparam");
        final DynamicObject dynamicObject = serviceHelper.queryOne("value", new QFilter[]{new QFilter("number", "=", "OrgInitSync")});
        // Only a value of 1 turns the sync on; any other integer turns it off, and the value must
        // parse as an int.
        if (dynamicObject == null){
            // 未配置时默认同步
            return 1;
        }
        return Integer.parseInt(dynamicObject.getString("value"));
    }

    /**
     * 针对禁用的数据，禁用对应的使用策略
     */
    private void changeStrategyIfNeed(HRBaseServiceHelper orgDetailServiceHelper) {
        // Collects the boids of the batch's current versions with enable "0" and disables their
        // strategies in one call.
        DynamicObject[] dynamicObjects = orgDetailServiceHelper.query(
                "boid",
                new QFilter[]{new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("iscurrentversion", "=", "1"),
                        new QFilter("enable", "=", "0")});

        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        List<Long> orgList = Arrays.stream(dynamicObjects).map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
        OrgStrategyService.getInstance().disableOrgStrategy(orgList);
    }

    /**
     * 按层级排序并增加使用策略
     */
    private void sortAdminOrgByLevelAndAddStrategy(HRBaseServiceHelper orgDetailServiceHelper) {
        // Loads every current version of the batch, enabled or not, and keys them by id.
        DynamicObject[] dynamicObjects = orgDetailServiceHelper.query("id,parentorg,boid",
                new QFilter[]{
                        new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("iscurrentversion", "=", "1")
                });
        Map<Long, DynamicObject> orgIdOrgMap = new HashMap<>(16);
        List<DynamicObject> currentDynList = Stream.of(dynamicObjects).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(currentDynList)) {
            return;
        }
        currentDynList.forEach(dy -> orgIdOrgMap.put(dy.getLong("id"), dy));
        // 排序
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        // Structure rows are limited to current versions under the org struct filter; orgs without
        // such a row are not passed to addStrategy4Init.
        QFilter filter = new QFilter("adminorg", "in", orgIdOrgMap.keySet())
                .and("iscurrentversion", "=", "1")
                .and(StructProjectConstants.ORG_STRUCT_FILTER.get());
        DynamicObjectCollection dynamicObjectCollection = serviceHelper
                .queryOriginalCollection(
                        "adminorg.id,level",
                        new QFilter[]{filter},
                        "level asc");
        // 按照level分组，拿到每个level下的orgId
        Map<Long, Set<Long>> levelOrgIdsMap = new TreeMap<>();
        dynamicObjectCollection.forEach(dy -> {
            long level = dy.getLong("level");
            Set<Long> orgIds = levelOrgIdsMap.getOrDefault(level, new TreeSet<>());
            orgIds.add(dy.getLong("adminorg.id"));
            levelOrgIdsMap.put(level, orgIds);
        });
        List<DynamicObject> orgList = new ArrayList<>();
        levelOrgIdsMap.forEach((level, orgIds) ->
                orgIds.forEach(orgId ->
                        orgList.add(orgIdOrgMap.get(orgId))));
        OrgStrategyService.getInstance().addStrategy4Init(orgList);
    }

    /**
     * 将上级组织相关联的结构标记为非末级
     *
     * @param dynamicObjects 行政组织数据
     */
    private void updateParentStructIsLeaf(DynamicObject[] dynamicObjects) {

        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }

        // Only parent ids greater than 0 are collected, so a row without a parent contributes
        // nothing. Both updates below flip isleaf from "1" to "0" on rows linked to those parents.
        Set<Long> parentOrgIds = new HashSet<>();
        Stream.of(dynamicObjects).forEach(dy -> {
            // 上级行政组织不再是末级
            long parentOrgId = dy.getLong("parentorg.id");
            if (parentOrgId > 0) {
                parentOrgIds.add(parentOrgId);
            }
        });
        // 更新行政组织结构是否末级
        updateParentOrgStructInfo(parentOrgIds);
        // 更新行政组织相关联的组织团队结构是否末级
        updateParentOrgTeamStructInfo(parentOrgIds);
    }

    /**
     * 更新行政组织相关联的组织团队结构是否末级
     *
     * @param parentOrgIds 上级行政组织id
     */
    private void updateParentOrgTeamStructInfo(Set<Long> parentOrgIds) {
        // Org team structure rows are matched on orgteam.boid against the parent ids; only rows
        // still marked as leaf are queried and updated.
        QFilter boIdFilter = new QFilter("orgteam.boid", "in", parentOrgIds);
        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
        boIdFilter.and(isLeafFilter);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgstructure");
        DynamicObject[] orgTeamStructArray = serviceHelper.query("isleaf",
                new QFilter[]{boIdFilter});
        // 标记为非末级
        Stream.of(orgTeamStructArray).forEach(dy -> {
            dy.set("isleaf", "0");
        });
        serviceHelper.update(orgTeamStructArray);
    }

    /**
     * 更新行政组织结构是否末级
     *
     * @param parentOrgIds 上级行政组织id
     */
    private void updateParentOrgStructInfo(Set<Long> parentOrgIds) {
        // Admin structure rows are matched on adminorg and limited by the org struct filter; rows
        // already marked non-leaf are not loaded.
        QFilter adminOrgFilter = new QFilter("adminorg", "in", parentOrgIds);
        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
        adminOrgFilter.and(isLeafFilter);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(AdminOrgHisDynKey.ADMIN_STRUCT_KEY.getDynKey());
        DynamicObject[] adminOrgStructArray = serviceHelper.loadDynamicObjectArray(
                new QFilter[]{adminOrgFilter, StructProjectConstants.ORG_STRUCT_FILTER.get()});
        // 标记为非末级
        Stream.of(adminOrgStructArray).forEach(dy -> {
            dy.set("isleaf", "0");
        });
        serviceHelper.update(adminOrgStructArray);
    }


    @Override
    public void rollback() {
        // orgIdList starts empty and the delete step fills it with the ids of the batch's detail
        // rows. The strategy disable afterwards uses whatever was collected; in the one-transaction
        // mode a failed delete step is rethrown and no strategy is disabled.
        List<Long> orgIdList = new ArrayList<>();
        // The openNewTX system property selects the mode: exactly "true" runs each step in its own
        // transaction, and any other value runs all steps in one.
        String openNewTX = System.getProperty("openNewTX", "false");
        LOG.info("HAOSBatchAdminOrgInitService rollback openNexTX : {}", openNewTX);
        // 开启时每步单独事务补偿，否则统一事务补偿
        if ("true".equals(openNewTX)) {
            deleteSyncDataWithSingleTX(orgIdList, getInitInParam().getBatchNumber());
        } else {
            deleteSyncData(orgIdList, getInitInParam().getBatchNumber());
        }
        // 禁用策略
        OrgStrategyService.getInstance().disableOrgStrategy(orgIdList);
    }

    /**
     * 根据初始化批次补偿相关数据,使用多个事务尽力执行
     */
    public void deleteSyncDataWithSingleTX(List<Long> orgIdList, Long batchNumber) {
        // Order matters. orgUnitDelete runs first: it reads the batch's haos_adminorgdetail rows
        // and fills orgIdList for deleteChangeTranDetail, and must do so before deleteDataByFormId
        // removes those rows. Each step has its own handle; a failure is logged, marks only that
        // handle for rollback, and the next step still runs.
        TimeLogger timeLogger = TimeLogger.create();
        timeLogger.start();
        try (TXHandle required = TX.required()) {
            try {
                orgUnitDelete(orgIdList, batchNumber);
            } catch (Throwable e) {
                LOG.error("orgUnitDelete error ", e);
                required.markRollback();
            }
        }
        timeLogger.check("orgUnitDelete");
        try (TXHandle required = TX.required()) {
            try {
                deleteChangeTranDetail(orgIdList);
            } catch (Throwable e) {
                LOG.error("deleteChangeTranDetail error ", e);
                required.markRollback();
            }
        }
        timeLogger.check("deleteChangeTranDetail");
        List<String> entityNumbers = Arrays.asList("haos_adminorgdetail", "haos_adminorggroup", "haos_adminorgcompany", "haos_adminorgdepartment",
                "haos_adminorgstruct", "haos_orgsortcode", "haos_orgteamcooprel", "haos_adminorgteam", "haos_adminorgstructure",
                "haos_orgbusinessfile");
        for (String entityNumber : entityNumbers){
            try (TXHandle required = TX.required()) {
                try {
                    // Returns the number of deleted rows, which is logged per entity.
                    int effectRow = deleteDataByFormId(entityNumber);
                    timeLogger.check("deleteDataByFormId formId: " + entityNumber + "  effected row: " + effectRow);
                } catch (Throwable e) {
                    LOG.error("deleteDataByFormId {} error ", entityNumber, e);
                    required.markRollback();
                }
            }
        }
        // The remote cleanup of change details runs outside any handle here; a failure is only
        // logged.
        try {
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("odc", "homs",
                    "IHOMSAdminChgDetailService", "deleteAdminChgByInitBatch",
                    new Object[]{getInitInParam().getBatchNumber()});
            LOG.info("remote invoke odc-homs-IHOMSAdminChgDetailService-deleteAdminChgByInitBatch result [{}]", result);
        } catch (Exception ex) {
            LOG.error("IHOMSAdminChgDetailService deleteAdminChgByInitBatch error ", ex);
        }
        timeLogger.check("IHOMSAdminChgDetailService deleteAdminChgByInitBatch");
    }

    /**
     * Reads every batch row regardless of initstatus, adds their ids to the caller's list, then
     * deletes the matching base orgs in one OrgUnitServiceHelper call.
     */
    private void orgUnitDelete(List<Long> orgIdList, Long batchNumber) {
        HRBaseServiceHelper orgDetailServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] dynamicObjects = orgDetailServiceHelper.query(
                "id,name,number,parentorg,description",
                new QFilter[]{new QFilter("initbatch", "=", batchNumber)});
        // 调用OrgUnitServiceHelper 删除基础组织，批量删除
        List<OrgParam> orgParamList = AdminOrgInitServiceHelper.assembleOrgParamByAdminOrg(dynamicObjects);

        Stream.of(dynamicObjects).forEach(dy -> orgIdList.add(dy.getLong("id")));
        OrgUnitServiceHelper.delete(orgParamList);
    }

    /**
     * 根据初始化批次补偿相关数据
     */
    public void deleteSyncData(List<Long> orgIdList, Long batchNumber) {
        // Runs the same steps in the same order as deleteSyncDataWithSingleTX, but inside one new
        // transaction. Any exception, including one from the remote call, rolls back every
        // deletion; the method logs and rethrows it, so rollback disables no strategy.
        long start = System.currentTimeMillis();
        TXHandle txHandle = TX.requiresNew();

        try {
            HRBaseServiceHelper orgDetailServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
            DynamicObject[] dynamicObjects = orgDetailServiceHelper.loadDynamicObjectArray("haos_adminorgdetail",
                    new QFilter[]{new QFilter("initbatch", "=", batchNumber)});
            // 调用OrgUnitServiceHelper 删除基础组织，批量删除
            List<OrgParam> orgParamList = AdminOrgInitServiceHelper.assembleOrgParamByAdminOrg(dynamicObjects);

            Stream.of(dynamicObjects).forEach(dy -> orgIdList.add(dy.getLong("id")));
            OrgUnitServiceHelper.delete(orgParamList);

            deleteChangeTranDetail(orgIdList);

            deleteDataByFormId("haos_adminorgdetail");
            deleteDataByFormId("haos_adminorggroup");
            deleteDataByFormId("haos_adminorgcompany");
            deleteDataByFormId("haos_adminorgdepartment");
            deleteDataByFormId("haos_adminorgstruct");
            deleteDataByFormId("haos_orgsortcode");
            deleteDataByFormId("haos_orgteamcooprel");
            deleteDataByFormId("haos_adminorgteam");
            deleteDataByFormId("haos_adminorgstructure");
            deleteDataByFormId("haos_orgbusinessfile");

            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("odc", "homs",
                    "IHOMSAdminChgDetailService", "deleteAdminChgByInitBatch",
                    new Object[]{getInitInParam().getBatchNumber()});
            LOG.info("remote invoke odc-homs-IHOMSAdminChgDetailService-deleteAdminChgByInitBatch result [{}]", result);
        } catch (Exception e) {
            LOG.error("kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.rollback Exception ", e);
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
            long end = System.currentTimeMillis();
            String logInfo = "kd.hr.haos.mservice.HAOSBatchAdminOrgInitService.rollback is end. cast=" + (end - start) + "ms";
            LOG.info(logInfo);
        }
    }

    /**
     *  删除行政组织变动事务相关数据
     * @param orgIdList 组织ids
     */
    private void deleteChangeTranDetail(List<Long> orgIdList) {
        // Deletes rows whose afterorg is one of the given ids from the operation detail,
        // transaction detail and transaction summary entities, in that order.
        HRBaseServiceHelper operateDetailHelper = new HRBaseServiceHelper("haos_changeoperdetail");
        HRBaseServiceHelper transactionDetailHelper = new HRBaseServiceHelper("haos_changetrandetail");
        HRBaseServiceHelper transactionSumHelper = new HRBaseServiceHelper("haos_changetransum");
        QFilter[] qFilters = new QFilter[]{new QFilter("afterorg", "in", orgIdList)};
        operateDetailHelper.deleteByFilter(qFilters);
        transactionDetailHelper.deleteByFilter(qFilters);
        transactionSumHelper.deleteByFilter(qFilters);
    }

    /**
     * Deletes batch rows whose initstatus is not "2", so rows already moved to status "2" by
     * changeStatus are kept. Returns the number of deleted rows.
     */
    private int deleteDataByFormId(String formId) {
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
        QFilter[] qFilters = {new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                new QFilter("initstatus", "!=", "2")};
        return hrBaseServiceHelper.deleteByFilter(qFilters);
    }

    /**
     * 封装保存成功信息
     *
     * @param initKeyAdminOrgMap 行政组织初始化信息
     */
    protected void buildSaveSuccessInfo(Map<Long, DynamicObject> initKeyAdminOrgMap) {
        // Maps id to boid for batch rows still at initstatus '0'. Each init key whose object's id,
        // which resetOrgId may have rewritten, is found with a positive boid gets a success
        // message carrying that boid. Keys that are not found get no message here.
        HRBaseServiceHelper orgDetailServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        DynamicObject[] dynamicObjects = orgDetailServiceHelper.query(
                "id,boid,initstatus",
                new QFilter[]{
                        new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("initstatus", "=", '0')});
        Map<Long, Long> orgIdBoIdMap = Stream.of(dynamicObjects)
                .collect(Collectors.toMap(dy -> dy.getLong("id"),
                        dy -> dy.getLong("boid")));
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            Long boId = orgIdBoIdMap.get(dy.getLong("id")) == null ? 0L : orgIdBoIdMap.get(dy.getLong("id"));
            if (boId > 0) {
                getInitOutParam().addSuccessMsg(initKey, String.valueOf(boId), null);
            }
        });
    }

    /**
     * Sets initstatus to the target status only in memory and adds each id to the output's handle
     * set; the caller must save the returned array for the change to last. Rows already at "2" are
     * excluded.
     */
    protected DynamicObject[] queryDataByServiceHelper(HRBaseServiceHelper hrBaseServiceHelper) {
        DynamicObject[] dynamicObjects = hrBaseServiceHelper.query("initstatus",
                new QFilter[]{new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                        new QFilter("initstatus", "!=", "2")});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("initstatus", getTargetStatus());
        }
        Stream.of(dynamicObjects).forEach(it -> getInitOutParam().getHandleIdSet().add(it.getLong("id")));
        return dynamicObjects;
    }

    /**
     * Always loads page 0. Each update sets initstatus to the target, which moves those rows out
     * of the filter, so the next load sees the following rows. Example: a count of 250 with page
     * size 100 gives 3 passes of up to 100, 100 and 50 rows.
     */
    protected void queryDataByServiceHelperWithUpdate(HRBaseServiceHelper hrBaseServiceHelper, String entityName, int pageSize) {
        QFilter[] filters = {new QFilter("initbatch", "=", getInitInParam().getBatchNumber()),
                new QFilter("initstatus", "!=", getTargetStatus())};
        int count = hrBaseServiceHelper.count(entityName, filters);
        int pageCount = (int) Math.ceil((double) count / pageSize);
        DynamicObject[] dynamicObjects = null;
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            dynamicObjects = BusinessDataServiceHelper.load(entityName,
                    "initstatus",
                    filters, "id", 0, pageSize);
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("initstatus", getTargetStatus());
            }
            hrBaseServiceHelper.update(dynamicObjects);
            Stream.of(dynamicObjects).forEach(it -> getInitOutParam().getHandleIdSet().add(it.getLong("id")));
            dynamicObjects = null;
        }
    }

    /**
     * 通过sql更新初始化状态
     *
     * @param entityNumber    bos实体标识
     * @param timeLogger      计时日志
     */
    public void changeStatusBySql(List<String> entityNumber, TimeLogger timeLogger) {
        // Builds one parameterized update per entity on its table alias and runs it on the haos
        // route, for example "update <alias> set finitstatus = ? where finitbatch = ?".
        for (String number : entityNumber) {
            StringBuilder sb = new StringBuilder();
            sb.append("update ");
            // The table name comes from entity metadata and is spliced into the text; only the
            // status and batch number are bound as parameters.
            String alias = MetadataServiceHelper.getDataEntityType(number).getAlias();
            sb.append(alias);
            sb.append(" ");
            sb.append("set finitstatus = ? where finitbatch = ?");
            int effectedCount = HRDBUtil.update(new DBRoute("haos"), sb.toString(),
                    new Object[]{getTargetStatus(), getInitInParam().getBatchNumber()});
            timeLogger.check(String.format("HRDBUtil update table %s , initstatus %s, initbatch %s, effectdeCount %s",
                    alias, getTargetStatus(), getInitInParam().getBatchNumber(), effectedCount));
            sb.setLength(0);
        }
    }

}
