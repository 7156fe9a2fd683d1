/*
 * Runs each scheduled task once against a JSON fixture, then reads the stored records back through
 * TestData and checks their fields. Every test loads its fixture before executing, because the
 * tasks read their targets, base rows and relations from that store. The results are found again
 * with row(...) by a key field, so the order in which records come back from the store is never
 * relied on. The remote-call test swaps System.out for a buffer and restores it in finally, since
 * that shared stream is the only place the call leaves a trace.
 */
package kd.occ.occpibc.business.task;

import static kd.occ.occpibc.TestData.assertDecimal;
import static kd.occ.occpibc.TestData.row;
import static kd.occ.occpibc.TestData.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.occ.occpibc.TestData;

/** One run of each scheduled task. */
class PreSettlementTasksTest {

    /** A target with base rows K1, K2 gives one relation of two entries, correspondences, then the push. */
    @Test
    void preSettlementTaskBuildsRelationsAndPushes() throws Exception {
        // The fixture must be in the store before execute runs; the context and the parameter map
        // passed to the task are both empty.
        TestData.load("base.json");
        new PreSettlementTask().execute(new RequestContext(), new HashMap<>());

        List<Map<String, Object>> relations = TestData.records("occpibc_pretrelation");
        assertEquals(1, relations.size());
        List<Map<String, Object>> entries = rows(relations.get(0), "entryentity");
        assertEquals(2, entries.size());
        // Entries are picked by contract number rather than by position, because nothing here
        // fixes the order of the entries.
        Map<String, Object> k2 = row(entries, "contractno", "K2");
        assertEquals(100L, k2.get("policygoal"));
        assertEquals(601L, k2.get("productnumber"));
        assertDecimal("50", k2.get("signnumsum"));
        assertDecimal("5000", k2.get("deliveryamount"));
        assertDecimal("3", k2.get("percentmax"));
        // 150 is consistent with delivery amount times percentmax read as a percent: 5000 × 3 /
        // 100 = 150.
        assertDecimal("150", k2.get("rebateamount"));
        assertDecimal("30", row(entries, "contractno", "K1").get("rebateamount"));

        List<Map<String, Object>> corres = TestData.records("occpibc_pretcorres");
        // The ids are sorted before comparing, so the order in which correspondences were stored
        // does not matter.
        assertEquals(List.of(2001L, 2002L), corres.stream().map(c -> c.get("rebatebaseid")).sorted().toList());
        assertTrue(corres.stream().allMatch(c -> Long.valueOf(100).equals(c.get("policygoal"))));

        // These checks show that the push ran inside the same task: one pre-budget holding one
        // line per entry, one log per line, and the target flagged presettle.
        List<Map<String, Object>> budgets = TestData.records("occpic_rebateprebudget");
        assertEquals(1, budgets.size());
        assertEquals(2, rows(budgets.get(0), "entryentity").size());
        assertEquals(2, TestData.records("occpibc_pretrelationlog").size());
        assertEquals(Boolean.TRUE, TestData.record("occpic_rebatetarget", 100).get("presettle"));
    }

    /** Today's relation becomes a new pre-budget (rows, totals, "A" logs), its target presettle. */
    @Test
    void pushTaskCreatesPreBudgetWithLogs() throws Exception {
        TestData.load("push.json");
        new PreSettlementPushTash().execute(new RequestContext(), new HashMap<>());

        // The budget is chosen by channel 61 because push.json yields more than one pre-budget.
        Map<String, Object> budget = row(TestData.records("occpic_rebateprebudget"), "channel", 61L);
        assertEquals(10L, budget.get("rebatepolicy"));
        assertEquals(Boolean.FALSE, budget.get("isbudgetfinish"));
        List<Map<String, Object>> lines = rows(budget, "entryentity");
        assertEquals(2, lines.size());
        Map<String, Object> k1 = row(lines, "framecontractnumber", "K1");
        assertEquals(100L, k1.get("repolicytarget"));
        assertDecimal("3", k1.get("proconsignqty"));
        assertDecimal("1000", k1.get("prosaleamount"));
        // 333.33 is 1000 / 3 rounded to two places.
        assertDecimal("333.33", k1.get("price"));
        assertEquals(Boolean.TRUE, k1.get("istax"));
        // Totals are sums over the budget's lines: with K1 holding 3 of the 53, the other line
        // holds 50.
        assertDecimal("53", budget.get("totalproconsignqty"));
        assertDecimal("180", budget.get("totalrebateamount"));

        // Logs are filtered to goal 100 because the fixture also holds relations of other goals,
        // which write their own logs.
        List<Map<String, Object>> logs = TestData.records("occpibc_pretrelationlog").stream()
                .filter(l -> Long.valueOf(100).equals(l.get("policygoal"))).toList();
        assertEquals(2, logs.size());
        // Each log carries the new budget's billno, which is what ties a log to the pre-budget it
        // produced.
        assertTrue(logs.stream().allMatch(l -> "A".equals(l.get("updatetype"))
                && budget.get("billno").equals(l.get("prebudgetbillno"))));
        assertEquals(Boolean.TRUE, TestData.record("occpic_rebatetarget", 100).get("presettle"));
    }

    /** The task asks the remote RebateTaskService.executeRebateTask for the rebate targets. */
    @Test
    void standardTaskCallsRemoteRebateTaskService() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on so that the printed line is already in the buffer when it is read.
        System.setOut(new PrintStream(captured, true));
        try {
            new PreSettlementStandardTask().execute(new RequestContext(), new HashMap<>());
        } finally {
            // Restoring in finally keeps later tests printing to the real stream even if execute
            // throws.
            System.setOut(out);
        }
        // trim drops the trailing line separator added by println.
        assertEquals("invokeBizService mpscmm msrcs RebateTaskService executeRebateTask [occpic_rebatetarget]",
                captured.toString().trim());
    }
}
