/*
 * Calls each IHAOSStaffService method through the test host against one fixed set of plans,
 * occupations, dimension settings, employment rows and a staff case, and checks the counts against
 * hand-worked numbers. Every run reseeds DATA, so tests share no state. Org-level counts use only
 * plans with no position or dimension. Plans and occupations count only on dates inside their bsed
 * to bsled range.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.bos.host.HostRunner;

public class HAOSStaffServiceTest {

    /**
     * End date of an open-ended row.
     */
    private static final String OPEN = "'bsled':'2999-12-31'";

    /** Orgs 201, 202; positions 301, 302 (org 201), 303 (org 202); jobs 401, 402; labour relation type 601. */
    private static final String DATA = "{'haos_staffplan':["
            + "{'id':11,'useorg':{'id':201},'staffnum':5,'includesub':'1','bsed':'2026-01-01'," + OPEN + "},"
            + "{'id':12,'useorg':{'id':201},'staffnum':7,'bsed':'2027-01-01'," + OPEN + "},"
            + "{'id':13,'useorg':{'id':201},'position':{'id':301},'staffnum':3,'bsed':'2026-01-01'," + OPEN + "},"
            + "{'id':14,'useorg':{'id':201},'dimension':'job','dimvalue':401,'staffnum':2,'bsed':'2026-01-01'," + OPEN + "},"
            + "{'id':15,'useorg':{'id':202},'staffnum':4,'bsed':'2026-01-01'," + OPEN + "},"
            + "{'id':16,'useorg':{'id':201},'position':{'id':302},'staffnum':6,'bsed':'2025-01-01','bsled':'2025-12-31'},"
            + "{'id':17,'useorg':{'id':202},'dimension':'laborreltype','dimvalue':601,'staffnum':1,'includesub':'1','bsed':'2026-01-01'," + OPEN + "},"
            + "{'id':18,'useorg':{'id':202},'position':{'id':303},'staffnum':8,'includesub':'1','bsed':'2026-01-01'," + OPEN + "}],"
            + "'haos_staffoccupy':["
            + "{'id':21,'person':{'id':501},'useorg':{'id':201},'position':{'id':301},'job':{'id':401},'bsed':'2026-01-01'," + OPEN + ",'billid':901},"
            + "{'id':22,'person':{'id':502},'useorg':{'id':201},'position':{'id':301},'job':{'id':402},'bsed':'2026-01-01'," + OPEN + "},"
            + "{'id':23,'person':{'id':503},'useorg':{'id':201},'position':{'id':302},'job':{'id':401},'bsed':'2025-01-01','bsled':'2025-12-31'},"
            + "{'id':24,'person':{'id':502},'useorg':{'id':202},'position':{'id':303},'laborreltype':{'id':601},'bsed':'2026-01-01'," + OPEN + ",'billid':902}],"
            + "'haos_staffdimension':[{'id':31,'staffdimension':'job','entryentity':["
            + "{'staffbill':'hirebill','mapfield':'hirejob'},{'staffbill':'transferbill','mapfield':'newjob'}]}],"
            + "'hrpi_empposorgrel':[{'id':701,'depemp':{'id':801},'company':{'id':201},'person':{'id':502,'number':'P502'},"
            + "'adminorg':{'id':202},'position':{'id':303},'job':{'id':402},'bsed':'2026-03-01'," + OPEN + "}],"
            + "'haos_staffcase':[{'id':1001,'personnel':{'id':801},'adminorg':{'id':201},'number':'P502','person':{'id':502},"
            + "'bsed':'2026-01-01'," + OPEN + ",'description':'old','enable':'0','status':'B'}]}";

    /**
     * Seeds DATA as the store for this run only, then sends the calls as user 42.
     */
    private static JSONArray run(String... calls) {
        return HostRunner.run("{'user':42,'data':" + DATA + ",'calls':[" + String.join(",", calls) + "]}");
    }

    /**
     * Builds a call of the named method on the haos app; args is the raw JSON text of the argument
     * list, for example "'2026-06-01',[201]".
     */
    private static String call(String method, String args) {
        return "{'app':'haos','service':'IHAOSStaffService','method':'" + method + "','args':[" + args + "]}";
    }

    /**
     * Fails with the full response text when success is false; otherwise returns the response's
     * data.
     */
    private static JSONObject data(JSONArray results, int index) {
        JSONObject response = results.getJSONObject(index);
        assertTrue(response.toJSONString(), response.getBooleanValue("success"));
        return response.getJSONObject("data");
    }

    /**
     * Checks the staffnum and occupynum of one result key, which may be an org id, a position id
     * or an org_value pair.
     */
    private static void assertCount(JSONObject data, String key, long staffnum, long occupynum) {
        JSONObject counts = data.getJSONObject(key);
        assertEquals(key + " staffnum", staffnum, counts.getLongValue("staffnum"));
        assertEquals(key + " occupynum", occupynum, counts.getLongValue("occupynum"));
    }

    /**
     * An error response has success false, the given message and no data.
     */
    private static void assertError(JSONObject response, String message) {
        assertFalse(response.getBooleanValue("success"));
        assertEquals(message, response.getString("message"));
        assertNull(response.get("data"));
    }

    /**
     * Finds a stored row by id, or returns null when none matches.
     */
    private static JSONObject row(JSONArray rows, long id) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.getJSONObject(i).getLongValue("id") == id) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void getStaffUseInfoDetailCountsOrgAndDimensionKeys() {
        // For 201 on 2026-06-01, plan 11 gives 5 (plan 12 starts in 2027; 13 and 14 are position
        // and dimension plans), and occupations 21 and 22 give 2.
        JSONObject data = data(run(call("getStaffUseInfoDetail", "[{'orgTeamId':201,'effDate':'2026-06-01'},"
                + "{'orgTeamId':202,'effDate':'2026-06-01','laborRelTypeId':601}]")), 0);
        assertEquals(2, data.size());
        assertCount(data, "201", 5, 2);
        // A laborRelTypeId turns the key into org_value: plan 17 gives 1 and occupation 24 gives
        // 1.
        assertCount(data, "202_601", 1, 1);
    }

    @Test
    public void queryUseStaffInfoCountsTheOrg() {
        JSONObject data = data(run(call("queryUseStaffInfo", "'2026-06-01',[201]")), 0);
        assertEquals(1, data.size());
        assertCount(data, "201", 5, 2);
    }

    @Test
    public void queryPositionStaffInfoCountsEachPosition() {
        JSONObject data = data(run(call("queryPositionStaffInfo", "'2026-06-01',[301,303]")), 0);
        assertEquals(2, data.size());
        // Position 301: plan 13 gives 3 and occupations 21 and 22 give 2. Position 303: plan 18
        // gives 8 and occupation 24 gives 1.
        assertCount(data, "301", 3, 2);
        assertCount(data, "303", 8, 1);
    }

    @Test
    public void queryDimStaffInfoCountsEachOrgAndValuePair() {
        JSONObject data = data(run(call("queryDimStaffInfo", "'2026-06-01','job',[201,202],[401,402]")), 0);
        // There is one key per org and value pair, 2 by 2, including pairs with nothing.
        assertEquals(4, data.size());
        // For 201_401, plan 14 gives 2, and only occupation 21 counts because 23 ended in 2025;
        // 201_402 has no plan but has occupation 22.
        assertCount(data, "201_401", 2, 1);
        assertCount(data, "201_402", 0, 1);
        assertCount(data, "202_401", 0, 0);
        assertCount(data, "202_402", 0, 0);
    }

    @Test
    public void queryIncludeSubStaffInfoFlagsEachOrg() {
        JSONObject data = data(run(call("queryIncludeSubStaffInfo", "'2026-06-01',[201,202]")), 0);
        assertEquals(2, data.size());
        // Plan 11 carries includesub '1'; plan 15 of 202 does not.
        assertEquals(1, data.getIntValue("201"));
        assertEquals(0, data.getIntValue("202"));
    }

    @Test
    public void queryStaffDynamicdimensionGivesTheBillsMapfield() {
        JSONArray results = run(call("queryStaffDynamicdimension", "'transferbill'"),
                call("queryStaffDynamicdimension", "'leavebill'"));
        JSONArray dims = results.getJSONObject(0).getJSONArray("data");
        assertEquals(1, dims.size());
        assertEquals("job", dims.getJSONObject(0).getString("staffdimension"));
        assertEquals("newjob", dims.getJSONObject(0).getString("mapfield"));
        // A bill with no dimension set still succeeds, with an empty list.
        assertTrue(results.getJSONObject(1).getBooleanValue("success"));
        assertEquals(0, results.getJSONObject(1).getJSONArray("data").size());
    }

    @Test
    public void syncOnePersonStaffRebuildsTheOccupation() {
        JSONArray results = run(call("syncOnePersonStaff", "502,'2026-06-01'"),
                call("queryUseStaffInfo", "'2026-06-01',[201,202]"),
                call("queryUseStaffInfo", "'2026-05-31',[201,202]"));
        assertEquals("success", results.getJSONObject(0).getString("data"));
        // From 2026-06-01, person 502 leaves 201 (occupation 22) and is counted in 202 from the
        // employment row there, giving 1 for 201 and 2 for 202; on 2026-05-31 the old counts
        // stand.
        assertCount(data(results, 1), "201", 5, 1);
        assertCount(data(results, 1), "202", 4, 2);
        assertCount(data(results, 2), "201", 5, 2);
        assertCount(data(results, 2), "202", 4, 1);
    }

    @Test
    public void saveStaffCaseInsertsUpdatesAndRejects() {
        // Three entries: a new case, an update of 1001, and one without bsed that must fail.
        JSONArray results = run(call("saveStaffCase", "[{'personnel':801,'bsed':'2026-07-01','description':'new'},"
                + "{'id':1001,'personnel':801,'bsed':'2026-02-01','bsled':'2026-12-31','description':'upd'},"
                + "{'personnel':801,'description':'x'}]"), "{'query':'haos_staffcase'}");
        JSONObject data = data(results, 0);
        JSONObject success = data.getJSONObject("successData");
        JSONObject fail = data.getJSONObject("failData");
        assertEquals(2, success.size());
        // An updated case is keyed by its own id; the new entry and the failed entry get other
        // keys.
        assertEquals(1001L, success.getLongValue("1001"));
        assertEquals(1, fail.size());
        String failId = fail.keySet().iterator().next();
        assertFalse(success.containsKey(failId) || "1001".equals(failId));
        assertEquals("[\"请检查参数，personnel组织人ID、bsed生效日期 为必填。\"]", fail.getString(failId));

        JSONArray rows = results.getJSONArray(1);
        assertEquals(2, rows.size());
        JSONObject updated = row(rows, 1001);
        assertEquals("2026-02-01", updated.getString("bsed"));
        assertEquals("2026-12-31", updated.getString("bsled"));
        assertEquals("upd", updated.getString("description"));
        // The update changes only the given fields, so enable '0' and status 'B' stay.
        assertEquals("0", updated.getString("enable"));
        assertEquals("B", updated.getString("status"));
        success.remove("1001");
        // The new case's adminorg, person and number match company 201, person 502 and number P502
        // of the employment row whose depemp is personnel 801.
        JSONObject added = row(rows, Long.parseLong(success.keySet().iterator().next()));
        assertEquals(801L, added.getJSONObject("personnel").getLongValue("id"));
        assertEquals(201L, added.getJSONObject("adminorg").getLongValue("id"));
        assertEquals(502L, added.getJSONObject("person").getLongValue("id"));
        assertEquals("P502", added.getString("number"));
        assertEquals("2026-07-01", added.getString("bsed"));
        // With no bsled given, the open end date is used; a new case is enabled with status 'C'.
        assertEquals("2999-12-31", added.getString("bsled"));
        assertEquals("new", added.getString("description"));
        assertEquals("1", added.getString("enable"));
        assertEquals("C", added.getString("status"));
    }

    @Test
    public void cancelBillStaffReleasesThatBillsOccupation() {
        // Cancelling bill 901 deletes occupation 21 only, so 201 drops from 2 to 1, and 202 keeps
        // occupation 24 of bill 902.
        JSONArray results = run(call("cancelBillStaff", "[{'billId':901}]"),
                call("queryUseStaffInfo", "'2026-06-01',[201,202]"), "{'query':'haos_staffoccupy'}");
        assertEquals("", results.getJSONObject(0).getString("data"));
        assertCount(data(results, 1), "201", 5, 1);
        assertCount(data(results, 1), "202", 4, 1);
        JSONArray rows = results.getJSONArray(2);
        assertEquals(3, rows.size());
        assertNull(row(rows, 21));
    }

    @Test
    public void plansAndOccupationsCountOnlyWithinTheirDates() {
        JSONArray results = run(call("queryUseStaffInfo", "'2025-12-31',[201]"),
                call("queryUseStaffInfo", "'2027-01-01',[201]"),
                call("queryIncludeSubStaffInfo", "'2025-12-31',[201]"));
        // On 2025-12-31 no org-level plan of 201 is active, but occupation 23 is.
        assertCount(data(results, 0), "201", 0, 1);
        // On 2027-01-01 plans 11 and 12 overlap, giving 5 + 7 = 12.
        assertCount(data(results, 1), "201", 12, 2);
        assertEquals(0, data(results, 2).getIntValue("201"));
    }

    @Test
    public void orgLevelLeavesOutPositionAndDimensionPlans() {
        JSONArray results = run(call("queryUseStaffInfo", "'2026-06-01',[202]"),
                call("queryIncludeSubStaffInfo", "'2026-06-01',[202]"));
        // 202 counts only plan 15 (4); dimension plan 17 and position plan 18 are left out, and
        // their includesub does not set the flag.
        assertCount(data(results, 0), "202", 4, 1);
        assertEquals(0, data(results, 1).getIntValue("202"));
    }

    @Test
    public void syncClampsALaterStartToToday() {
        String today = "'" + LocalDate.now() + "'";
        // A start in 2099 is moved back to today, so today's counts already show the rebuilt
        // occupation.
        JSONArray results = run(call("syncOnePersonStaff", "502,'2099-01-01'"),
                call("queryUseStaffInfo", today + ",[201,202]"));
        assertCount(data(results, 1), "201", 5, 1);
        assertCount(data(results, 1), "202", 4, 2);
    }

    @Test
    public void queriesRejectANullDateOrAnEmptyList() {
        JSONArray results = run(call("queryUseStaffInfo", "null,[201]"),
                call("queryPositionStaffInfo", "'2026-06-01',[]"),
                call("queryIncludeSubStaffInfo", "null,[201]"),
                call("queryDimStaffInfo", "'2026-06-01','job',[],[401]"));
        assertError(results.getJSONObject(0), "queryDate and useOrgIds can not be empty!");
        assertError(results.getJSONObject(1), "queryDate and positionIds can not be empty!");
        assertError(results.getJSONObject(2), "queryDate and adminOrgIds can not be empty!");
        // queryDimStaffInfo answers an empty org list with its own Chinese message.
        assertError(results.getJSONObject(3), "该参数中“查询日期”、“编制维度标识”、“组织id”字段不能为空，请检查。");
    }

    @Test
    public void badArgumentsGiveTheErrorResponse() {
        JSONArray results = run(call("queryDimStaffInfo", "'2026-06-01','laborreltype',[202],[601]"),
                call("queryStaffDynamicdimension", "''"),
                call("syncOnePersonStaff", "0,'2026-06-01'"),
                "{'query':'haos_staffoccupy'}");
        // laborreltype is not among the configured dimensions, which list only job.
        assertError(results.getJSONObject(0),
                "没有查询到该编制维度标识，仅支持“职位、用工关系类型、以及其他扩展维度”查询编制占用数据。");
        assertError(results.getJSONObject(1), "param staffbill is empty");
        assertError(results.getJSONObject(2), "param wrong");
        // The rejected sync leaves all four occupations in place.
        assertEquals(4, results.getJSONArray(3).size());
    }
}
