/*
 * Loads rebate base rows from occpibc_rebatebasetab for each query parameter and attaches them to
 * the entries of matching pre-relation models, then can split those entries by contract number.
 * queryRebateBaseData builds one filter per parameter with getQFilter, runs the query, and passes
 * the rows to fuseData, which picks pre-relations through getPreRelationByParam and appends each
 * row to the entries whose channel and product match. The caller's pre-relation list is shared
 * state, because its entries' rebate data lists are filled in place. splitByPo reads those lists,
 * so it only has work to do after queryRebateBaseData has filled them.
 */
package kd.occ.occpibc.business.handle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.occpibc.common.model.BenefitCustomerQueryParamModel;
import kd.occ.occpibc.common.model.PreRelationEntityModel;
import kd.occ.occpibc.common.model.PreRelationModel;
import kd.occ.occpibc.common.model.PreRelationQueryParamModel;

public class RebateBaseTabSearchHandle {
    /**
     * fuseData reads productno and the contract grouping reads contractno, so both must stay in
     * this field list.
     */
    private static final String REBATE_BASE_DATA_SELECT_FIELDS = "id,country,region,repoffice,channel,customer,linetype,currency,signentity," +
            "contractno,productno,price,orderqty,signqty,unit,qtytype,ata,pod,deliveryamount,createtime,enable,operator,unit.id";
    private static final PretCorresHandle pretCorresHandle = new PretCorresHandle();

    /**
     * Returns the queried rows of all parameters in parameter order, while the same rows are also
     * attached to preRelations. An empty parameter list gives an empty collection and leaves
     * preRelations untouched.
     */
    public DynamicObjectCollection queryRebateBaseData(List<PreRelationQueryParamModel> preRelationQueryParamModels
            , List<PreRelationModel> preRelations) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (PreRelationQueryParamModel param : preRelationQueryParamModels) {
            BenefitCustomerQueryParamModel benefitCustomer = param.getBenefitCustomer();
            QFilter qf = getQFilter(param, benefitCustomer);
            DynamicObjectCollection rebateBaseDatas =
                    QueryServiceHelper.query("occpibc_rebatebasetab", REBATE_BASE_DATA_SELECT_FIELDS, qf.toArray());
            fuseData(param, rebateBaseDatas, preRelations);
            result.addAll(rebateBaseDatas);
        }
        return result;
    }

    /**
     * All conditions are ANDed. When getMaxRowId returns a positive id for the policy goal, only
     * rows with a larger id are fetched: a maximum of 500 skips ids up to 500. Zero or less adds
     * no id bound.
     */
    private QFilter getQFilter(PreRelationQueryParamModel param, BenefitCustomerQueryParamModel benefitCustomer) {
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
        // Product models are mapped to offering ids by OfferingHandle, and productno must be one
        // of them.
        qf.and("productno", "in", OfferingHandle.getOfferings(productModelIds));
        qf.and("qtytype", "=", param.getChildType());
        qf.and("linetype", "in", param.getPackageOrder());
        qf.and("currency", "=", param.getPolicyCurrency());
        qf.and("signentity", "=", param.getContractSubject());
        // Country number CN filters the date range on pod, and any other country filters it on
        // ata. Both bounds are inclusive.
        if(param.getCountry() != null && param.getCountryNumber().equals("CN")) {
            qf.and("pod",">=", param.getDateStart());
            qf.and("pod", "<=", param.getDateEnd());
        } else {
            qf.and("ata",">=", param.getDateStart());
            qf.and("ata", "<=", param.getDateEnd());
        }
        return qf;
    }

    private void fuseData(PreRelationQueryParamModel param, DynamicObjectCollection rebateBaseDatas,
                          List<PreRelationModel> preRelations) {
        BenefitCustomerQueryParamModel benefitCustomer = param.getBenefitCustomer();
        Long benefitChannelId = benefitCustomer.getBenefitChannelId();
        // A row is added to every matching entry across all selected pre-relations, so one row can
        // sit in several entries. Rows with no match appear only in the returned collection.
        for (DynamicObject rebateBaseData : rebateBaseDatas) {
            Long productNo = rebateBaseData.getLong("productno");
            // The selection depends only on param, so every row sees the same list. When that list
            // is empty, the row is attached nowhere.
            List<PreRelationModel> preRelationByPolicyGoals = getPreRelationByParam(param, preRelations);
            if(CollectionUtils.isEmpty(preRelationByPolicyGoals)) {
                continue;
            }
            for (PreRelationModel preRelationByPolicyGoal : preRelationByPolicyGoals) {
                List<PreRelationEntityModel> pretRelationEntityModels = preRelationByPolicyGoal.getPretRelationEntityModels();
                for (PreRelationEntityModel pretRelationEntityModel : pretRelationEntityModels) {
                    if(benefitChannelId.equals(pretRelationEntityModel.getCustomerChanelId())
                            && productNo.equals(pretRelationEntityModel.getProductNumberId())) {
                        pretRelationEntityModel.getRebateBaseDatas().add(rebateBaseData);
                    }
                }
            }
        }
    }

    /**
     * Keeps pre-relations whose policy and sign customer channel equal the parameter's, and whose
     * target start and end times equal dateStart and dateEnd exactly. compareTo must return 0, so
     * times one millisecond apart do not match. A null in any of these four pre-relation fields
     * excludes the pre-relation.
     */
    private List<PreRelationModel> getPreRelationByParam(PreRelationQueryParamModel param, List<PreRelationModel> preRelations) {
        List<PreRelationModel> result = new ArrayList<>();
        Long policy = param.getPolicy();
        Long signCustomerChannel = param.getSignCustomerChannel();
        Date dateEnd = param.getDateEnd();
        Date dateStart = param.getDateStart();

        for (PreRelationModel preRelation : preRelations) {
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
    public void splitByPo(List<PreRelationModel> preRelations) {
        // Clones are gathered in tempList and appended only after the inner loop, so the list
        // being iterated is not modified mid-loop. The clones therefore land at the end of the
        // list and are not split again in this pass.
        for (PreRelationModel preRelation : preRelations) {
            List<PreRelationEntityModel> pretRelationEntityModels = preRelation.getPretRelationEntityModels();
            List<PreRelationEntityModel> tempList = new ArrayList<>();
            for (PreRelationEntityModel pretRelationEntityModel : pretRelationEntityModels) {
                List<DynamicObject> rebateBaseDatas = pretRelationEntityModel.getRebateBaseDatas();
                if(CollectionUtils.isEmpty(rebateBaseDatas)) {
                    continue;
                }
                Map<String, List<DynamicObject>> map = groupByContractNo(rebateBaseDatas);
                List<PreRelationEntityModel> entryModels = createEntryModel(map, pretRelationEntityModel);
                tempList.addAll(entryModels);
            }
            pretRelationEntityModels.addAll(tempList);
        }
    }

    /**
     * 按契约号拆分分录：第一个契约号沿用原分录，其余契约号克隆出新分录并返回
     */
    private List<PreRelationEntityModel> createEntryModel(Map<String, List<DynamicObject>> rebateBaseDataMap,
                                                          PreRelationEntityModel pretRelationEntityModel) {
        // Key order comes from a HashMap, so which contract number stays on the original entry is
        // not fixed. Example: groups A with two rows and B with one row leave one group on the
        // original entry and produce one clone holding the other, so the returned list has one
        // element. A map with a single key returns an empty list.
        List<PreRelationEntityModel> list = new ArrayList<>();
        List<String> listKey = new ArrayList<String>(rebateBaseDataMap.keySet());
        for (int i = 0; i < listKey.size(); i++) {
            if(i == 0) {
                pretRelationEntityModel.setRebateBaseDatas(rebateBaseDataMap.get(listKey.get(i)));
                pretRelationEntityModel.setContractNo(listKey.get(i));
            } else {
                try {
                    PreRelationEntityModel model = pretRelationEntityModel.clone();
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
     * Rows with equal contractno strings share one list, and each list keeps the rows in input
     * order.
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
