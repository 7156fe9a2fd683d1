/*
 * Turns audited rebate targets that need calculation into engine tasks and runs the rebate engine
 * on each. Targets are grouped by policy plus formatted edit time, and each group becomes one
 * RebateCalcTaskInfo. The task's model, rebate object, KPI list and header filter are set from the
 * group's targets that have a rebate class, and every such target adds a beneficiary-to-target
 * entry. KPIs are built either as one KPI over the header ladder entries or as one KPI per group
 * of the group entries. Each entry becomes one ladder whose class follows the ladder type and base
 * calculation type.
 */
package kd.occ.occpibc.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.business.helper.conditionmatch.ConditionMatchHelper;
import kd.occ.ocbase.common.enums.LadderTypeEnums;
import kd.occ.ocbase.common.enums.occpic.CalScopeType;
import kd.occ.ocbase.common.enums.occpic.CalculateStatus;
import kd.occ.ocbase.common.enums.occpic.RebateObject;
import kd.occ.ocbase.common.enums.occpic.TargetCalType;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.occpibc.business.handle.PolicyGoalsTabStandardHandle;
import kd.occ.occpibc.engine.RebateEngine;
import kd.occ.occpibc.engine.common.RebateCalcTaskInfo;
import kd.occ.occpibc.engine.common.kpi.Kpi;
import kd.occ.occpibc.engine.common.kpi.ladder.AbstractLadder;
import kd.occ.occpibc.engine.common.kpi.ladder.AmountLadder;
import kd.occ.occpibc.engine.common.kpi.ladder.AmountRateLadder;
import kd.occ.occpibc.engine.common.kpi.ladder.ManagementLadder;
import kd.occ.occpibc.engine.common.kpi.ladder.QtyLadder;
import kd.occ.occpibc.engine.common.kpi.ladder.QtyRateLadder;
import kd.occ.occpibc.engine.common.kpi.ladder.UnConditionalLadder;

/**
 * 针对预返利计算的工具类
 */
public class RebatePreSettlementStandardHelper {

    /**
     * 业务处理类
     */
    private static final PolicyGoalsTabStandardHandle policyGoalsTabHandle = new PolicyGoalsTabStandardHandle();

    
	public static final void rebateCalulate() {
    	// 更新返利目标的计算状态
    	policyGoalsTabHandle.updateRebateTargetCalculateStatus();
    	
        // The status update runs before this load, so any status it changes is already seen by the
        // calculatestatus filter; only audited targets with the required status are loaded, and an
        // empty result builds no tasks.
        QFilter qf = new QFilter("billstatus", "=", Status.AUDITED);
        qf.and("calculatestatus", "=", CalculateStatus.XUYAOJISUAN.toString());
    	DynamicObject[] targetArray = QueryUtil.load("occpic_rebatetarget", qf.toArray(), new String[] {});
    	
    	// 转为返利计算任务信息集合
    	RebateCalcTaskInfo[] rebateCalcTaskArray = buildRebateCalcTaskInfo(targetArray);
    	
    	// 调用返利引擎计算
    	for (RebateCalcTaskInfo rebateCalcTaskInfo : rebateCalcTaskArray) {
    		// Tasks run one after another; an exception from one stops the remaining tasks.
    		RebateEngine.execute(rebateCalcTaskInfo);
    	}
    }
    
    /**
     * A single target always forms one group, so index 0 of the wrapped call is its task; null
     * input returns null without reaching the grouping.
     */
    public static final RebateCalcTaskInfo buildRebateCalcTaskInfo(DynamicObject rebateTarget) {
    	if (rebateTarget == null) {
    		return null;
    	}
    	
		return buildRebateCalcTaskInfo(new DynamicObject[] { rebateTarget })[0];
    }
    
    /**
     * Builds one task per group from getCalculateTargetMap; null or empty input gives an empty
     * array.
     */
    public static final RebateCalcTaskInfo[] buildRebateCalcTaskInfo(DynamicObject[] rebateTargetArray) {
    	// 按返利政策、编辑时间分组返利目标
    	Map<String, List<DynamicObject>> targetMap = getCalculateTargetMap(rebateTargetArray);
    	
    	// 转为返利引擎参数：返利任务信息
    	List<RebateCalcTaskInfo> rebateCalcTaskList = new ArrayList<>(targetMap.size() * 10);
    	// Every group yields a task, even one whose targets all lack a rebate class, in which case
    	// none of the setters below are called on it.
    	for (List<DynamicObject> targetList : targetMap.values()) {
    		RebateCalcTaskInfo rebateCalcTaskInfo = new RebateCalcTaskInfo();
    		
    		for (DynamicObject target : targetList) {
    			DynamicObject rebateClass = target.getDynamicObject("rebateclass");
    			// Targets without a rebate class neither configure the task nor appear in its
    			// source target map.
    			if (rebateClass == null) {
    				continue;
    			}
    			
    			// 返利模型ID
    			if (rebateCalcTaskInfo.getRebateModelId() == null) {
    				// Each of the four task settings is set only while still null, so later
    				// targets in the group do not overwrite a value already set.
    				rebateCalcTaskInfo.setRebateModelId(DynamicObjectUtils.getDynamicObjectLPkValue(rebateClass, "rebatemodel"));
    			}
    			
    			// 返利对象（渠道/客户）
    			String rebateObject = rebateClass.getString("rebateobject");
    			if (rebateCalcTaskInfo.getRebateObjectField() == null) {
    				rebateCalcTaskInfo.setRebateObjectField(rebateObject);
    			}
    			
    			// KPI列表
    			if (rebateCalcTaskInfo.getKpiList() == null) {
    				// The KPI list comes from this one target's ladder entries, not from all
    				// targets in the group.
    				rebateCalcTaskInfo.setKpiList(buildKpiList(target));
    			}
    			
    			// 谓词匹配查询条件（暂时只需要表头条件）
    			if (rebateCalcTaskInfo.getQueryFilter() == null) {
    				QFilter qFilter = ConditionMatchHelper.buildConditionMatchHeaderFilter(target);
        			rebateCalcTaskInfo.setQueryFilter(qFilter);
    			}
    			
    			/*
    			 * 目标：map 对象值类型
    			 *   key: 返利对象编码（渠道/客户）；
    			 *   value: 返利目标ID
    			 */
    			if (RebateObject.CHANNEL.toString().equals(rebateObject)) {
    				// Keyed by the beneficiary channel or customer id as text, valued by target
    				// id. The test uses this target's own rebate object, while the task field
    				// keeps the first one set; an object that is neither channel nor customer adds
    				// no entry.
    				rebateCalcTaskInfo.getSrcTargets().put(String.valueOf(DynamicObjectUtils.getDynamicObjectLPkValue(target, "benifitchl")), target.getLong("id"));
    			} else if(RebateObject.CUSTOMER.toString().equals(rebateObject)) {
    				rebateCalcTaskInfo.getSrcTargets().put(String.valueOf(DynamicObjectUtils.getDynamicObjectLPkValue(target, "benifitcustomer")), target.getLong("id"));
    			}
    		}
    		
    		rebateCalcTaskList.add(rebateCalcTaskInfo);
    	}
    	
    	return rebateCalcTaskList.stream().toArray(RebateCalcTaskInfo[]::new);
    }
    
    /**
     * Scope ALL gives a single KPI from the header formula entries, GROUP one KPI per group; any
     * other or empty scope returns the empty list.
     */
    private static final List<Kpi> buildKpiList(DynamicObject target) {
    	String calScopeType = target.getString("calscopetype");
    	
    	List<Kpi> kpiList = new ArrayList<>(0);
    	if (CalScopeType.ALL.toString().equals(calScopeType)) {
    		// 返利计算维度：统一计算
    		kpiList = buildCalAllTargetKpiList(target);
    	} else if (CalScopeType.GROUP.toString().equals(calScopeType)) {
    		// 返利计算维度：按分组计算
    		kpiList = buildCalGroupTargetKpiList(target);
    	}
    	
    	return kpiList;
    }
    
	/**
	 * Needs a base calculation type, a positive ladder type id and at least one group entry;
	 * otherwise the list stays empty.
	 */
	private static final List<Kpi> buildCalGroupTargetKpiList(DynamicObject target) {
    	List<Kpi> kpiList = new ArrayList<>();
		
		String targetCalType = target.getString("targetcaltype"); // 基数计算方式
		long ladderTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "laddertype");
		
    	DynamicObjectCollection entries = target.getDynamicObjectCollection("itemformulaentity"); // 分组计算分录
		if (StringUtils.isNotEmpty(targetCalType) && ladderTypeId > 0 && !CollectionUtils.isEmpty(entries)) {
			// 按分组（group字段）分组（谓词匹配KPI条件实际就是对应的分组）
			Map<Object, List<DynamicObject>> map = entries.stream().collect(Collectors.groupingBy(r -> r.get("group")));
			
			// 分组对应的谓词
			Object[] conditonGroupIdArray = entries.stream().map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "conditongroup")).distinct().toArray();
			// Condition group ids are de-duplicated and loaded in one query that all groups then
			// share.
			Map<Object, DynamicObject> conditonGroupMap = QueryUtil.loadMap(conditonGroupIdArray, "ocdbd_conditongroup", new String[] {});
			
			// 每分组组建一个KPI
			for (Map.Entry<Object, List<DynamicObject>> entry : map.entrySet()) {
				// One KPI per distinct group value; groupingBy builds a HashMap, so KPI order is
				// not tied to entry order.
				Kpi kpi = new Kpi();
				// Only the first entry's condition group is used for the whole group, so a
				// different condition group on a later entry of that group has no effect.
				QFilter qFilter = ConditionMatchHelper.buildConditionMatchConditionGroupFilter(conditonGroupMap.get(DynamicObjectUtils.getDynamicObjectLPkValue(entry.getValue().get(0), "conditongroup")));
				kpi.setCondition(qFilter);
				kpi.setField(targetCalType);
				
				// The ladder type picks the ladder class, and for achievement and normal the base
				// type also matters. A base type other than amount or quantity leaves the KPI
				// without ladders, though it is still added.
				if (ladderTypeId == LadderTypeEnums.UNCONDITION.getTypeId()) {
					// 无条件
					addUnConditionalLadder2Kpi(kpi, entry.getValue(), "group", "itemrebateamount","itemrebatepercent","itemfixedamount");
				} else if (ladderTypeId == LadderTypeEnums.MBO.getTypeId()) {
					// MBO
					addManagementLadder2Kpi(kpi, entry.getValue(), "group", "itemrebateamount","itemrebatepercent","itemfixedamount");
				} else if (ladderTypeId == LadderTypeEnums.ACHIEVEMENT.getTypeId()) {
					// 达成率
					if (TargetCalType.BYAMOUNT.toString().equals(targetCalType)) {
						// Group entries pass "itemblamount", so each ladder takes its baseline
						// from its own entry, not from the target header.
						addAmountRateLadder2Kpi(kpi, target, entry.getValue(), "itemmaxachive", "itemminachive", "itemblamount", "group", "itemrebateamount","itemrebatepercent","itemfixedamount");
					} else if (TargetCalType.BYQTY.toString().equals(targetCalType)) {
						addQtyRateLadder2Kpi(kpi, target, entry.getValue(), "itemmaxachive", "itemminachive", "itemblqty", "group", "itemrebateamount","itemrebatepercent","itemfixedamount");
					} 
				} else if (ladderTypeId == LadderTypeEnums.NORMAL.getTypeId()) {
					// 普通计算
					if (TargetCalType.BYAMOUNT.toString().equals(targetCalType)) {
						addAmountLadder2Kpi(kpi, entry.getValue(), "itemmaxamount", "itemminamount",  "group", "itemrebateamount","itemrebatepercent","itemfixedamount");
					} else if (TargetCalType.BYQTY.toString().equals(targetCalType)) {
						addQtyLadder2Kpi(kpi, entry.getValue(), "itemmaxqty", "itemminqty", "group", "itemrebateamount","itemrebatepercent","itemfixedamount");
					} 
				}
				
				kpiList.add(kpi);
			}
		}
		
		return kpiList;
	}
    
	/**
	 * Returns at most one KPI: its condition comes from the target's item range and its ladders
	 * from formulaentity; an empty formulaentity still yields a KPI with no ladders.
	 */
	private static final List<Kpi> buildCalAllTargetKpiList(DynamicObject target) {
    	List<Kpi> kpiList = new ArrayList<>(1);
		
		String targetCalType = target.getString("targetcaltype"); // 基数计算方式
		long ladderTypeId = DynamicObjectUtils.getDynamicObjectLPkValue(target, "laddertype");
		
		if (StringUtils.isNotEmpty(targetCalType) && ladderTypeId > 0) {
			// 按梯度条件，无分组
			List<DynamicObject> entryList = target.getDynamicObjectCollection("formulaentity").stream().collect(Collectors.toList());
			Kpi kpi = new Kpi();
			
			// 按梯度条件，只需要设置表头条件
			QFilter qFilter = ConditionMatchHelper.buildConditionMatchItemRangeEntryFilter(target);
			kpi.setCondition(qFilter);
			kpi.setField(targetCalType);
			
			// Passing null as the group key below makes setBaseLadder skip the group number.
			if (ladderTypeId == LadderTypeEnums.UNCONDITION.getTypeId()) {
				// 无条件
				addUnConditionalLadder2Kpi(kpi, entryList, null, "rebateamount","rebatepercent","fixedamount");
			} else if (ladderTypeId == LadderTypeEnums.MBO.getTypeId()) {
				// MBO
				addManagementLadder2Kpi(kpi, entryList, null, "rebateamount", "rebatepercent", "fixedamount");
			} else if (ladderTypeId == LadderTypeEnums.ACHIEVEMENT.getTypeId()) {
				// 达成率
				if (TargetCalType.BYAMOUNT.toString().equals(targetCalType)) {
					// "baselineamount" matches the check in addAmountRateLadder2Kpi, so every
					// ladder here shares the header baseline. Example: a header baseline of 1000
					// with two entries gives two ladders both using 1000, each with its own min
					// and max achievement.
					addAmountRateLadder2Kpi(kpi, target, entryList, "maxachive", "minachive", "baselineamount", null, "rebateamount", "rebatepercent", "fixedamount");
				} else if (TargetCalType.BYQTY.toString().equals(targetCalType)) {
					addQtyRateLadder2Kpi(kpi, target, entryList, "maxachive", "minachive", "baselineqty", null, "rebateamount","rebatepercent","fixedamount");
				} 
			} else if (ladderTypeId == LadderTypeEnums.NORMAL.getTypeId()) {
				// 普通计算
				if (TargetCalType.BYAMOUNT.toString().equals(targetCalType)) {
					addAmountLadder2Kpi(kpi, entryList, "maxamount", "minamount",  null, "rebateamount","rebatepercent","fixedamount");
				} else if (TargetCalType.BYQTY.toString().equals(targetCalType)) {
					addQtyLadder2Kpi(kpi, entryList, "maxqty", "minqty", null, "rebateamount","rebatepercent","fixedamount");
				} 
			}
		
			kpiList.add(kpi);
		}
		
		return kpiList;
	}
    
    private static final void addUnConditionalLadder2Kpi(Kpi kpi, List<DynamicObject> entryList, String groupKey, String rebateAmountKey, String rebatePercentKey, String fixedAmountKey) {
		for (DynamicObject entry : entryList) {
			UnConditionalLadder ladder = new UnConditionalLadder();
			
			setBaseLadder(ladder, entry, groupKey, rebateAmountKey, rebatePercentKey, fixedAmountKey);

			kpi.addLadder(ladder);
		}
	}
	
	private static final void addManagementLadder2Kpi(Kpi kpi, List<DynamicObject> entryList, String groupKey, String rebateAmountKey, String rebatePercentKey, String fixedAmountKey) {
		for (DynamicObject entry : entryList) {
			ManagementLadder ladder = new ManagementLadder();
			
			setBaseLadder(ladder, entry, groupKey, rebateAmountKey, rebatePercentKey, fixedAmountKey);

			kpi.addLadder(ladder);
		}
	}
	
	private static final void addQtyLadder2Kpi(Kpi kpi, List<DynamicObject> entryList, String maxKey, String minKey, String groupKey, String rebateAmountKey, String rebatePercentKey, String fixedAmountKey) {
		for (DynamicObject entry : entryList) {
			// Arguments go min then max, the reverse of this method's maxKey, minKey parameter
			// order.
			QtyLadder qtyLadder = new QtyLadder(entry.getBigDecimal(minKey), entry.getBigDecimal(maxKey));
			
			setBaseLadder(qtyLadder, entry, groupKey, rebateAmountKey, rebatePercentKey, fixedAmountKey);

			kpi.addLadder(qtyLadder);
		}
	}
	
	private static final void addAmountLadder2Kpi(Kpi kpi, List<DynamicObject> entryList, String maxKey, String minKey, String groupKey, String rebateAmountKey, String rebatePercentKey, String fixedAmountKey) {
		for (DynamicObject entry : entryList) {
			AmountLadder amountLadder = new AmountLadder(entry.getBigDecimal(minKey), entry.getBigDecimal(maxKey));
			
			setBaseLadder(amountLadder, entry, groupKey, rebateAmountKey, rebatePercentKey, fixedAmountKey);

			kpi.addLadder(amountLadder);
		}
	}
	
	private static final void addQtyRateLadder2Kpi(Kpi kpi, DynamicObject target, List<DynamicObject> entryList, String maxKey, String minKey, String baselineKey, String groupKey, String rebateAmountKey, String rebatePercentKey, String fixedAmountKey) {
		for (DynamicObject entry : entryList) {
			// The baseline is read from the target header only when the key is exactly
			// "baselineqty"; any other key reads it from the entry.
			QtyRateLadder qtyRateLadder = new QtyRateLadder(("baselineqty".equals(baselineKey) ? target.getBigDecimal(baselineKey) : entry.getBigDecimal(baselineKey)), entry.getBigDecimal(minKey), entry.getBigDecimal(maxKey));
			
			setBaseLadder(qtyRateLadder, entry, groupKey, rebateAmountKey, rebatePercentKey, fixedAmountKey);

			kpi.addLadder(qtyRateLadder);
		}
	}
	
	private static final void addAmountRateLadder2Kpi(Kpi kpi, DynamicObject target, List<DynamicObject> entryList, String maxKey, String minKey, String baselineKey, String groupKey, String rebateAmountKey, String rebatePercentKey, String fixedAmountKey) {
		for (DynamicObject entry : entryList) {
			AmountRateLadder amountRateLadder = new AmountRateLadder(("baselineamount".equals(baselineKey) ? target.getBigDecimal(baselineKey) : entry.getBigDecimal(baselineKey)), entry.getBigDecimal(minKey), entry.getBigDecimal(maxKey));
			
			setBaseLadder(amountRateLadder, entry, groupKey, rebateAmountKey, rebatePercentKey, fixedAmountKey);

			kpi.addLadder(amountRateLadder);
		}
	}
	
	/**
	 * Copies group number, unit rebate, rebate point and fixed amount from the entry, skipping any
	 * whose key is null or empty; a null ladder or entry leaves things unchanged. Every caller
	 * passes all three amount keys, and only group mode passes a group key.
	 */
	private static final void setBaseLadder(AbstractLadder ladder, DynamicObject entry, String groupKey, String rebateAmountKey, String rebatePercentKey, String fixedAmountKey) {
		if (ladder == null || entry == null) {
			return;
		}
		
		if (StringUtils.isNotEmpty(groupKey)) {
			ladder.setGroupNo(entry.getInt(groupKey));
		}
		
		if (StringUtils.isNotEmpty(rebateAmountKey)) {
			ladder.setUnitrebate(entry.getBigDecimal(rebateAmountKey));
		}

		if (StringUtils.isNotEmpty(rebatePercentKey)) {
			ladder.setRebatepoint(entry.getBigDecimal(rebatePercentKey));
		}
		
		if (StringUtils.isNotEmpty(fixedAmountKey)) {
			ladder.setFixedamount(entry.getBigDecimal(fixedAmountKey));
		}
	}
    
    private static final Map<String, List<DynamicObject>> getCalculateTargetMap(DynamicObject[] targetArray) {
    	if (targetArray != null && targetArray.length > 0) {
    		// The key is the policy id text followed directly by the formatted modify time, e.g.
    		// policy 1001 gives "1001" plus that time. Targets of one policy with the same
    		// formatted time share a task.
    		return Arrays.stream(targetArray).collect(Collectors.groupingBy(r -> 
				String.valueOf(DynamicObjectUtils.getDynamicObjectLPkValue(r, "policy")) + DateUtil.getDateTimeFormat(r.getDate("modifytime"))
    		));
    	}
    	
    	// An empty map makes the builder return an empty array rather than null.
    	return new HashMap<>(0);
    }
}
