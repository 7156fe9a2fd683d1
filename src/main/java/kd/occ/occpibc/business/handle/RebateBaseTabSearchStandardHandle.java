/*
 * Loads rebate base rows from occpibc_rebatebasetab per query parameter, matching them by material
 * rather than product number, and attaches them to pre-relation entries. queryRebateBaseData
 * builds a filter with getQFilter, runs the query, and fuseData appends each row to the entries of
 * pre-relations chosen by getPreRelationByParam whose customer channel and material match. Only
 * rows whose enable field equals "1" are read. The entries of the caller's preRelations list are
 * filled in place, and splitByPo must run after that to split them by contract number through
 * groupByContractNo and createEntryModel.
 */
package kd.occ.occpibc.business.handle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.occpibc.common.model.sd.BenefitCustomerQueryParamSDModel;
import kd.occ.occpibc.common.model.sd.PreRelationEntitySDModel;
import kd.occ.occpibc.common.model.sd.PreRelationQueryParamSDModel;
import kd.occ.occpibc.common.model.sd.PreRelationSDModel;

public class RebateBaseTabSearchStandardHandle {
    /**
     * material is selected because both the filter and the match in fuseData use it, and
     * contractno feeds the grouping in splitByPo.
     */
    private static final String REBATE_BASE_DATA_SELECT_FIELDS = "id,country,region,repoffice,channel,customer,linetype,currency,signentity," +
            "contractno,productno,price,orderqty,signqty,unit,qtytype,ata,pod,deliveryamount,createtime,enable,operator,unit.id,material";
    private static final PretCorresStandardHandle pretCorresHandle = new PretCorresStandardHandle();

    /**
     * Returns all queried rows in parameter order, and as a side effect adds them to the matching
     * entries of preRelations. An empty parameter list returns an empty collection.
     */
    public DynamicObjectCollection queryRebateBaseData(List<PreRelationQueryParamSDModel> preRelationQueryParamSDModels
            , List<PreRelationSDModel> preRelations) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (PreRelationQueryParamSDModel param : preRelationQueryParamSDModels) {
            BenefitCustomerQueryParamSDModel benefitCustomer = param.getBenefitCustomer();
            QFilter qf = getQFilter(param, benefitCustomer);
            DynamicObjectCollection rebateBaseDatas =
                    QueryServiceHelper.query("occpibc_rebatebasetab", REBATE_BASE_DATA_SELECT_FIELDS, qf.toArray());
            fuseData(param, rebateBaseDatas, preRelations);
            result.addAll(rebateBaseDatas);
        }
        return result;
    }

    /**
     * Conditions are ANDed. A positive maximum row id from getMaxRowId for the policy goal
     * restricts the query to larger ids: with 500, only ids above 500 are read. Zero or less adds
     * no bound.
     */
    private QFilter getQFilter(PreRelationQueryParamSDModel param, BenefitCustomerQueryParamSDModel benefitCustomer) {
        QFilter qf = new QFilter("country", "=", param.getCountry());
        Long policyGoal = param.getPolicyGoalId();
        Long maxRowId = pretCorresHandle.getMaxRowId(policyGoal);
        if(maxRowId > 0) {
            qf.and("id", ">", maxRowId);
        }
        qf.and("region", "=", param.getRegion());
        qf.and("repoffice", "=", param.getRepOffice());
        qf.and("channel", "=", benefitCustomer.getBenefitChannelId());
        qf.and("customer", "=", benefitCustomer.getBenefitCustomer());
        List<Long> productModelIds = param.getProductModels();
        Set<Long> materialIdSet = param.getMaterialIdSet();
        // Materials looked up for the product models are added to the set returned by
        // getMaterialIdSet, and material must be in that combined set. Example: a set of 1 and 2
        // plus looked-up 2 and 3 filters on 1, 2 and 3.
        materialIdSet.addAll(MaterialStandardHandle.getMaterials(productModelIds));
        qf.and("material", "in", materialIdSet);
        qf.and("qtytype", "=", param.getChildType());
        qf.and("linetype", "in", param.getPackageOrder());
        qf.and("currency", "=", param.getPolicyCurrency());
        qf.and("signentity", "=", param.getContractSubject());
        // CN uses pod for the inclusive date range, and every other country number uses ata.
        if(param.getCountry() != null && param.getCountryNumber().equals("CN")) {
            qf.and("pod",">=", param.getDateStart());
            qf.and("pod", "<=", param.getDateEnd());
        } else {
            qf.and("ata",">=", param.getDateStart());
            qf.and("ata", "<=", param.getDateEnd());
        }
        qf.and("enable", "=", "1");
        return qf;
    }

    private void fuseData(PreRelationQueryParamSDModel param, DynamicObjectCollection rebateBaseDatas,
                          List<PreRelationSDModel> preRelations) {
        BenefitCustomerQueryParamSDModel benefitCustomer = param.getBenefitCustomer();
        Long benefitChannelId = benefitCustomer.getBenefitChannelId();
        // Each row goes to every entry, across all selected pre-relations, whose customer channel
        // equals the benefit channel and whose material equals the row's material. A row can
        // therefore land in several entries, or in none.
        for (DynamicObject rebateBaseData : rebateBaseDatas) {
            Long material = rebateBaseData.getLong("material");
            // This list depends only on param, so it is the same for every row. If it is empty, no
            // row of this parameter is attached.
            List<PreRelationSDModel> preRelationByPolicyGoals = getPreRelationByParam(param, preRelations);
            if(CollectionUtils.isEmpty(preRelationByPolicyGoals)) {
                continue;
            }
            for (PreRelationSDModel preRelationByPolicyGoal : preRelationByPolicyGoals) {
                List<PreRelationEntitySDModel> pretRelationEntityModels = preRelationByPolicyGoal.getPretRelationEntityModels();
                for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                    if(benefitChannelId.equals(pretRelationEntityModel.getCustomerChanelId())
                            && material.equals(pretRelationEntityModel.getMaterial())) {
                        pretRelationEntityModel.getRebateBaseDatas().add(rebateBaseData);
                    }
                }
            }
        }
    }

    /**
     * A pre-relation qualifies only when its policy, sign customer channel, target start time and
     * target end time are non-null and equal the parameter's values. Dates must compare as exactly
     * equal, to the millisecond.
     */
    private List<PreRelationSDModel> getPreRelationByParam(PreRelationQueryParamSDModel param, List<PreRelationSDModel> preRelations) {
        List<PreRelationSDModel> result = new ArrayList<>();
        Long policy = param.getPolicy();
        Long signCustomerChannel = param.getSignCustomerChannel();
        Date dateEnd = param.getDateEnd();
        Date dateStart = param.getDateStart();

        for (PreRelationSDModel preRelation : preRelations) {
            Long rebatePolicy = preRelation.getRebatePolicy();
            Long signCustomer = preRelation.getSignCustomerChannel();
            Date targetStartTime = preRelation.getTargetStartTime();
            Date targetDndTime = preRelation.getTargetDndTime();
            if(rebatePolicy == null
                    || !rebatePolicy.equals(policy)
                    || signCustomer == null
                    || !signCustomer.equals(signCustomerChannel)
                    || targetStartTime == null
                    || (targetStartTime.compareTo(dateStart) != 0)
                    || targetDndTime == null
                    || (targetDndTime.compareTo(dateEnd) != 0)) {
                continue;
            }
            result.add(preRelation);
        }

        return result;
    }

    /**
     * 同契约号拆分
     */
    public void splitByPo(List<PreRelationSDModel> preRelations) {
        // Clones are collected in tempList and added after the inner loop, so iteration never runs
        // over a list that is growing. The appended clones are not visited again.
        for (PreRelationSDModel preRelation : preRelations) {
            List<PreRelationEntitySDModel> pretRelationEntityModels = preRelation.getPretRelationEntityModels();
            List<PreRelationEntitySDModel> tempList = new ArrayList<>();
            for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                List<DynamicObject> rebateBaseDatas = pretRelationEntityModel.getRebateBaseDatas();
                if(CollectionUtils.isEmpty(rebateBaseDatas)) {
                    continue;
                }
                Map<String, List<DynamicObject>> map = groupByContractNo(rebateBaseDatas);
                List<PreRelationEntitySDModel> entryModels = createEntryModel(map, pretRelationEntityModel);
                tempList.addAll(entryModels);
            }
            pretRelationEntityModels.addAll(tempList);
        }
    }

    /**
     * 按契约号拆分分录：第一个契约号沿用原分录，其余契约号克隆出新分录并返回
     */
    private List<PreRelationEntitySDModel> createEntryModel(Map<String, List<DynamicObject>> rebateBaseDataMap,
                                                            PreRelationEntitySDModel pretRelationEntityModel) {
        // The first key of the HashMap's unspecified order stays on the original entry, and each
        // further key gets a clone carrying its contract number and rows. Example: three contract
        // numbers yield the updated original plus a returned list of two clones.
        List<PreRelationEntitySDModel> list = new ArrayList<>();
        List<String> listKey = new ArrayList<String>(rebateBaseDataMap.keySet());
        for (int i = 0; i < listKey.size(); i++) {
            if(i == 0) {
                pretRelationEntityModel.setRebateBaseDatas(rebateBaseDataMap.get(listKey.get(i)));
                pretRelationEntityModel.setContractNo(listKey.get(i));
            } else {
                try {
                    PreRelationEntitySDModel model = pretRelationEntityModel.clone();
                    model.setContractNo(listKey.get(i));
                    model.setRebateBaseDatas(rebateBaseDataMap.get(listKey.get(i)));
                    list.add(model);
                } catch (CloneNotSupportedException e) {

                }
            }
        }
        return list;
    }

    /**
     * Groups rows by contractno, keeping input order within each group, so rows with equal
     * contract numbers end up in one list.
     */
    private Map<String, List<DynamicObject>> groupByContractNo(List<DynamicObject> rebateBaseDatas) {
        Map<String, List<DynamicObject>> map = new HashMap<>();
        for (DynamicObject rebateBaseData : rebateBaseDatas) {
            String contractno = rebateBaseData.getString("contractno");
            if(map.get(contractno) == null) {
                List<DynamicObject> list = new ArrayList<>();
                list.add(rebateBaseData);
                map.put(contractno, list);
            } else {
                List<DynamicObject> dynamicObjects = map.get(contractno);
                dynamicObjects.add(rebateBaseData);
            }
        }
        return map;
    }

}
