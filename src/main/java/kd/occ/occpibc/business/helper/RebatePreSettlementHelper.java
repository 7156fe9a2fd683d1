/*
 * Runs one pre-rebate pass over a single mutable list of PreRelationModel. It loads policy goals,
 * builds relation models and query parameters from them, fetches matching rebate base data, merges
 * in relation records already saved for those policies, prunes models without base data, and folds
 * together headers sharing policy, signing channel and target dates. It then calculates and saves
 * inside one transaction. Each handle call sees the changes the earlier ones made to that list,
 * and the five handles are static, so every instance shares them.
 */
package kd.occ.occpibc.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.occpibc.business.handle.PolicyGoalsTabHandle;
import kd.occ.occpibc.business.handle.PretCorresHandle;
import kd.occ.occpibc.business.handle.PretRelationTabHandle;
import kd.occ.occpibc.business.handle.RebateBaseTabSearchHandle;
import kd.occ.occpibc.business.handle.RebateCalcHandle;
import kd.occ.occpibc.common.model.PreRelationEntityModel;
import kd.occ.occpibc.common.model.PreRelationModel;
import kd.occ.occpibc.common.model.PreRelationQueryParamModel;

/**
 * 针对预返利计算的工具类
 */
public class RebatePreSettlementHelper {

    /**
     * 业务处理类
     */
    private static final RebateBaseTabSearchHandle rebateBaseTabSearchHandle = new RebateBaseTabSearchHandle();
    /**
     * Like the field above, created once when the class is initialised and reused by every call to
     * rebatePreProcess.
     */
    private static final PretRelationTabHandle pretRelationTabHandle = new PretRelationTabHandle();
    private static final RebateCalcHandle rebateCalcHandle = new RebateCalcHandle();
    private static final PolicyGoalsTabHandle policyGoalsTabHandle = new PolicyGoalsTabHandle();
    private static final PretCorresHandle pretCorresHandle = new PretCorresHandle();


    /**
     * 预返利执行计算的逻辑外层方法
     */
    public boolean rebatePreProcess() {
        // Returns true when there is nothing to calculate: no policy goals, no rebate base data,
        // or no relation left after filtering. Otherwise returns txSave's result, which is either
        // true or an exception.
        //查询政策目标
        List<DynamicObject> policys = policyGoalsTabHandle.queryPolicyGoals();
        if (CollectionUtils.isEmpty(policys)) {
            return true;
        }
        //根据政策目标构建预返利关系模型
        List<PreRelationModel> preRelations = policyGoalsTabHandle.constructEntryModel(policys);
        //通过政策的表头参数组建查询的参数结构体
        List<PreRelationQueryParamModel> preRelationQueryParamModels = policyGoalsTabHandle.constructParam(policys);
        //通过上述的查询条件获取到满足条件的返利基数集合
        DynamicObjectCollection rebateBaseData = rebateBaseTabSearchHandle.queryRebateBaseData(preRelationQueryParamModels, preRelations);
        if (CollectionUtils.isEmpty(rebateBaseData)) {
            return true;
        }
        // Reached only when base data was found; the policy ids below are read from the list after
        // this call.
        rebateBaseTabSearchHandle.splitByPo(preRelations);
        //获取到了所有的政策id
        List<Long> policyIds = preRelations.stream().map(PreRelationModel::getRebatePolicy).collect(Collectors.toList());
        //查询已有的预返利关系
        DynamicObject[] oldPreRelations = pretRelationTabHandle.searchByPolicy(policyIds);
        //把已有的预返利关系转换到模型中
        pretRelationTabHandle.conversionToModel(oldPreRelations, preRelations);
        //移除没有返利基数的数据
        removeUselessData(preRelations);
        // After removeUselessData every remaining model has at least one entity model with base
        // data, which lets summaryHeader append entity lists without meeting an empty header.
        if (CollectionUtils.isEmpty(preRelations)) {
            return true;
        }
        //按返利政策+签约对象+生效日期+失效日期合并表头
        preRelations = summaryHeader(preRelations);
        //计算
        rebateCalcHandle.rebateAutomatic(preRelations);
        //事务保存
        return txSave(preRelations, oldPreRelations);
    }

    /**
     * Both saves share the transaction from TX.required(); any Throwable from either marks it for
     * rollback before being rethrown, so a failure in savePretCorres also undoes saveByModel. The
     * result is only ever true.
     */
    private boolean txSave(List<PreRelationModel> preRelations, DynamicObject[] oldPreRelations) {
        boolean result;
        try (TXHandle h = TX.required()) {
            try {
                pretRelationTabHandle.saveByModel(preRelations, oldPreRelations);
                pretCorresHandle.savePretCorres(preRelations);
                result = true;
            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            }
        }
        return result;
    }

    /**
     * Groups models by policy, signing channel, target start and target end, and folds each group
     * into its first model; models missing any of the four values are dropped. Example: two models
     * with policy 10, channel 20 and equal dates share the key "10_20" followed by both date
     * strings. Output order follows HashMap iteration, not input order.
     */
    private List<PreRelationModel> summaryHeader(List<PreRelationModel> preRelations) {
        Map<String, List<PreRelationModel>> keyMap = new HashMap<>();
        for (PreRelationModel preRelation : preRelations) {
            //获取到政策、签约渠道、生效日期、失效日期
            Long rebatePolicy = preRelation.getRebatePolicy();
            Long signCustomer = preRelation.getSignCustomerChannel();
            Date targetStartTime = preRelation.getTargetStartTime();
            Date targetDndTime = preRelation.getTargetDndTime();
            if (rebatePolicy != null && signCustomer != null && targetStartTime != null && targetDndTime != null) {
                //得到这个根据政策对象、签约类型、生效时间、失效时间分组的key
                String key = rebatePolicy.toString().concat("_").concat(signCustomer.toString()).concat(targetStartTime.toString()).concat(targetDndTime.toString());
                //如果这个key不在map中，就直接new一个集合，并且加入到map中，反之则就直接往集合中增加就好了
                if (keyMap.get(key) == null) {
                    List<PreRelationModel> tempList = new ArrayList<>();
                    tempList.add(preRelation);
                    keyMap.put(key, tempList);
                } else {
                    keyMap.get(key).add(preRelation);
                }
            }
        }
        // Every model lacked a key value, so the caller receives null rather than an empty list.
        if (CollectionUtils.isEmpty(keyMap)) {
            return null;
        }
        List<PreRelationModel> resultList = new ArrayList<>();
        for (Map.Entry<String, List<PreRelationModel>> entry : keyMap.entrySet()) {
            //同一分组下的关系模型
            List<PreRelationModel> relationModels = entry.getValue();
            // The first model of a group is reused and mutated; the others are discarded once
            // their entity models are copied over.
            if (!CollectionUtils.isEmpty(relationModels) && relationModels.size() > 1) {
                //以第一个关系模型作为汇总结果
                PreRelationModel resultRelationModel = relationModels.get(0);
                //定义总共的关系实体模型的集合
                List<PreRelationEntityModel> resultPretRelationEntityModels = new ArrayList<>();
                //遍历分组内的关系模型
                for (PreRelationModel relationModel : relationModels) {
                    //汇总每个关系模型下的关系实体模型
                    List<PreRelationEntityModel> pretRelationEntityModels = relationModel.getPretRelationEntityModels();
                    // The loop also visits the first model, so its own entities head the merged
                    // list.
                    resultPretRelationEntityModels.addAll(pretRelationEntityModels);
                }
                resultRelationModel.setPretRelationEntityModels(resultPretRelationEntityModels);
                resultList.add(resultRelationModel);
            } else if (!CollectionUtils.isEmpty(relationModels)) {
                PreRelationModel resultRelationModel = relationModels.get(0);
                resultList.add(resultRelationModel);
            }
        }

        return resultList;
    }

    /* 这里所做的就是去移除那些没有返利基数的模型或者是一个关系实体的信息都没有的信息，这些单据是没有意义的 */
    private void removeUselessData(List<PreRelationModel> preRelations) {
        //遍历每一张表头
        for (int i = 0; i < preRelations.size(); i++) {
            // Counts entity models that still carry base data. Removal is by index, followed by a
            // decrement, so the element shifted into the freed slot is checked next. Example: with
            // [A without entities, B], A is removed at i=0, i becomes -1, and the loop increments
            // back to 0 to check B.
            int useNum = 0;
            //获取到预返利关系的实体模型集合
            List<PreRelationEntityModel> pretRelationEntityModels = preRelations.get(i).getPretRelationEntityModels();
            //如果这个实体为空，就直接去删除这个表头
            if (CollectionUtils.isEmpty(pretRelationEntityModels)) {
                if (i >= 0) {
                    preRelations.remove(i);
                    i--;
                    // Skips the useNum check below, which would otherwise remove again using the
                    // already decremented index.
                    continue;
                }
            } else {
                //遍历实体，有返利基数的计数，没有的移除
                for (int j = 0; j < pretRelationEntityModels.size(); j++) {
                    List<DynamicObject> rebateBaseDatas = pretRelationEntityModels.get(j).getRebateBaseDatas();
                    if (CollectionUtils.isEmpty(rebateBaseDatas)) {
                        pretRelationEntityModels.remove(j);
                        j--;
                    } else {
                        useNum++;
                    }
                }
            }
            /* 如果这条表头总共有用的实体数为0，没有一条数据，直接删除表头 */
            if (i >= 0 && useNum == 0) {
                preRelations.remove(i);
                i--;
            }
        }
    }

}
