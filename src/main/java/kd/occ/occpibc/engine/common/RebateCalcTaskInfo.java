/*
 * Holds one rebate calculation task as RebateEngine.execute reads it: the base-row field that
 * names the rebate object, an optional extra filter, the KPIs whose rebates are summed, and the
 * targets to compute. The engine only reads these values.
 */
package kd.occ.occpibc.engine.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.occ.occpibc.engine.common.kpi.Kpi;

/**
 * 返利计算任务信息：返利目标（返利对象编码 -> 返利目标ID）、KPI列表和查询条件
 */
public class RebateCalcTaskInfo {
    private Long rebateModelId;
    private String rebateObjectField;
    private List<Kpi> kpiList;
    private QFilter queryFilter;
    /**
     * Each key is a rebate object id written as a decimal string, which the engine parses with
     * Long.valueOf, and each value is the occpic_rebatetarget id that receives the sum; a
     * non-numeric key makes execute throw.
     */
    private final Map<String, Long> srcTargets = new HashMap<>();

    public Long getRebateModelId() {
        return rebateModelId;
    }

    public void setRebateModelId(Long rebateModelId) {
        this.rebateModelId = rebateModelId;
    }

    public String getRebateObjectField() {
        return rebateObjectField;
    }

    public void setRebateObjectField(String rebateObjectField) {
        this.rebateObjectField = rebateObjectField;
    }

    public List<Kpi> getKpiList() {
        return kpiList;
    }

    public void setKpiList(List<Kpi> kpiList) {
        this.kpiList = kpiList;
    }

    public QFilter getQueryFilter() {
        return queryFilter;
    }

    public void setQueryFilter(QFilter queryFilter) {
        this.queryFilter = queryFilter;
    }

    public Map<String, Long> getSrcTargets() {
        return srcTargets;
    }
}
