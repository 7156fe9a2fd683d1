package kd.occ.occpibc.business.task;

import static kd.occ.occpibc.TestData.assertDecimal;
import static kd.occ.occpibc.TestData.row;
import static kd.occ.occpibc.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpibc.TestData;
import kd.occ.occpibc.business.handle.PolicyGoalsTabHandle;
import kd.occ.occpibc.business.helper.PretRelationPushHelper;
import kd.occ.occpibc.business.helper.RebatePreSettlementHelper;
import kd.occ.occpibc.common.model.PreRelationQueryParamModel;

/** Rules that the pre-settlement and push jobs rest on. */
class PreSettlementRulesTest {

    private static List<Map<String, Object>> relations(String field, long value) {
        return TestData.records("occpibc_pretrelation").stream()
                .filter(r -> Long.valueOf(value).equals(r.get(field))).toList();
    }

    private static Map<String, Object> entryOfGoal(long goal) {
        return TestData.records("occpibc_pretrelation").stream().flatMap(r -> rows(r, "entryentity").stream())
                .filter(e -> Long.valueOf(goal).equals(e.get("policygoal"))).findFirst().orElseThrow();
    }

    /**
     * Targets sharing policy, signing channel and period give one relation holding both targets'
     * entries; rows under three contract numbers give three entries of one offering; an offering
     * without rows gives no entry; a target without rows, or not audited, gives no relation.
     */
    @Test
    void headersMergeContractsSplitAndEmptyEntriesDrop() throws Exception {
        TestData.load("rules.json");
        new RebatePreSettlementHelper().rebatePreProcess();

        List<Map<String, Object>> merged = relations("rebatepolicy", 10);
        assertEquals(1, merged.size());
        assertEquals(61L, merged.get(0).get("signcustomerchannel"));
        List<Map<String, Object>> entries = rows(merged.get(0), "entryentity");
        assertEquals(List.of("100K1", "100K2", "100K3", "101K1"),
                entries.stream().map(e -> "" + e.get("policygoal") + e.get("contractno")).sorted().toList());
        assertTrue(entries.stream().allMatch(e -> Long.valueOf(601).equals(e.get("productnumber"))));
        assertTrue(relations("signcustomerchannel", 63).isEmpty());
        assertTrue(relations("signcustomerchannel", 64).isEmpty());
    }

    /**
     * Rebate type "B" = highest formula amount x signed quantity; ladder type "laddertype5" takes
     * the target's highestpercent instead of the formula percents.
     */
    @Test
    void rebateTypeBAndLadderType5() throws Exception {
        TestData.load("rules.json");
        new RebatePreSettlementHelper().rebatePreProcess();

        Map<String, Object> typeB = entryOfGoal(110);
        assertDecimal("2.5", typeB.get("maxamount"));
        assertDecimal("10", typeB.get("rebateamount"));
        Map<String, Object> ladder5 = entryOfGoal(111);
        assertDecimal("5", ladder5.get("percentmax"));
        assertDecimal("50", ladder5.get("rebateamount"));
    }

    /**
     * A real-time target's selected class expands to the product models five levels below the top
     * (shorter branches give no entry); the entry's first and second level are the top and second
     * level of the offering's product group path.
     */
    @Test
    void realTimeTargetExpandsClassHierarchy() throws Exception {
        TestData.load("rules.json");
        new RebatePreSettlementHelper().rebatePreProcess();

        List<Map<String, Object>> relation = relations("rebatepolicy", 13);
        assertEquals(1, relation.size());
        List<Map<String, Object>> entries = rows(relation.get(0), "entryentity");
        assertEquals(1, entries.size());
        assertEquals(601L, entries.get(0).get("productnumber"));
        assertEquals(701L, entries.get(0).get("firstclass"));
        assertEquals(702L, entries.get(0).get("secondclass"));
    }

    /**
     * A contract's rows where one lacks the date the period is not filtered on keep the latest date
     * there is (CN: pod filters, ata may be missing; others: the reverse).
     */
    @Test
    void rowsWithoutOneDateKeepTheLatestThereIs() throws Exception {
        TestData.load("rules.json");
        new RebatePreSettlementHelper().rebatePreProcess();

        assertEquals(java.sql.Date.valueOf("2026-03-05"), entryOfGoal(100).get("atamax"));
        Map<String, Object> de = entryOfGoal(112);
        assertEquals(java.sql.Date.valueOf("2026-03-02"), de.get("atamax"));
        assertEquals(java.sql.Date.valueOf("2026-03-04"), de.get("podmax"));
    }

    /** Building the models and then the parameters leaves the goals' product rows as loaded. */
    @Test
    void goalProductRowsStayAsLoaded() throws Exception {
        TestData.load("rules.json");
        PolicyGoalsTabHandle handle = new PolicyGoalsTabHandle();
        List<DynamicObject> goals = handle.queryPolicyGoals();
        handle.constructEntryModel(goals);
        List<PreRelationQueryParamModel> params = handle.constructParam(goals).stream()
                .filter(p -> p.getPolicyGoalId() == 114).toList();
        assertEquals(2, params.size());
        params.forEach(p -> assertEquals(List.of(505L, 506L), p.getProductModels()));
    }

    /**
     * A second run reads only base rows above the highest stored row id and adds them to the
     * existing entry; the pre-budget row is then updated ("B" log): adjustments kept, price to 10
     * places.
     */
    @Test
    void secondRunAddsNewerRowsAndUpdatesPreBudget() throws Exception {
        TestData.load("base.json");
        PreSettlementTask task = new PreSettlementTask();
        task.execute(new RequestContext(), new HashMap<>());
        long budgetId = (Long) TestData.records("occpic_rebateprebudget").get(0).get("id");
        DynamicObject budget = BusinessDataServiceHelper.loadSingle(budgetId, "occpic_rebateprebudget");
        for (DynamicObject line : budget.getDynamicObjectCollection("entryentity")) {
            line.set("adjustconsignqty", new BigDecimal("20"));
            line.set("adjustsaleamount", new BigDecimal("-500"));
        }
        DynamicObject added = BusinessDataServiceHelper.loadSingle(2001L, "occpibc_rebatebasetab");
        added.set("id", null);
        added.set("orderqty", 20L);
        added.set("signqty", 20L);
        SaveServiceHelper.save(new DynamicObject[] {budget, added});
        long addedId = (Long) added.getPkValue();
        task.execute(new RequestContext(), new HashMap<>());

        List<Map<String, Object>> relations = TestData.records("occpibc_pretrelation");
        assertEquals(1, relations.size());
        List<Map<String, Object>> entries = rows(relations.get(0), "entryentity");
        assertEquals(2, entries.size());
        Map<String, Object> k1 = row(entries, "contractno", "K1");
        assertDecimal("30", k1.get("ordernumsum"));
        assertDecimal("30", k1.get("signnumsum"));
        assertDecimal("2000", k1.get("deliveryamount"));
        assertDecimal("60", k1.get("rebateamount"));
        assertDecimal("5000", row(entries, "contractno", "K2").get("deliveryamount"));
        assertEquals(List.of(2001L, 2002L, addedId), TestData.records("occpibc_pretcorres").stream()
                .map(c -> c.get("rebatebaseid")).sorted().toList());

        List<Map<String, Object>> lines = rows(TestData.record("occpic_rebateprebudget", budgetId), "entryentity");
        assertEquals(2, lines.size());
        Map<String, Object> line = row(lines, "framecontractnumber", "K1");
        assertDecimal("30", line.get("consignqty"));
        assertDecimal("50", line.get("proconsignqty"));
        assertDecimal("1500", line.get("prosaleamount"));
        assertDecimal("20", line.get("adjustconsignqty"));
        assertDecimal("-500", line.get("adjustsaleamount"));
        assertDecimal("66.6666666667", line.get("price"));
        assertDecimal("60", line.get("rebateamount"));
        assertEquals(List.of("A", "A", "B", "B"), TestData.records("occpibc_pretrelationlog").stream()
                .map(l -> (String) l.get("updatetype")).sorted().toList());
    }

    /**
     * The push leaves finished pre-budgets and relations not modified today alone (no rows, logs or
     * presettle), marks rows taxed only for country number "CN", and puts two relations of one
     * policy, channel and period into one new pre-budget.
     */
    @Test
    void pushSkipsFinishedAndOldAndTaxesOnlyCn() throws Exception {
        TestData.load("push.json");
        new PretRelationPushHelper().push();

        List<Map<String, Object>> budgets = TestData.records("occpic_rebateprebudget");
        assertEquals(3, budgets.size());
        assertEquals(Boolean.FALSE, rows(row(budgets, "channel", 62L), "entryentity").get(0).get("istax"));
        assertEquals(2, rows(row(budgets, "channel", 62L), "entryentity").size());
        Map<String, Object> finished = TestData.record("occpic_rebateprebudget", 4001);
        List<Map<String, Object>> lines = rows(finished, "entryentity");
        assertEquals(1, lines.size());
        assertDecimal("7", lines.get(0).get("rebateamount"));
        assertNull(finished.get("totalrebateamount"));
        assertEquals(List.of(100L, 100L, 101L, 101L), TestData.records("occpibc_pretrelationlog").stream()
                .map(l -> (Long) l.get("policygoal")).sorted().toList());
        assertNotEquals(Boolean.TRUE, TestData.record("occpic_rebatetarget", 102).get("presettle"));
        assertNotEquals(Boolean.TRUE, TestData.record("occpic_rebatetarget", 103).get("presettle"));
    }
}
