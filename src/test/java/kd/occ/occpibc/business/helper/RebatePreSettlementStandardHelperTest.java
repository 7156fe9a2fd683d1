package kd.occ.occpibc.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.occ.occpibc.TestData;

/**
 * RebatePreSettlementStandardHelper.rebateCalulate() marks targets, builds engine tasks
 * and runs RebateEngine, which saves each target's rebateamount.
 */
class RebatePreSettlementStandardHelperTest {

    private static Object target(long id, String field) {
        return TestData.record("occpic_rebatetarget", id).get(field);
    }

    private static void assertRebate(String expected, long id) {
        TestData.assertDecimal(expected, target(id, "rebateamount"));
    }

    /**
     * Channel target, scope ALL, normal amount ladder (base rows in period and of its materials):
     * 1 x 8 + 2% x 1200 + 10. Customer target, scope GROUP, achievement qty ladder (rows of the
     * group's condition): rate 12 / 10, (2 x 12 + 1% x 1000) x 1.2.
     */
    @Test
    void rebateCalculateSavesEachTargetsRebate() throws IOException {
        TestData.load("rebatecalc/targets.json");
        RebatePreSettlementStandardHelper.rebateCalulate();
        assertRebate("42", 11);
        assertRebate("40.8", 12);
    }

    /**
     * In-period targets not in XUYAOJISUAN/JISUANJIESHU/SHOUGONGJIESHU become XUYAOJISUAN; only
     * audited XUYAOJISUAN targets are computed; rows fitting no ladder give 0; the others keep
     * their rebateamount.
     */
    @Test
    void onlyAuditedTargetsToCalculateAreComputed() throws IOException {
        TestData.load("rebatecalc/status.json");
        RebatePreSettlementStandardHelper.rebateCalulate();
        assertEquals("XUYAOJISUAN", target(11, "calculatestatus"));
        assertRebate("0", 11);
        assertRebate("5", 12);
        assertEquals("XUYAOJISUAN", target(13, "calculatestatus"));
        assertRebate("7", 13);
        assertNull(target(14, "calculatestatus"));
        assertRebate("7", 14);
        assertEquals("JISUANJIESHU", target(15, "calculatestatus"));
        assertRebate("7", 15);
        assertEquals("SHOUGONGJIESHU", target(16, "calculatestatus"));
        assertRebate("7", 16);
    }

    /**
     * Ladders [10, 20) and [20, no upper bound) on qty (amounts ignored): qty 9 fits none, 10 the
     * first (min inclusive), 20 the second (max exclusive), 1000 the second (max 0).
     */
    @Test
    void ladderMinInclusiveMaxExclusiveZeroUnbounded() throws IOException {
        TestData.load("rebatecalc/bounds.json");
        RebatePreSettlementStandardHelper.rebateCalulate();
        assertRebate("0", 11);
        assertRebate("10", 12);
        assertRebate("40", 13);
        assertRebate("2000", 14);
    }

    /**
     * Rate ladders: rate = measure / baseline compared x100 against minachive/maxachive, the
     * rebate (not the fixed amount) multiplied by the rate; a zero baseline never holds; a qty
     * rate ladder uses the header's baselineqty and qty.
     */
    @Test
    void rateLaddersUseAchievementRate() throws IOException {
        TestData.load("rebatecalc/rate.json");
        RebatePreSettlementStandardHelper.rebateCalulate();
        assertRebate("26", 11);
        assertRebate("200", 12);
        assertRebate("450", 13);
        assertRebate("0", 14);
        assertRebate("3", 15);
    }

    /** Unconditional (ALL) and MBO (GROUP) ladders hold whatever the measure, even with no rows. */
    @Test
    void unconditionalAndMboLaddersAlwaysHold() throws IOException {
        TestData.load("rebatecalc/always.json");
        RebatePreSettlementStandardHelper.rebateCalulate();
        assertRebate("13", 11);
        assertRebate("4", 12);
    }

    /**
     * Each group is a KPI restricted by its condition group (conditions joined with and; no group:
     * all rows), and the target's rebate is the sum over KPIs: 10% x 300 + 1% x 1000 + 1% x 1400.
     */
    @Test
    void groupKpisRestrictRowsByConditionGroupAndAddUp() throws IOException {
        TestData.load("rebatecalc/conditions.json");
        RebatePreSettlementStandardHelper.rebateCalulate();
        assertRebate("54", 11);
    }
}
