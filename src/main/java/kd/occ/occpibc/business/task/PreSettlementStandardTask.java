/*
 * Hands the whole run to a remote business service call; it reads neither the request context nor
 * the parameter map, and any value the call returns is dropped.
 */
package kd.occ.occpibc.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 *定时任务：预结算标准任务
 * 通过微服务调用标准返利任务服务（RebateTaskService.executeRebateTask）
 */

public class PreSettlementStandardTask extends AbstractTask {
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        DispatchServiceHelper.invokeBizService("mpscmm", "msrcs", "RebateTaskService", "executeRebateTask", new Object[]{"occpic_rebatetarget"});
    }
}
