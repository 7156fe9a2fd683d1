/*
 * Scheduled task that calls the relation push and, if it returns false or throws, waits about one
 * second and pushes again. Both attempts use one static helper that is shared by every run of the
 * task.
 */
package kd.occ.occpibc.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.occ.occpibc.business.helper.PretRelationPushHelper;

public class PreSettlementPushTash extends AbstractTask {
    private final static PretRelationPushHelper pretRelationPushHelper = new PretRelationPushHelper();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            boolean result = pretRelationPushHelper.push();
            if (!result) {
                Thread.sleep(1000);
                pretRelationPushHelper.push();
            }
        } catch (Exception e) {
            // A throw from the first push or from the retry after a false result lands here, so
            // push can run up to three times, and a throw from this last call escapes execute.
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
            pretRelationPushHelper.push();
        }
    }
}
