/*
 * Runs PretRelationPushStandardHelper.push against JSON fixtures and checks what is stored
 * afterwards: the pre-budget bills, their entry rows, the relation logs and the targets' presettle
 * flag.
 */
package kd.occ.occpibc.business.helper;

import static kd.occ.occpibc.TestData.assertDecimal;
import static kd.occ.occpibc.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.occ.occpibc.TestData;

/**
 * The material-based push of today's relations into pre-budgets.
 */
class PretRelationPushStandardHelperTest {

    /**
     * Two relations of one policy, channel and period modified today become one new
     * pre-budget with "A" logs, tax and presettle.
     */
    @Test
    void pushBuildsPreBudgetFromTodaysRelation() throws Exception {
        TestData.load("sd-push.json");
        // push reports true on this fixture; the merge test does not check its result.
        assertTrue(new PretRelationPushStandardHelper().push());
        List<Map<String, Object>> bills = TestData.records("occpic_rebateprebudget");
        assertEquals(1, bills.size(), "relation 301 was not modified today");
        Map<String, Object> bill = bills.get(0);
        assertEquals("Customer A+Spring+2026-01-01", bill.get("name"));
        assertEquals(61L, bill.get("channel"));
        assertEquals(23L, bill.get("org"));
        assertEquals(1L, bill.get("laddertype"));
        assertEquals("C", bill.get("billstatus"));
        assertDecimal("40.01", bill.get("totalrebateamount"));
        assertDecimal("4", bill.get("totalproconsignqty"));
        assertEquals(2, rows(bill, "entryentity").size());
        Map<String, Object> row = rows(bill, "entryentity").get(0);
        assertEquals(100L, row.get("repolicytarget"));
        assertEquals(1301L, row.get("iteminfo"));
        assertEquals("K1", row.get("framecontractnumber"));
        assertDecimal("30.01", row.get("rebateamount"));
        // A newly added row keeps its price to 2 decimal places; an updated row in the merge test
        // keeps 10.
        assertDecimal("333.33", row.get("price"));
        // CN: tax included, 30.01 / 1.13 x 0.13
        assertEquals(true, row.get("istax"));
        assertEquals(1401L, row.get("taxrateid"));
        assertDecimal("13", row.get("taxrate"));
        // 30.01 / 1.13 is 26.5575221239..., and times 0.13 that gives 3.452477876107; the tax is
        // not rounded to currency precision.
        assertDecimal("3.452477876107", row.get("tax"));
        List<Map<String, Object>> logs = TestData.records("occpibc_pretrelationlog");
        assertEquals(2, logs.size());
        assertEquals("A", logs.get(0).get("updatetype"));
        // Each log points at the bill number of the pre-budget it fed and at its relation entry,
        // here 3001 first.
        assertEquals(bill.get("billno"), logs.get(0).get("prebudgetbillno"));
        assertEquals(3001L, logs.get(0).get("pretrelationentry"));
        assertEquals(true, TestData.record("occpic_rebatetarget", 100).get("presettle"));
        assertNull(TestData.record("occpic_rebatetarget", 101).get("presettle"));
    }

    /**
     * An open pre-budget is merged: matched rows updated ("B", price 10 places, adjustments kept),
     * "E" rows left alone, others added ("A", price 2 places). The first row's fixed amount, less
     * the "E" rows' rebate, is shared by sale amount at the currency precision with the remainder
     * on the last positive row; tax without CN is amount x rate. Finished and "E" bills are skipped.
     */
    @Test
    void pushMergesOpenBillSharesFixedAmountAndSkipsClosedBills() throws Exception {
        TestData.load("sd-push-merge.json");
        new PretRelationPushStandardHelper().push();
        Map<String, Object> bill = TestData.record("occpic_rebateprebudget", 400);
        List<Map<String, Object>> rows = rows(bill, "entryentity");
        // Five rows: the kept "E" row, the updated row 4002, and three added rows K2, K3 and K4.
        assertEquals(5, rows.size());
        Map<String, Object> kept = rows.get(0);
        assertEquals("E", kept.get("rowstatus"));
        assertDecimal("10", kept.get("rebateamount"));
        // The "E" row's stored rebate and tax are not recalculated.
        assertDecimal("1.3", kept.get("tax"));
        Map<String, Object> updated = rows.get(1);
        assertEquals(4002L, updated.get("id"));
        assertDecimal("3", updated.get("consignqty"));
        assertDecimal("2", updated.get("proconsignqty"));
        assertDecimal("1050", updated.get("prosaleamount"));
        // An updated row keeps its price to 10 places, here 333.3333333333, while added rows round
        // to 2.
        assertDecimal("333.3333333333", updated.get("price"));
        assertDecimal("33.33", updated.get("rebateamount"));
        // 11.11 equals the rebate over consignqty: 33.33 / 3.
        assertDecimal("11.11", updated.get("actualunitrebate"));
        // Without CN the tax is amount x rate: 33.33 x 0.13 = 4.3329, left unrounded.
        assertDecimal("4.3329", updated.get("tax"));
        assertEquals(List.of("K2", "K3", "K4"), rows.subList(2, 5).stream().map(r -> r.get("framecontractnumber")).toList());
        assertDecimal("333.33", rows.get(2).get("price"));
        assertEquals(false, rows.get(2).get("istax"));
        assertEquals("C", rows.get(2).get("rowstatus"));
        // The fixed amount less the "E" row's 10 leaves 100, spread over row 4002, K2, K3 and K4.
        assertDecimal("33.33", rows.get(2).get("rebateamount"));
        // K3 is the last row with a positive amount, so it takes the remainder: 100 - 33.33 -
        // 33.33 = 33.34.
        assertDecimal("33.34", rows.get(3).get("rebateamount"));
        // 33.34 x 0.13 = 4.3342.
        assertDecimal("4.3342", rows.get(3).get("tax"));
        // K4 has no positive sale amount, so its share is 0.
        assertDecimal("0", rows.get(4).get("rebateamount"));
        // 10 + 33.33 + 33.33 + 33.34 + 0 = 110, the rows' rebates summed.
        assertDecimal("110", bill.get("totalrebateamount"));
        List<Map<String, Object>> logs = TestData.records("occpibc_pretrelationlog");
        // The updated row logs "B", each added row logs "A", and the "E" row logs nothing, in row
        // order.
        assertEquals(List.of("B", "A", "A", "A"), logs.stream().map(l -> l.get("updatetype")).toList());
        assertEquals(List.of(5001L, 5002L, 5003L, 5004L), logs.stream().map(l -> l.get("pretrelationentry")).toList());
        logs.forEach(l -> assertEquals("PB-400", l.get("prebudgetbillno")));
        // No new bill is made: bill 400 plus the skipped bills 410 and 420.
        assertEquals(3, TestData.records("occpic_rebateprebudget").size());
        for (long id : new long[] {410, 420}) {
            assertDecimal("5", TestData.record("occpic_rebateprebudget", id).get("totalrebateamount"));
            // The skipped bills keep their total and gain no entry rows.
            assertNull(TestData.record("occpic_rebateprebudget", id).get("entryentity"));
        }
        // Only target 100 is marked; targets 101 and 102 keep presettle unset.
        assertEquals(true, TestData.record("occpic_rebatetarget", 100).get("presettle"));
        assertNull(TestData.record("occpic_rebatetarget", 101).get("presettle"));
        assertNull(TestData.record("occpic_rebatetarget", 102).get("presettle"));
    }
}
