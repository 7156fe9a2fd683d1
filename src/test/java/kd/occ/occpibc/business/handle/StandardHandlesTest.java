package kd.occ.occpibc.business.handle;

import static kd.occ.occpibc.TestData.assertDecimal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.occpibc.TestData;
import kd.occ.occpibc.common.model.sd.PreRelationQueryParamSDModel;
import kd.occ.occpibc.common.model.sd.PreRelationSDModel;

/**
 * The standard (material-based) handles, chained as another module calls them.
 */
class StandardHandlesTest {

    /**
     * README's chain (status update, query, models, base rows, split, calculation, save,
     * correspondences), with the policies' stored relations matched in as the old ones.
     */
    static void chain() {
        PolicyGoalsTabStandardHandle goals = new PolicyGoalsTabStandardHandle();
        goals.updateRebateTargetCalculateStatus();
        List<DynamicObject> policyGoals = goals.queryPolicyGoals();
        List<PreRelationSDModel> relations = goals.constructEntryModel(policyGoals);
        RebateBaseTabSearchStandardHandle search = new RebateBaseTabSearchStandardHandle();
        search.queryRebateBaseData(goals.constructParam(policyGoals), relations);
        search.splitByPo(relations);
        PretRelationTabStandardHandle tab = new PretRelationTabStandardHandle();
        DynamicObject[] old = tab.searchByPolicy(relations.stream().map(PreRelationSDModel::getRebatePolicy).toList());
        tab.conversionToModel(old, relations);
        relations.forEach(r -> r.getPretRelationEntityModels().removeIf(e -> CollectionUtils.isEmpty(e.getRebateBaseDatas())));
        relations.removeIf(r -> r.getPretRelationEntityModels().isEmpty());
        new RebateCalcStandardHandle().rebateAutomatic(relations, old);
        tab.saveByModel(relations, old);
        new PretCorresStandardHandle().savePretCorres(relations);
    }

    /** Stored relation entries of the goal, keyed by contract number. */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> entries(long goal) {
        return TestData.records("occpibc_pretrelation").stream()
                .flatMap(r -> ((List<Map<String, Object>>) r.get("entryentity")).stream())
                .filter(e -> ((Number) e.get("policygoal")).longValue() == goal)
                .collect(Collectors.toMap(e -> (String) e.get("contractno"), e -> e));
    }

    /** The chain saves one relation with an entry per contract and a correspondence per base row. */
    @Test
    void chainSavesRelationEntriesAndCorrespondences() throws Exception {
        TestData.load("sd-chain.json");
        chain();
        assertEquals("XUYAOJISUAN", TestData.record("occpic_rebatetarget", 100).get("calculatestatus"));
        List<Map<String, Object>> relations = TestData.records("occpibc_pretrelation");
        assertEquals(1, relations.size());
        assertEquals(10L, relations.get(0).get("rebatepolicy"));
        assertEquals(61L, relations.get(0).get("signcustomerchannel"));
        Map<String, Map<String, Object>> entries = entries(100);
        assertEquals(2, entries.size());
        for (Map<String, Object> entry : entries.values()) {
            assertEquals(1101L, entry.get("material"));
            assertEquals(1301L, entry.get("iteminfo"));
            assertDecimal("3", entry.get("percentmax"));
        }
        // 6000 in total reaches the second formula: 3 %
        assertDecimal("1000", entries.get("K1").get("deliveryamount"));
        assertDecimal("30", entries.get("K1").get("rebateamount"));
        assertDecimal("50", entries.get("K2").get("signnumsum"));
        assertDecimal("150", entries.get("K2").get("rebateamount"));
        List<Map<String, Object>> corres = TestData.records("occpibc_pretcorres");
        assertEquals(2, corres.size());
        assertEquals(List.of(2001L, 2002L), corres.stream().map(c -> c.get("rebatebaseid")).sorted().toList());
        corres.forEach(c -> assertEquals(100L, c.get("policygoal")));
    }

    /**
     * NORMAL: the first formula whose range holds the total (min inclusive, max exclusive, max 0 no
     * bound); amount + percentage gives percent x amount / 100, quantity + amount gives per unit x qty.
     */
    @Test
    void normalLadderPicksFormulaByRange() throws Exception {
        TestData.load("sd-ladders.json");
        chain();
        assertDecimal("3", entries(110).get("K1").get("percentmax"));
        assertDecimal("150", entries(110).get("K1").get("rebateamount"));
        assertDecimal("800", entries(111).get("K1").get("rebateamount"));
        assertDecimal("2", entries(112).get("K1").get("maxamount"));
        assertDecimal("20", entries(112).get("K1").get("rebateamount"));
    }

    /** ACHIEVEMENT: rate = amount / baseline, x 100 against minachive/maxachive, rebate scaled by rate. */
    @Test
    void achievementLadderScalesByRate() throws Exception {
        TestData.load("sd-ladders.json");
        chain();
        assertDecimal("5", entries(120).get("K1").get("percentmax"));
        assertDecimal("320", entries(120).get("K1").get("rebateamount"));
    }

    /**
     * UNCONDITION with a fixed amount: the first formula's fixed amount is stored on the entries and
     * shared by their part of the positive amounts (300 and 900 of 1000), and an entry with no
     * positive amount gets no rebate.
     */
    @Test
    void unconditionLadderStoresFixedAmount() throws Exception {
        TestData.load("sd-ladders.json");
        chain();
        Map<String, Map<String, Object>> entries = entries(130);
        assertDecimal("1000", entries.get("K1").get("fixedamount"));
        assertDecimal("1000", entries.get("K3").get("fixedamount"));
        assertDecimal("250", entries.get("K1").get("rebateamount"));
        assertDecimal("750", entries.get("K2").get("rebateamount"));
        assertDecimal("0", entries.get("K3").get("rebateamount"));
    }

    /** MBO: the target's highest percent x the entry's amount / 100; a row without pod keeps the latest pod there is. */
    @Test
    void mboLadderUsesHighestPercent() throws Exception {
        TestData.load("sd-ladders.json");
        chain();
        assertDecimal("5", entries(150).get("K1").get("percentmax"));
        assertDecimal("100", entries(150).get("K1").get("rebateamount"));
        assertEquals(java.sql.Date.valueOf("2026-03-01"), entries(150).get("K1").get("podmax"));
        assertEquals(java.sql.Date.valueOf("2026-03-02"), entries(150).get("K1").get("atamax"));
    }

    /**
     * An existing relation: an entry matched by goal + channel + material + contract is updated
     * (stored sums plus the new base rows), a new contract listed before it is added, the untouched
     * stored row counts toward the total (6500: 3 %) and is recalculated with that rate, and the
     * material in range with no sales gets no entry. A run with no new base rows saves nothing.
     */
    @Test
    void saveByModelUpdatesExistingRelation() throws Exception {
        TestData.load("sd-update.json");
        chain();
        assertEquals(1, TestData.records("occpibc_pretrelation").size());
        Map<String, Map<String, Object>> entries = entries(100);
        assertEquals(3, entries.size());
        Map<String, Object> k1 = entries.get("K1");
        assertEquals(6001L, k1.get("id"));
        assertDecimal("2000", k1.get("deliveryamount"));
        assertDecimal("20", k1.get("signnumsum"));
        assertDecimal("60", k1.get("rebateamount"));
        assertDecimal("15", entries.get("K0").get("rebateamount"));
        assertEquals(6002L, entries.get("K9").get("id"));
        assertDecimal("3", entries.get("K9").get("percentmax"));
        assertDecimal("120", entries.get("K9").get("rebateamount"));
        assertEquals(5, TestData.records("occpibc_pretcorres").size());
        chain();
        assertEquals(1, TestData.records("occpibc_pretrelation").size());
        assertEquals(entries, entries(100));
        assertEquals(5, TestData.records("occpibc_pretcorres").size());
    }

    /** getMaxRowId: the highest stored rebatebaseid of the goal, 0 when it has none. */
    @Test
    void maxRowIdIsHighestStoredBaseRowOfGoal() throws Exception {
        TestData.load("sd-update.json");
        PretCorresStandardHandle handle = new PretCorresStandardHandle();
        assertEquals(2001L, handle.getMaxRowId(100L));
        assertEquals(9999L, handle.getMaxRowId(101L));
        assertEquals(0L, handle.getMaxRowId(102L));
    }

    /** Building the models and then the parameters leaves the goals' product rows as loaded. */
    @Test
    void goalProductRowsStayAsLoaded() throws Exception {
        TestData.load("sd-goals.json");
        PolicyGoalsTabStandardHandle goals = new PolicyGoalsTabStandardHandle();
        goals.updateRebateTargetCalculateStatus();
        List<DynamicObject> policyGoals = goals.queryPolicyGoals();
        goals.constructEntryModel(policyGoals);
        List<PreRelationQueryParamSDModel> params = goals.constructParam(policyGoals).stream()
                .filter(p -> p.getPolicyGoalId() == 104).toList();
        assertEquals(2, params.size());
        params.forEach(p -> assertEquals(List.of(504L, 505L), p.getProductModels()));
    }

    /**
     * Goals: only targets in their period and not yet calculated are marked and used; an explicit
     * item + material row keeps its own item, other materials come from the product models under
     * the range (realtime) with their looked-up item; writeBackById sets presettle.
     */
    @Test
    void policyGoalsResolveProductRangeAndWriteBack() throws Exception {
        TestData.load("sd-goals.json");
        chain();
        assertNull(TestData.record("occpic_rebatetarget", 102).get("calculatestatus"));
        assertEquals("JISUANJIESHU", TestData.record("occpic_rebatetarget", 103).get("calculatestatus"));
        Map<String, Map<String, Object>> entries = entries(100);
        assertEquals(2, entries.size(), "material 1103 lies outside the range");
        assertEquals(1101L, entries.get("K1").get("material"));
        assertEquals(1399L, entries.get("K1").get("iteminfo"));
        assertEquals(1102L, entries.get("K2").get("material"));
        assertEquals(1302L, entries.get("K2").get("iteminfo"));
        assertEquals(1, TestData.records("occpibc_pretrelation").size());
        new PolicyGoalsTabStandardHandle().writeBackById(List.of(100L, 999L));
        assertEquals(true, TestData.record("occpic_rebatetarget", 100).get("presettle"));
        assertNull(TestData.record("occpic_rebatetarget", 103).get("presettle"));
    }
}
