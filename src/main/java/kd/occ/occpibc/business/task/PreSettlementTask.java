/*
 * Scheduled task that runs rebate pre-settlement and then the relation push, using static helpers
 * shared across runs. The push stage starts only after pre-settlement returns normally.
 */
package kd.occ.occpibc.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.occ.occpibc.business.helper.PretRelationPushHelper;
import kd.occ.occpibc.business.helper.RebatePreSettlementHelper;

//1 执行预结算
//2 下推关联单据
//每一步失败后等待1秒再重试一次
public class PreSettlementTask extends AbstractTask {
    private final static RebatePreSettlementHelper rebatePreSettlementHelper = new RebatePreSettlementHelper();
    private final static PretRelationPushHelper pretRelationPushHelper = new PretRelationPushHelper();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            rebatePreSettlementHelper.rebatePreProcess();
        } catch (Exception e) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
            // This retry has no guard, so a second pre-settlement failure leaves execute and the
            // push stage is skipped.
            rebatePreSettlementHelper.rebatePreProcess();
        }

        try {
            boolean result = pretRelationPushHelper.push();
            if (!result) {
                Thread.sleep(1000);
                pretRelationPushHelper.push();
            }
        } catch (Exception e) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
            // A throw from the first push or from the retry after a false result also lands here,
            // so push can run three times. A throw from this call ends the task.
            pretRelationPushHelper.push();
        }

    }


}
