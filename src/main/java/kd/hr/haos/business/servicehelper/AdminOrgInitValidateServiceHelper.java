/*
 * Checks converted administrative-organization initialization data before it is saved. Problems
 * are collected as messages per init row id in a map the caller supplies, instead of being thrown.
 * Each public check runs on its own: it reads the converted initKeyAdminOrgMap or the raw row
 * maps, may query haos_adminorgdetail or base organizations, and adds localized messages through
 * addMsg, so one row can collect several messages across checks. Checks that read references built
 * during conversion treat id 0 as "not found". Many checks skip a row when a field they need is
 * null, since the required-field check reports those rows.
 */
package kd.hr.haos.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织初始化校验
 */
public class AdminOrgInitValidateServiceHelper {

    /**
     * Resource project name passed with each message key to ResManager.loadKDString.
     */
    private static final String PROJECT = "hrmp-haos-mservice";

    private static final String ADMIN_ORG_DETAIL = "haos_adminorgdetail";

    /**
     * 非空校验：编码、名称、组织类型、生效日期、上级组织必填
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     * @param mapResult          初始化数据
     */
    public static void validateIsEmpty(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                       Map<Long, List<String>> validateResult,
                                       List<Map<String, Object>> mapResult) {
        // Checks the raw rows rather than the converted objects, so a type or parent number counts
        // as filled even when conversion could not resolve it.
        validateIsEmpty(validateResult, mapResult, Arrays.asList("number", "name", "adminorgtype", "bsed", "parentorg"));
    }

    /**
     * 校验初始化数据中所列字段必填，错误信息列出为空的字段
     */
    static void validateIsEmpty(Map<Long, List<String>> validateResult,
                                List<Map<String, Object>> mapResult,
                                List<String> fields) {
        for (Map<String, Object> row : mapResult) {
            // A value counts as empty when the key is absent, the value is null, or its text is
            // only whitespace.
            List<String> emptyFields = fields.stream()
                    .filter(field -> getString(row, field) == null || getString(row, field).trim().isEmpty())
                    .map(AdminOrgInitValidateServiceHelper::getFieldName)
                    .collect(Collectors.toList());
            // All empty fields of a row go into one message. For example, a row with name "  " and
            // no bsed gets a single message listing the name and effective-date labels joined by
            // 、.
            if (!emptyFields.isEmpty()) {
                // The row's id is parsed from its text with Long.valueOf, so each row must carry a
                // numeric id.
                addMsg(validateResult, Long.valueOf(getString(row, "id")),
                        ResManager.loadKDString("%s不能为空。", "AdminOrgInitValidateServiceHelper_5", PROJECT,
                                String.join("、", emptyFields)));
            }
        }
    }

    /**
     * 历史批次校验：编码已有未完成初始化（initstatus为"0"）的数据时，不能再次初始化
     *
     * @param validateResult     初始化主键 - 错误信息
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     */
    public static void validateHisBo(Map<Long, List<String>> validateResult,
                                     Map<Long, DynamicObject> initKeyAdminOrgMap) {
        // Rejects a number when any stored record with that number still has initstatus "0"; every
        // row of that number in the batch gets the message.
        validateStoredNumber(initKeyAdminOrgMap, validateResult, new QFilter("initstatus", "=", "0"),
                "编码%s存在未完成初始化的数据，不能再次初始化。", "AdminOrgInitValidateServiceHelper_6");
    }

    /**
     * 版本校验：同一编码的多个版本生效日期不能相同；checkDatabase为true时，编码也不能已有当前版本的行政组织
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     * @param checkDatabase      是否校验数据库中已有的编码
     */
    public static void validateVersionUniqueNumber(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                                   Map<Long, List<String>> validateResult,
                                                   boolean checkDatabase) {
        // 编码+生效日期 - 行数
        Map<String, Long> versionCount = initKeyAdminOrgMap.values().stream()
                .map(AdminOrgInitValidateServiceHelper::getVersionKey)
                .filter(key -> key != null)
                .collect(Collectors.groupingBy(key -> key, Collectors.counting()));
        // The key joins the number with the effective date in milliseconds. For example, two rows
        // for number A with the same bsed share one key with count 2, so both are flagged, while a
        // third A row with another date is not. Rows missing either part have a null key and are
        // never counted.
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            if (versionCount.getOrDefault(getVersionKey(dy), 0L) > 1) {
                addMsg(validateResult, initKey, ResManager.loadKDString("编码%s存在生效日期相同的多个版本。",
                        "AdminOrgInitValidateServiceHelper_7", PROJECT, dy.getString("number")));
            }
        });
        // The database check runs after the batch check, so one row can get both messages.
        if (checkDatabase) {
            validateDatabaseNumber(initKeyAdminOrgMap, validateResult);
        }
    }

    /**
     * 编码唯一校验：编码在本批数据中只能出现一次；checkDatabase为true时，编码也不能已有当前版本的行政组织
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     * @param checkDatabase      是否校验数据库中已有的编码
     */
    public static void validateUniqueNumber(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                            Map<Long, List<String>> validateResult,
                                            boolean checkDatabase) {
        // Unlike the version check, any repeated number is an error here whatever its dates, so
        // this check suits batches where each number has a single version; rows with a null number
        // are not counted.
        Map<String, Long> numberCount = initKeyAdminOrgMap.values().stream()
                .filter(dy -> dy.getString("number") != null)
                .collect(Collectors.groupingBy(dy -> dy.getString("number"), Collectors.counting()));
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            String number = dy.getString("number");
            if (numberCount.getOrDefault(number, 0L) > 1) {
                addMsg(validateResult, initKey, ResManager.loadKDString("编码%s在本批数据中重复。",
                        "AdminOrgInitValidateServiceHelper_8", PROJECT, number));
            }
        });
        if (checkDatabase) {
            validateDatabaseNumber(initKeyAdminOrgMap, validateResult);
        }
    }

    // 编码已有当前版本的行政组织时不能再初始化
    private static void validateDatabaseNumber(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                               Map<Long, List<String>> validateResult) {
        // Only current versions count, so a number whose stored records are all historical passes.
        validateStoredNumber(initKeyAdminOrgMap, validateResult, new QFilter("iscurrentversion", "=", "1"),
                "编码%s的行政组织已存在。", "AdminOrgInitValidateServiceHelper_9");
    }

    // 库中有满足条件的同编码行政组织时，该编码的数据行均提示错误
    private static void validateStoredNumber(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                             Map<Long, List<String>> validateResult,
                                             QFilter storedFilter, String text, String key) {
        // One query covers every batch number; rows with an empty number never match because
        // getNumbers leaves them out.
        Set<String> storedNumbers = queryNumbers(new QFilter("number", "in", getNumbers(initKeyAdminOrgMap)).and(storedFilter));
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            String number = dy.getString("number");
            if (storedNumbers.contains(number)) {
                addMsg(validateResult, initKey, ResManager.loadKDString(text, key, PROJECT, number));
            }
        });
    }

    /**
     * 名称校验：同一上级组织下不同编码的组织名称不能相同
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     */
    public static void validateNameNew(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                       Map<Long, List<String>> validateResult) {
        // 上级编码+名称 - 编码集合
        Map<String, Set<String>> nameNumbers = new HashMap<>();
        // The key joins the parent number and the name with an underscore, and each set holds
        // distinct numbers. So several versions of one number with the same name under the same
        // parent do not clash, but two different numbers do.
        initKeyAdminOrgMap.values().stream()
                .filter(dy -> dy.getString("parentorg.number") != null && dy.getString("name") != null)
                .forEach(dy -> nameNumbers.computeIfAbsent(dy.getString("parentorg.number") + "_" + dy.getString("name"),
                        k -> new HashSet<>()).add(dy.getString("number")));
        // Every row whose parent and name fall into a clashing key is flagged, including every
        // version of each number involved.
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            Set<String> numbers = nameNumbers.get(dy.getString("parentorg.number") + "_" + dy.getString("name"));
            if (numbers != null && numbers.size() > 1) {
                addMsg(validateResult, initKey, ResManager.loadKDString("上级组织%s下存在多个名称为%s的组织。",
                        "AdminOrgInitValidateServiceHelper_10", PROJECT, dy.getString("parentorg.number"), dy.getString("name")));
            }
        });
    }

    /**
     * 名称校验：本批数据中不同编码的组织名称不能相同
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     */
    public static void validateName(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                    Map<Long, List<String>> validateResult) {
        // 名称 - 编码集合
        Map<String, Set<String>> nameNumbers = new HashMap<>();
        // Same grouping across the whole batch, ignoring the parent. For example, name X used by
        // numbers A and B flags every row of both A and B.
        initKeyAdminOrgMap.values().stream()
                .filter(dy -> dy.getString("name") != null)
                .forEach(dy -> nameNumbers.computeIfAbsent(dy.getString("name"), k -> new HashSet<>()).add(dy.getString("number")));
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            Set<String> numbers = nameNumbers.get(dy.getString("name"));
            if (numbers != null && numbers.size() > 1) {
                addMsg(validateResult, initKey, ResManager.loadKDString("名称%s在本批数据中被多个编码使用。",
                        "AdminOrgInitValidateServiceHelper_11", PROJECT, dy.getString("name")));
            }
        });
    }

    /**
     * 长度校验：编码不超过50个字符，名称不超过200个字符，描述不超过500个字符
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     */
    public static void validateLength(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                      Map<Long, List<String>> validateResult) {
        // Lengths are counted in Java chars, and null counts as 0, so missing fields pass; each
        // limit that is exceeded adds its own message.
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            if (length(dy.getString("number")) > 50) {
                addMsg(validateResult, initKey, ResManager.loadKDString("编码长度不能超过50个字符。",
                        "AdminOrgInitValidateServiceHelper_12", PROJECT));
            }
            if (length(dy.getString("name")) > 200) {
                addMsg(validateResult, initKey, ResManager.loadKDString("名称长度不能超过200个字符。",
                        "AdminOrgInitValidateServiceHelper_13", PROJECT));
            }
            if (length(dy.getString("description")) > 500) {
                addMsg(validateResult, initKey, ResManager.loadKDString("描述长度不能超过500个字符。",
                        "AdminOrgInitValidateServiceHelper_14", PROJECT));
            }
        });
    }

    /**
     * 上级组织校验：上级组织须是本批数据中的组织或已有的当前版本组织，且不能是组织自身
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     */
    public static void validateParentOrg(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                         Map<Long, List<String>> validateResult) {
        // Batch numbers are gathered once, so checking whether a parent is in the batch is a set
        // lookup.
        Set<String> numbers = getNumbers(initKeyAdminOrgMap);
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            String parentNumber = dy.getString("parentorg.number");
            if (parentNumber == null) {
                return;
            }
            // Self-parenting is checked first; a row flagged here does not also get the
            // missing-parent message.
            if (parentNumber.equals(dy.getString("number"))) {
                addMsg(validateResult, initKey, ResManager.loadKDString("上级组织不能是组织自身。",
                        "AdminOrgInitValidateServiceHelper_15", PROJECT));
            } else if (!numbers.contains(parentNumber) && dy.getLong("parentorg.id") == 0L) {
                addMsg(validateResult, initKey, ResManager.loadKDString("上级组织%s不存在。",
                        "AdminOrgInitValidateServiceHelper_16", PROJECT, parentNumber));
            }
        });
    }

    /**
     * 日期校验：成立日期 <= 生效日期 <= 失效日期，且生效日期不早于上级组织在初始化数据中最早的生效日期
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     * @param result             初始化数据（上级组织为编码）
     */
    public static void validateDate(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                    Map<Long, List<String>> validateResult,
                                    List<DynamicObject> result) {
        // Runs the ordering checks first, then compares each row against its parent's earliest
        // effective date, taken from the raw result list.
        validateDate(initKeyAdminOrgMap, validateResult);
        // 编码 - 最早生效日期
        Map<String, Date> numberMinBsed = new HashMap<>();
        // merge keeps the earlier of two dates, so each number ends with its earliest bsed across
        // all its versions in result.
        result.stream()
                .filter(dy -> dy.getString("number") != null && dy.getDate("bsed") != null)
                .forEach(dy -> numberMinBsed.merge(dy.getString("number"), dy.getDate("bsed"),
                        (a, b) -> a.before(b) ? a : b));
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            String parentNumber = dy.getString("parentorg.number");
            Date parentBsed = parentNumber == null ? null : numberMinBsed.get(parentNumber);
            // Only parents that appear in result are checked; an equal date passes because before
            // is strict.
            if (parentBsed != null && dy.getDate("bsed") != null && dy.getDate("bsed").before(parentBsed)) {
                addMsg(validateResult, initKey, ResManager.loadKDString("生效日期不能早于上级组织%s最早的生效日期。",
                        "AdminOrgInitValidateServiceHelper_19", PROJECT, parentNumber));
            }
        });
    }

    /**
     * 日期校验：成立日期 <= 生效日期 <= 失效日期
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     */
    public static void validateDate(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                    Map<Long, List<String>> validateResult) {
        // Rows without an effective date are skipped, since the required-field check reports them.
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            Date bsed = dy.getDate("bsed");
            if (bsed == null) {
                return;
            }
            Date establishmentDate = dy.getDate("establishmentdate");
            // The comparison is strict, so an establishment date equal to bsed passes; for objects
            // from toAdminOrgDynamicObject, a missing establishment date has already been set to
            // bsed.
            if (establishmentDate != null && establishmentDate.after(bsed)) {
                addMsg(validateResult, initKey, ResManager.loadKDString("成立日期不能晚于生效日期。",
                        "AdminOrgInitValidateServiceHelper_17", PROJECT));
            }
            Date bsled = dy.getDate("bsled");
            // The comparison is strict, so an end date equal to bsed passes; after conversion a
            // missing end date is the system maximum, so this never fires for those rows.
            if (bsled != null && bsed.after(bsled)) {
                addMsg(validateResult, initKey, ResManager.loadKDString("生效日期不能晚于失效日期。",
                        "AdminOrgInitValidateServiceHelper_18", PROJECT));
            }
        });
    }

    /**
     * 层级模型校验：组织类型的层级不能高于上级组织（本批数据中的组织，否则已有的当前版本组织）的组织类型层级，类型未知时不校验
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     */
    public static void validateLevel4Model(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                           Map<Long, List<String>> validateResult) {
        // 本批数据：编码 - 组织类型最低的层级（层级值最大）
        Map<String, Long> numberLevel = new HashMap<>();
        // A larger level value sits lower in the hierarchy. Keeping the largest value among a
        // number's versions means a child must sit at or below the lowest level any version of its
        // parent has; types with level 0 are left out.
        initKeyAdminOrgMap.values().stream()
                .filter(dy -> dy.getString("number") != null && dy.getLong("adminorgtype.level") > 0L)
                .forEach(dy -> numberLevel.merge(dy.getString("number"), dy.getLong("adminorgtype.level"), Math::max));
        Set<String> numbers = getNumbers(initKeyAdminOrgMap);
        Set<String> storedParentNumbers = getStoredParentNumbers(initKeyAdminOrgMap);
        Map<String, Long> storedLevel = new HashMap<>();
        // Stored parents are queried only when some parent lies outside the batch, and the level
        // of their current version's type is used.
        if (!storedParentNumbers.isEmpty()) {
            QFilter filter = new QFilter("number", "in", storedParentNumbers);
            filter.and("iscurrentversion", "=", "1");
            for (DynamicObject stored : new HRBaseServiceHelper(ADMIN_ORG_DETAIL).query("number,adminorgtype", new QFilter[]{filter})) {
                storedLevel.put(stored.getString("number"), stored.getLong("adminorgtype.level"));
            }
        }
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            String parentNumber = dy.getString("parentorg.number");
            long level = dy.getLong("adminorgtype.level");
            // Rows without a parent, or whose own type level reads 0, are not checked.
            if (parentNumber == null || level == 0L) {
                return;
            }
            // A parent number in the batch takes its level only from the batch, even if a stored
            // organization has the same number.
            long parentLevel = numbers.contains(parentNumber) ? numberLevel.getOrDefault(parentNumber, 0L)
                    : storedLevel.getOrDefault(parentNumber, 0L);
            // An unknown parent level of 0 skips the check. For example, with parent level 2, a
            // child at level 1 is flagged, while a child at level 2 or 3 passes.
            if (parentLevel > 0L && level < parentLevel) {
                addMsg(validateResult, initKey, ResManager.loadKDString("组织类型的层级不能高于上级组织%s的组织类型层级。",
                        "AdminOrgInitValidateServiceHelper_20", PROJECT, parentNumber));
            }
        });
    }

    /**
     * 组织类型校验：组织类型须存在且已启用；根组织的组织类型层级须为1
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     * @param isRoot             是否根组织
     */
    public static void validateAdminorgType(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                            Map<Long, List<String>> validateResult,
                                            boolean isRoot) {
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            DynamicObject adminOrgType = dy.getDynamicObject("adminorgtype");
            // Rows without a type are left to the required-field check.
            if (adminOrgType == null) {
                return;
            }
            String typeNumber = adminOrgType.getString("number");
            // id 0 is how conversion marks a type number that matched no record; returning here
            // skips the enable and root checks for that row.
            if (adminOrgType.getLong("id") == 0L) {
                addMsg(validateResult, initKey, ResManager.loadKDString("组织类型%s不存在。",
                        "AdminOrgInitValidateServiceHelper_21", PROJECT, typeNumber));
                return;
            }
            // A disabled type is still checked for the root level afterwards, so one row can get
            // two messages here.
            if (!adminOrgType.getBoolean("enable")) {
                addMsg(validateResult, initKey, ResManager.loadKDString("组织类型%s已禁用。",
                        "AdminOrgInitValidateServiceHelper_22", PROJECT, typeNumber));
            }
            if (isRoot && adminOrgType.getLong("level") != 1L) {
                addMsg(validateResult, initKey, ResManager.loadKDString("根组织的组织类型须为最高层级（层级1）。",
                        "AdminOrgInitValidateServiceHelper_23", PROJECT));
            }
        });
    }

    /**
     * 启用停用校验：启用的组织，其上级组织在本批数据中不能有停用（enable为"0"）的数据
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     */
    public static void validateDataEffective(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                             Map<Long, List<String>> validateResult) {
        // A number counts as disabled if any of its batch versions has enable "0"; a null enable
        // or "1" counts as enabled.
        Set<String> disabledNumbers = initKeyAdminOrgMap.values().stream()
                .filter(AdminOrgInitValidateServiceHelper::isDisabled)
                .map(dy -> dy.getString("number"))
                .collect(Collectors.toSet());
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            String parentNumber = dy.getString("parentorg.number");
            // Only enabled children are flagged, and a disabled child under a disabled parent
            // passes. If parent P has one version with enable "0" and another with "1", an enabled
            // child of P is still flagged.
            if (!isDisabled(dy) && parentNumber != null && disabledNumbers.contains(parentNumber)) {
                addMsg(validateResult, initKey, ResManager.loadKDString("上级组织%s在本批数据中有停用的数据，启用的组织不能挂在其下。",
                        "AdminOrgInitValidateServiceHelper_24", PROJECT, parentNumber));
            }
        });
    }

    /**
     * 已有上级组织启用校验：不在本批数据中的上级组织，其当前版本须为启用
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     * @param mapResult          初始化数据
     */
    public static void validateDatabaseEnable(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                              Map<Long, List<String>> validateResult,
                                              List<Map<String, Object>> mapResult) {
        // Works on the raw rows, where parentorg is the parent's number as text; a parent that is
        // another row's number is left out of the database lookup.
        Set<String> numbers = mapResult.stream().map(row -> getString(row, "number")).collect(Collectors.toSet());
        Set<String> storedParentNumbers = mapResult.stream()
                .map(row -> getString(row, "parentorg"))
                .filter(number -> HRStringUtils.isNotEmpty(number) && !numbers.contains(number))
                .collect(Collectors.toSet());
        // With no parent outside the batch, no query runs and nothing is reported.
        if (storedParentNumbers.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("number", "in", storedParentNumbers);
        filter.and("iscurrentversion", "=", "1");
        // 已有上级组织编码 - 是否启用
        Map<String, Boolean> numberEnable = new HashMap<>();
        for (DynamicObject stored : new HRBaseServiceHelper(ADMIN_ORG_DETAIL).query("number,enable", new QFilter[]{filter})) {
            // If several current records share a number, logicalOr treats the parent as enabled
            // when any of them is.
            numberEnable.merge(stored.getString("number"), stored.getBoolean("enable"), Boolean::logicalOr);
        }
        // 不存在的上级组织由上级组织校验提示
        for (Map<String, Object> row : mapResult) {
            String parentNumber = getString(row, "parentorg");
            // Boolean.FALSE.equals matches only parents that were found and are disabled; rows
            // whose parent is empty, in the batch or not found look up null and pass.
            if (Boolean.FALSE.equals(numberEnable.get(parentNumber))) {
                addMsg(validateResult, Long.valueOf(getString(row, "id")), ResManager.loadKDString("上级组织%s已停用。",
                        "AdminOrgInitValidateServiceHelper_25", PROJECT, parentNumber));
            }
        }
    }

    /**
     * 已有上级组织有效期校验：不在本批数据中的上级组织，须有一条数据（datastatus为"1"）的生效日期 <= 组织生效日期 <= 其失效日期
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     */
    public static void validateDatabaseUseRange(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                                Map<Long, List<String>> validateResult) {
        // Only parents outside the batch are checked here; parents in the batch are covered by
        // validateDate.
        Set<String> storedParentNumbers = getStoredParentNumbers(initKeyAdminOrgMap);
        if (storedParentNumbers.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("number", "in", storedParentNumbers);
        filter.and("datastatus", "=", "1");
        // Every stored record with datastatus "1" for these parents is loaded and grouped by
        // number, so each such version is a candidate range.
        Map<String, List<DynamicObject>> numberVersions = Arrays.stream(new HRBaseServiceHelper(ADMIN_ORG_DETAIL)
                        .query("number,bsed,bsled", new QFilter[]{filter}))
                .collect(Collectors.groupingBy(stored -> stored.getString("number")));
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            String parentNumber = dy.getString("parentorg.number");
            Date bsed = dy.getDate("bsed");
            // 不存在的上级组织由上级组织校验提示
            List<DynamicObject> versions = parentNumber == null ? null : numberVersions.get(parentNumber);
            // Rows without an effective date, or whose parent is in the batch or unknown, are
            // skipped.
            if (versions == null || bsed == null) {
                return;
            }
            // The range is inclusive at both ends, and a null end date means open-ended. A version
            // running from S to E accepts a child starting at S or E but not one starting after E;
            // versions with a null bsed never match.
            boolean inRange = versions.stream().anyMatch(version -> version.getDate("bsed") != null
                    && !version.getDate("bsed").after(bsed)
                    && (version.getDate("bsled") == null || !bsed.after(version.getDate("bsled"))));
            if (!inRange) {
                addMsg(validateResult, initKey, ResManager.loadKDString("上级组织%s在组织的生效日期不在有效期内。",
                        "AdminOrgInitValidateServiceHelper_26", PROJECT, parentNumber));
            }
        });
    }

    /**
     * 关联组织校验：已有相同编码的基础组织时，须是同一组织（名称相同）
     *
     * @param initKeyAdminOrgMap 初始化主键 - 行政组织
     * @param validateResult     初始化主键 - 错误信息
     */
    public static void validateOrg(Map<Long, DynamicObject> initKeyAdminOrgMap,
                                   Map<Long, List<String>> validateResult) {
        // Disabled base organizations are included, so a name mismatch with any base organization
        // of the same number is reported.
        Map<String, DynamicObject> numberBaseOrgMap = AdminOrgInitServiceHelper.getBaseOrgInfoMap(getNumbers(initKeyAdminOrgMap), false);
        initKeyAdminOrgMap.forEach((initKey, dy) -> {
            String number = dy.getString("number");
            DynamicObject baseOrg = number == null ? null : numberBaseOrgMap.get(number);
            // Only a mismatch with an existing base organization fails; numbers with no base
            // organization pass.
            if (baseOrg != null && !checkNumber(dy, baseOrg)) {
                addMsg(validateResult, initKey, ResManager.loadKDString("已有编码为%s的基础组织，但名称与其不同。",
                        "AdminOrgInitValidateServiceHelper_27", PROJECT, number));
            }
        });
    }

    /**
     * 判断编码相同的基础组织是否为同一组织：基础组织名称与行政组织名称相同
     *
     * @param dy      行政组织
     * @param baseOrg 基础组织信息
     * @return true 同一组织
     */
    public static boolean checkNumber(DynamicObject dy, DynamicObject baseOrg) {
        // Compares names only; the caller's lookup already matched the numbers.
        return HRStringUtils.equals(baseOrg.getString("org.name"), dy.getString("name"));
    }

    private static void addMsg(Map<Long, List<String>> validateResult, Long initKey, String msg) {
        // Creates a row's list on its first message; messages keep the order in which the checks
        // add them.
        validateResult.computeIfAbsent(initKey, k -> new ArrayList<>()).add(msg);
    }

    // 本批数据中非空的编码
    private static Set<String> getNumbers(Map<Long, DynamicObject> initKeyAdminOrgMap) {
        // Both null and empty numbers are dropped.
        return initKeyAdminOrgMap.values().stream()
                .map(dy -> dy.getString("number"))
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toSet());
    }

    // 不在本批数据中的上级组织编码
    private static Set<String> getStoredParentNumbers(Map<Long, DynamicObject> initKeyAdminOrgMap) {
        // Parents that are another batch row's number are excluded, so what remains must be found
        // in the database.
        Set<String> numbers = getNumbers(initKeyAdminOrgMap);
        return initKeyAdminOrgMap.values().stream()
                .map(dy -> dy.getString("parentorg.number"))
                .filter(number -> number != null && !numbers.contains(number))
                .collect(Collectors.toSet());
    }

    // 查询满足条件的行政组织编码
    private static Set<String> queryNumbers(QFilter filter) {
        return Arrays.stream(new HRBaseServiceHelper(ADMIN_ORG_DETAIL).query("number", new QFilter[]{filter}))
                .map(stored -> stored.getString("number"))
                .collect(Collectors.toSet());
    }

    // 编码+生效日期，任一为空时返回null
    private static String getVersionKey(DynamicObject dy) {
        if (dy.getString("number") == null || dy.getDate("bsed") == null) {
            return null;
        }
        // Using getTime makes two dates match only when they are the same instant, independent of
        // Date formatting.
        return dy.getString("number") + "_" + dy.getDate("bsed").getTime();
    }

    private static boolean isDisabled(DynamicObject dy) {
        // Only the exact value "0" counts as disabled.
        return HRStringUtils.equals(dy.getString("enable"), "0");
    }

    private static int length(String text) {
        return text == null ? 0 : text.length();
    }

    private static String getString(Map<String, Object> row, String field) {
        Object value = row.get(field);
        // String.valueOf turns non-text values, such as numeric ids, into text for the emptiness
        // and id parsing checks.
        return value == null ? null : String.valueOf(value);
    }

    private static String getFieldName(String field) {
        switch (field) {
            case "number":
                return ResManager.loadKDString("编码", "AdminOrgInitValidateServiceHelper_0", PROJECT);
            case "name":
                return ResManager.loadKDString("名称", "AdminOrgInitValidateServiceHelper_1", PROJECT);
            case "adminorgtype":
                return ResManager.loadKDString("组织类型", "AdminOrgInitValidateServiceHelper_2", PROJECT);
            case "bsed":
                return ResManager.loadKDString("生效日期", "AdminOrgInitValidateServiceHelper_3", PROJECT);
            // Any other field, including parentorg, maps to the parent-organization label.
            default:
                return ResManager.loadKDString("上级组织", "AdminOrgInitValidateServiceHelper_4", PROJECT);
        }
    }
}
