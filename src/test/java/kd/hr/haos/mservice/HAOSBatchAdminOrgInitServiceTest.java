/*
 * Drives the batch admin-org init service through the test host and checks its four steps:
 * validate, save, changeStatus and rollback. Each run first saves and activates a root org as
 * batch 1, so the step under test answers at index 2 and query results follow in call order. The
 * shared ROWS fixture mixes passing rows with rows that each break a rule. The helpers filter
 * query output by initbatch, which keeps the root batch out of the counts.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.HostRunner;

public class HAOSBatchAdminOrgInitServiceTest {

    /** The root org, saved and activated as batch 1. */
    static final String ROOT = "{'init':'HAOSBatchAdminOrgRootInitService','step':'save','batchNumber':1,'execTaskId':1,"
            + "'rows':[{'id':1,'number':'ROOT','name':'集团','adminorgtype':'1010','bsed':'2020-01-01'}]},"
            + "{'init':'HAOSBatchAdminOrgRootInitService','step':'changeStatus','batchNumber':1,'targetStatus':'2','rows':[]},";

    /** A (two versions), B, C and the disabled G pass; the other rows fail. */
    private static final String ROWS = "["
            + "{'id':11,'number':'A','name':'公司A','parentorg':'ROOT','adminorgtype':'1020','bsed':'2021-01-01'},"
            + "{'id':12,'number':'A','name':'公司A','parentorg':'ROOT','adminorgtype':'1020','bsed':'2022-01-01'},"
            + "{'id':13,'number':'B','name':'部门B','parentorg':'A','adminorgtype':'1030','bsed':'2022-01-01'},"
            + "{'id':14,'number':'C','name':'部门C','parentorg':'B','adminorgtype':'1030','bsed':'2022-01-01'},"
            + "{'id':20,'number':'G','name':'部门G','parentorg':'C','adminorgtype':'1030','bsed':'2022-01-01','enable':'0'},"
            + "{'id':15,'number':'E','parentorg':'ROOT','adminorgtype':'1020','bsed':'2022-01-01'},"
            + "{'id':16,'number':'D','name':'部门D','parentorg':'E','adminorgtype':'1030','bsed':'2022-01-01'},"
            + "{'id':17,'number':'X','name':'X','parentorg':'Y','adminorgtype':'9999','bsed':'2022-01-01'},"
            + "{'id':18,'number':'Y','name':'Y','parentorg':'X','adminorgtype':'1030','bsed':'2022-01-01'},"
            + "{'id':19,'number':'X','name':'X','parentorg':'ROOT','adminorgtype':'1030','bsed':'2023-01-01'}]";

    /**
     * Builds one call of the batch service. extra is spliced in before rows, so it must start with
     * a comma, as in ",'execTaskId':3"; targetStatus is always '2'.
     */
    static String step(String step, long batch, String extra, String rows) {
        return "{'init':'HAOSBatchAdminOrgInitService','step':'" + step + "','batchNumber':" + batch
                + ",'targetStatus':'2'" + extra + ",'rows':" + rows + "}";
    }

    /**
     * Wraps the calls as user 42's input. ROOT ends with a comma, so prefixing it to a step still
     * gives a valid list, and results come back one per call in the same order.
     */
    static JSONArray run(String... calls) {
        return HostRunner.run("{'user':42,'calls':[" + String.join(",", calls) + "]}");
    }

    static String query(String entity) {
        return "{'query':'" + entity + "'}";
    }

    /**
     * Takes the query result at index and keeps only the rows of the given init batch; for
     * example, rows(out, 3, 7) gives the detail rows saved by batch 7.
     */
    static List<JSONObject> rows(JSONArray out, int index, long batch) {
        return out.getJSONArray(index).toJavaList(JSONObject.class).stream()
                .filter(row -> row.getLongValue("initbatch") == batch).collect(Collectors.toList());
    }

    /**
     * Collects a field into a set, so repeats such as the two versions of A count once.
     */
    static Set<String> values(List<JSONObject> rows, String field) {
        return rows.stream().map(row -> row.getString(field)).collect(Collectors.toSet());
    }

    static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void validateReportsEveryMessageOfEveryRow() {
        JSONObject result = run(ROOT + step("validate", 7, "", ROWS)).getJSONObject(2);
        // A passes in both rows 11 and 12 because their bsed differs, and the disabled G still
        // passes under C.
        assertEquals(set("11", "12", "13", "14", "20"), result.getJSONObject("successMsgs").keySet());
        JSONObject errors = result.getJSONObject("errorMsgs");
        // 15 lacks a name, 16 hangs under the failing E, 17 and 18 point at each other, and 19
        // reuses the number X of the failing 17.
        assertEquals(set("15", "16", "17", "18", "19"), errors.keySet());
        assertTrue(errors.getString("15").contains("名称不能为空"));
        assertTrue(errors.getString("16").contains("上级行政组织"));
        // X keeps its type message beside the loop message
        assertTrue(errors.getString("17").contains("组织类型9999不存在") && errors.getString("17").contains("成环"));
        assertTrue(errors.getString("18").contains("成环"));
        assertTrue(errors.getString("19").contains("相同编码"));
    }

    @Test
    public void saveStoresOnlyTheRowsWithoutErrors() {
        // Output 2 is the save; outputs 3 to 6 are the detail, struct, change summary and change
        // record rows.
        JSONArray out = run(ROOT + step("save", 7, ",'execTaskId':3", ROWS), query("haos_adminorgdetail"),
                query("haos_adminorgstruct"), query("haos_changetransum"), query("homs_orgchgrecord"));
        JSONObject success = out.getJSONObject(2).getJSONObject("successMsgs");
        assertEquals(set("11", "12", "13", "14", "20"), success.keySet());
        assertEquals(success.getString("11"), success.getString("12"));
        List<JSONObject> orgs = rows(out, 3, 7);
        assertEquals(set("A", "B", "C", "G"), values(orgs, "number"));
        // There is one current row per number (A, B, C and G), and its id equals its boid.
        List<JSONObject> current = orgs.stream().filter(row -> "1".equals(row.getString("iscurrentversion")))
                .collect(Collectors.toList());
        assertEquals(4, current.size());
        current.forEach(row -> assertEquals(row.getString("id"), row.getString("boid")));
        assertTrue(values(current, "boid").contains(success.getString("13")));
        List<JSONObject> versions = orgs.stream().filter(row -> "0".equals(row.getString("iscurrentversion")))
                .collect(Collectors.toList());
        // Five history rows, one per saved input row: 11, 12, 13, 14 and 20.
        assertEquals(5, versions.size());
        Map<String, String> levelById = rows(out, 4, 7).stream().collect(Collectors.toMap(
                row -> row.getJSONObject("adminorg").getString("id"), row -> row.getString("level")));
        // Levels count from the root at 1: A under ROOT is 2, and C under B under A is 4.
        assertEquals("2", levelById.get(success.getString("11")));
        assertEquals("4", levelById.get(success.getString("14")));
        Set<String> versionIds = values(versions, "id");
        // Each history row has one change summary entry that points at it as afterorg.
        assertEquals(5, out.getJSONArray(5).stream()
                .filter(row -> versionIds.contains(((JSONObject) row).getJSONObject("afterorg").getString("id"))).count());
        assertEquals(5, rows(out, 6, 7).size());
    }

    @Test
    public void saveBranches() {
        String skip = ",'execTaskId':3,'other':{'common$skip.biz.validate':true}";
        // no exec task: nothing; skipped checks: the faulty rows too; numbers still pending: the second batch is not saved
        assertEquals(0, rows(run(ROOT + step("save", 7, "", ROWS), query("haos_adminorgdetail")), 3, 7).size());
        assertTrue(values(rows(run(ROOT + step("save", 7, skip, ROWS), query("haos_adminorgdetail")), 3, 7), "number")
                .containsAll(set("D", "X", "Y")));
        // Batch 8 repeats the numbers of batch 7, which were saved but never activated; index 3 is
        // batch 8's save and index 4 the detail query.
        JSONArray out = run(ROOT + step("save", 7, ",'execTaskId':3", ROWS), step("save", 8, ",'execTaskId':3", ROWS),
                query("haos_adminorgdetail"));
        assertEquals(0, rows(out, 4, 8).size());
        assertTrue(out.getJSONObject(3).getJSONObject("successMsgs").isEmpty());
    }

    @Test
    public void changeStatusActivatesTheBatch() {
        // Indexes: 2 is the save, 3 the changeStatus, then the detail, struct, change record, base
        // org and strategy queries at 4 to 8.
        JSONArray out = run(ROOT + step("save", 7, ",'execTaskId':3", ROWS), step("changeStatus", 7, "", "[]"),
                query("haos_adminorgdetail"), query("haos_adminorgstruct"), query("homs_orgchgrecord"),
                query("bos_org"), query("haos_orgstrategy"));
        // Activation sets initstatus 2 on the detail, struct and change record rows of batch 7.
        for (int index : new int[]{4, 5, 6}) {
            assertEquals(set("2"), values(rows(out, index, 7), "initstatus"));
        }
        // The merge function keeps the first number if an id repeats; 100000 is added because the
        // root is saved under the platform root id.
        Map<String, String> numberById = rows(out, 4, 7).stream().collect(Collectors.toMap(
                row -> row.getString("id"), row -> row.getString("number"), (a, b) -> a));
        numberById.put("100000", "ROOT");
        List<JSONObject> baseOrgs = out.getJSONArray(7).toJavaList(JSONObject.class);
        // Only enabled orgs reach bos_org: G, saved with enable '0', is left out, and B's parent
        // there is A.
        assertEquals(set("ROOT", "A", "B", "C"), values(baseOrgs, "number"));
        baseOrgs.stream().filter(org -> "B".equals(org.getString("number")))
                .forEach(org -> assertEquals("A", numberById.get(org.getJSONObject("parent").getString("id"))));
        // Leaves are the struct rows with isleaf '1', mapped back to their numbers.
        Set<String> leaves = out.getJSONArray(5).toJavaList(JSONObject.class).stream()
                .filter(row -> "1".equals(row.getString("isleaf")))
                .map(row -> numberById.get(row.getJSONObject("adminorg").getString("id"))).collect(Collectors.toSet());
        assertEquals(set("C", "G"), leaves);
        List<String> strategies = out.getJSONArray(8).toJavaList(JSONObject.class).stream()
                .map(row -> numberById.get(row.getJSONObject("org").getString("id")) + row.getString("enable"))
                .collect(Collectors.toList());
        // Each strategy is read as its number plus its enable flag, in stored order: the root's
        // from batch 1 first, then A, B and C enabled and G disabled.
        assertEquals(Arrays.asList("ROOT1", "A1", "B1", "C1", "G0"), strategies);
        // a failing activation reports its error and adds no strategy
        JSONArray failed = HostRunner.run("{'data':{'haos_odcconfigparam':[{'id':1,'number':'OrgInitPageSIze','value':'x'}]},"
                + "'calls':[" + ROOT + step("save", 7, ",'execTaskId':3", ROWS) + "," + step("changeStatus", 7, "", "[]")
                + "," + query("haos_orgstrategy") + "]}");
        // Seeding OrgInitPageSIze with 'x' makes the changeStatus at index 3 answer with an error
        // instead of a result, leaving only the root's strategy.
        assertTrue(failed.getJSONObject(3).containsKey("error"));
        assertEquals(1, failed.getJSONArray(4).size());
    }

    @Test
    public void rollbackRemovesWhatTheBatchLeftPending() {
        String f = "[{'id':31,'number':'F','name':'部门F','parentorg':'A','adminorgtype':'1030','bsed':'2023-01-01'}]";
        String k = "[{'id':41,'number':'K','name':'部门K','parentorg':'A','adminorgtype':'1030','bsed':'2023-01-01'}]";
        // The whole scenario runs once with openNewTX false and once with it true, and both runs
        // must end in the same state.
        for (String openNewTX : new String[]{"false", "true"}) {
            System.setProperty("openNewTX", openNewTX);
            // Batch 8 is saved and activated before its rollback, while batch 9 is only saved; the
            // queries land at indexes 9 to 13.
            JSONArray out = run(ROOT + step("save", 7, ",'execTaskId':3", ROWS), step("changeStatus", 7, "", "[]"),
                    step("save", 8, ",'execTaskId':3", f), step("changeStatus", 8, "", "[]"),
                    step("save", 9, ",'execTaskId':3", k), step("rollback", 8, "", "[]"), step("rollback", 9, "", "[]"),
                    query("haos_adminorgdetail"), query("bos_org"), query("haos_orgstrategy"),
                    query("haos_changetransum"), query("homs_orgchgrecord"));
            // Batch 8's detail row stays after its rollback, while batch 9 leaves none.
            assertEquals(set("F"), values(rows(out, 9, 8), "number"));
            assertEquals(0, rows(out, 9, 9).size());
            // Batch 7 keeps all its rows, 4 current plus 5 history, so the size minus 5 is 4.
            assertEquals(4, rows(out, 9, 7).size() - 5);
            String fId = rows(out, 9, 8).get(0).getString("boid");
            // The rolled-back F is gone from bos_org but keeps a strategy row, now disabled.
            assertTrue(out.getJSONArray(10).stream().noneMatch(org -> fId.equals(((JSONObject) org).getString("id"))));
            assertTrue(out.getJSONArray(11).toJavaList(JSONObject.class).stream()
                    .anyMatch(row -> fId.equals(row.getJSONObject("org").getString("id")) && "0".equals(row.getString("enable"))));
            // The change summaries left are the root's one and batch 7's five; those of F and K
            // are gone.
            assertEquals(1 + 5, out.getJSONArray(12).size());
            assertEquals(0, rows(out, 13, 9).size());
        }
        System.clearProperty("openNewTX");
    }

    @Test
    public void eachCheckRefusesWhatBreaksItsRule() {
        // Seeded data: a disabled org type 1090, a base org BO, and the stored orgs OFF
        // (disabled), LATE (starting in 2024) and PEND (initstatus '0').
        String data = "'data':{'haos_adminorgtype':[{'id':1090,'number':'1090','name':'停用类型','level':3,'enable':'0'}],"
                + "'bos_org':[{'id':700,'number':'BO','name':'基础组织'}],'haos_adminorgdetail':["
                + "{'id':800,'boid':800,'number':'OFF','name':'停用组织','enable':'0','iscurrentversion':'1','datastatus':'1','bsed':'2020-01-01','bsled':'2999-12-31','initstatus':'2'},"
                + "{'id':801,'boid':801,'number':'LATE','name':'晚组织','enable':'1','iscurrentversion':'1','datastatus':'1','bsed':'2024-01-01','bsled':'2999-12-31','initstatus':'2'},"
                + "{'id':802,'boid':802,'number':'PEND','name':'待定','iscurrentversion':'1','initstatus':'0'}]}";
        // Each case holds an id, its fields and part of the expected message. null marks a row
        // that must pass and serves as a parent for others: P1 for 61 and 62, DIS for 65.
        String[][] cases = {
                {"51", "'number':'PEND','name':'n51'", "未完成初始化"},
                {"52", "'number':'V','name':'n52'", "生效日期相同"},
                {"53", "'number':'V','name':'n52'", "生效日期相同"},
                {"54", "'number':'N1','name':'同名'", "名称为同名"},
                {"55", "'number':'N2','name':'同名'", "名称为同名"},
                {"56", "'number':'L','name':'" + new String(new char[201]).replace('\0', 'x') + "'", "名称长度"},
                {"57", "'number':'Q','name':'n57','parentorg':'NOPE'", "NOPE不存在"},
                {"58", "'number':'SELF','name':'n58','parentorg':'SELF'", "组织自身"},
                {"59", "'number':'S','name':'n59','establishmentdate':'2023-01-01'", "成立日期"},
                {"60", "'number':'P1','name':'n60'", null},
                {"61", "'number':'P2','name':'n61','parentorg':'P1','bsed':'2021-01-01'", "不能早于上级组织"},
                {"62", "'number':'P3','name':'n62','parentorg':'P1','adminorgtype':'1020'", "层级"},
                {"63", "'number':'T','name':'n63','adminorgtype':'1090'", "已禁用"},
                {"64", "'number':'DIS','name':'n64','enable':'0'", null},
                {"65", "'number':'U','name':'n65','parentorg':'DIS'", "停用的数据"},
                {"66", "'number':'W','name':'n66','parentorg':'OFF'", "OFF已停用"},
                {"67", "'number':'Z','name':'n67','parentorg':'LATE'", "不在有效期内"},
                {"68", "'number':'BO','name':'other'", "基础组织"},
                {"69", "'number':'LA','name':'n69','parentorg':'LB'", "成环"},
                {"70", "'number':'LB','name':'n70','parentorg':'LA'", "成环"},
                {"71", "'number':'LC','name':'n71','parentorg':'LA'", "上级行政组织"}};
        // A case's fields come after the defaults, so its parentorg or adminorgtype replaces ROOT
        // or 1030 when the later key wins on parsing.
        StringBuilder rows = new StringBuilder("[");
        for (String[] row : cases) {
            // A comma goes before every entry but the first, since the builder starts as just "[".
            rows.append(rows.length() > 1 ? "," : "").append("{'parentorg':'ROOT','adminorgtype':'1030','bsed':'2022-01-01',")
                    .append(row[1]).append(",'id':").append(row[0]).append('}');
        }
        JSONObject result = HostRunner.run("{" + data + ",'calls':[" + ROOT + step("validate", 7, "", rows + "]") + "]}")
                .getJSONObject(2);
        // Only 60 and 64 pass. Every other row fails with a message containing its expected part;
        // for example, 61 starts in 2021 under P1, which starts in 2022.
        assertEquals(set("60", "64"), result.getJSONObject("successMsgs").keySet());
        for (String[] row : cases) {
            if (row[2] != null) {
                assertTrue(row[0], result.getJSONObject("errorMsgs").getString(row[0]).contains(row[2]));
            }
        }
    }
}
