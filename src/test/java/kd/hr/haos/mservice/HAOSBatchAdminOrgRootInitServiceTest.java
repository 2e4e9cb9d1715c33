/*
 * Runs the root init service alone through the test host, reusing the batch test's helpers. It
 * checks that root rows validate strictly, that the root is saved under the platform root id
 * 100000 with its struct project, business file and change rows, and that activation copies it
 * into the platform root.
 */
package kd.hr.haos.mservice;

import static kd.hr.haos.mservice.HAOSBatchAdminOrgInitServiceTest.query;
import static kd.hr.haos.mservice.HAOSBatchAdminOrgInitServiceTest.rows;
import static kd.hr.haos.mservice.HAOSBatchAdminOrgInitServiceTest.run;
import static kd.hr.haos.mservice.HAOSBatchAdminOrgInitServiceTest.set;
import static kd.hr.haos.mservice.HAOSBatchAdminOrgInitServiceTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class HAOSBatchAdminOrgRootInitServiceTest {

    private static final String ROOT_ROW = "{'id':1,'number':'ROOT','name':'集团','adminorgtype':'1010','bsed':'2020-01-01'}";

    /**
     * execTaskId 1 is built into every call here, so the tests pass only the rows.
     */
    private static String step(String step, long batch, String rows) {
        return "{'init':'HAOSBatchAdminOrgRootInitService','step':'" + step + "','batchNumber':" + batch
                + ",'execTaskId':1,'targetStatus':'2','rows':" + rows + "}";
    }

    @Test
    public void validateReportsEachRow() {
        JSONObject result = run(step("validate", 1, "[" + ROOT_ROW
                + ",{'id':2,'number':'R2','adminorgtype':'1010','bsed':'2020-01-01'}"
                + ",{'id':3,'number':'R3','name':'n3','adminorgtype':'1010','bsed':'2020-01-01'}"
                + ",{'id':4,'number':'R3','name':'n3','adminorgtype':'1010','bsed':'2021-01-01'}]")).getJSONObject(0);
        assertEquals(set("1"), result.getJSONObject("successMsgs").keySet());
        JSONObject errors = result.getJSONObject("errorMsgs");
        assertTrue(errors.getString("2").contains("名称不能为空"));
        // For the root, a repeated number fails both rows even when their bsed differs, unlike
        // batch rows such as A.
        assertTrue(errors.getString("3").contains("R3在本批数据中重复") && errors.getString("4").contains("重复"));
    }

    @Test
    public void saveStoresTheRootAsThePlatformRoot() {
        JSONArray out = run(step("save", 1, "[" + ROOT_ROW + "]"), query("haos_adminorgdetail"),
                query("haos_structproject"), query("haos_orgbusinessfile"), query("haos_changetransum"),
                query("homs_orgchgrecord"), query("haos_adminorgstruct"));
        // Row 1 is answered with the platform root id rather than a new id.
        assertEquals("100000", out.getJSONObject(0).getJSONObject("successMsgs").getString("1"));
        List<JSONObject> orgs = rows(out, 1, 1);
        assertEquals(set("100000"), values(orgs, "boid"));
        // Two detail rows share boid 100000, and one of them has id 100000 itself.
        assertTrue(values(orgs, "id").contains("100000") && orgs.size() == 2);
        assertEquals("100000", out.getJSONArray(2).getJSONObject(0).getJSONObject("rootorg").getString("id"));
        assertEquals("100000", rows(out, 3, 1).get(0).getJSONObject("adminorg").getString("id"));
        // The change summary count is taken unfiltered, so exactly one summary exists in total.
        assertEquals(1, out.getJSONArray(4).size());
        assertEquals(1, rows(out, 5, 1).size());
        // The root sits at level 1 of the struct.
        assertEquals("1", rows(out, 6, 1).get(0).getString("level"));
    }

    @Test
    public void aFailingRowBlocksTheWholeSave() {
        JSONArray out = run(step("save", 1, "[" + ROOT_ROW + ",{'id':2,'number':'R2','adminorgtype':'1010','bsed':'2020-01-01'}]"),
                query("haos_adminorgdetail"), query("haos_changetransum"));
        // One faulty row keeps even the valid root from being saved, leaving no detail rows and no
        // change summary rows.
        assertTrue(out.getJSONArray(1).isEmpty() && out.getJSONArray(2).isEmpty());
        assertTrue(out.getJSONObject(0).getJSONObject("errorMsgs").containsKey("2"));
    }

    @Test
    public void changeStatusActivatesTheRoot() {
        JSONArray out = run(step("save", 1, "[" + ROOT_ROW + "]"), step("changeStatus", 1, "[]"),
                query("haos_adminorgdetail"), query("haos_adminorgstruct"), query("haos_adminorgstructure"),
                query("haos_orgbusinessfile"), query("bos_org"), query("haos_orgstrategy"));
        // Sums the batch-1 rows of detail, struct, structure and business file, all of which must
        // now have initstatus 2.
        int handled = 0;
        for (int index = 2; index <= 5; index++) {
            assertEquals(set("2"), values(rows(out, index, 1), "initstatus"));
            handled += rows(out, index, 1).size();
        }
        // handleIdSet in the changeStatus reply lists every one of those rows.
        assertEquals(handled, out.getJSONObject(1).getJSONArray("handleIdSet").size());
        // The platform root in bos_org takes the number and name of the root row.
        JSONObject platformRoot = out.getJSONArray(6).getJSONObject(0);
        assertEquals("ROOT", platformRoot.getString("number"));
        assertEquals("集团", platformRoot.getString("name"));
        JSONObject strategy = out.getJSONArray(7).getJSONObject(0);
        assertEquals("100000", strategy.getJSONObject("org").getString("id"));
        assertEquals("1", strategy.getString("enable"));
    }

    @Test
    public void changeStatusWithoutARootRowSyncsNothing() {
        // Batch 5 saved nothing, so bos_org keeps its platform root with number 100000 and no
        // strategy is written.
        JSONArray out = run(step("changeStatus", 5, "[]"), query("bos_org"), query("haos_orgstrategy"));
        assertEquals("100000", out.getJSONArray(1).getJSONObject(0).getString("number"));
        assertTrue(out.getJSONArray(2).isEmpty());
    }
}
