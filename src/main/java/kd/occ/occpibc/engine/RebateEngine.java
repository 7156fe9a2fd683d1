package kd.occ.occpibc.engine;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.occpic.TargetCalType;
import kd.occ.occpibc.engine.common.RebateCalcTaskInfo;
import kd.occ.occpibc.engine.common.kpi.Kpi;
import kd.occ.occpibc.engine.common.kpi.ladder.AbstractLadder;

/**
 * 返利引擎：按任务计算每个返利目标的返利金额
 */
public class RebateEngine {

    /**
     * For each source target, sums the rebate of every KPI and saves it on the target as
     * rebateamount. A KPI whose base rows fit no ladder adds 0.
     */
    public static final void execute(RebateCalcTaskInfo rebateCalcTaskInfo) {
        for (Map.Entry<String, Long> srcTarget : rebateCalcTaskInfo.getSrcTargets().entrySet()) {
            BigDecimal rebateAmount = BigDecimal.ZERO;
            for (Kpi kpi : rebateCalcTaskInfo.getKpiList()) {
                rebateAmount = rebateAmount.add(calculateKpi(rebateCalcTaskInfo, kpi, Long.valueOf(srcTarget.getKey())));
            }
            DynamicObject target = BusinessDataServiceHelper.loadSingle(srcTarget.getValue(), "occpic_rebatetarget");
            target.set("rebateamount", rebateAmount);
            SaveServiceHelper.save(new DynamicObject[] { target });
        }
    }

    /**
     * Reads the rebate base rows of the rebate object that match the task's and the KPI's
     * conditions; the first ladder that holds for the measure gives the rebate.
     */
    private static BigDecimal calculateKpi(RebateCalcTaskInfo rebateCalcTaskInfo, Kpi kpi, Long rebateObjectId) {
        QFilter qf = new QFilter(rebateCalcTaskInfo.getRebateObjectField(), "=", rebateObjectId);
        if (rebateCalcTaskInfo.getQueryFilter() != null) {
            qf.and(rebateCalcTaskInfo.getQueryFilter());
        }
        if (kpi.getCondition() != null) {
            qf.and(kpi.getCondition());
        }
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject rebateBaseData : QueryServiceHelper.query("occpibc_rebatebasetab", "signqty,deliveryamount", qf.toArray())) {
            qty = qty.add(AbstractLadder.nullToZero(rebateBaseData.getBigDecimal("signqty")));
            amount = amount.add(AbstractLadder.nullToZero(rebateBaseData.getBigDecimal("deliveryamount")));
        }
        BigDecimal measure = TargetCalType.BYQTY.toString().equals(kpi.getField()) ? qty : amount;
        for (AbstractLadder ladder : kpi.getLadders()) {
            if (ladder.isSatisfied(measure)) {
                return ladder.calculate(qty, amount, measure);
            }
        }
        return BigDecimal.ZERO;
    }
}
