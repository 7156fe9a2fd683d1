/*
 * Prepares rebate-target records (occpic_rebatetarget) for a pre-calculation run and writes a flag
 * back to them afterwards. updateRebateTargetCalculateStatus marks targets whose date window
 * contains the current time as needing calculation, and queryPolicyGoals then loads the audited
 * targets in that status with their header, signing-customer, product-range and formula fields.
 * constructEntryModel and constructParam each turn every loaded target into one model per
 * signing-customer row. The product range becomes material ids in one of two ways, chosen by
 * isrealtime: through category id lists read from HorizontChildCache, or through the sub-entry
 * product models. constructParam clears that cache when it finishes, and writeBackById sets
 * presettle on the targets it is given.
 */
package kd.occ.occpibc.business.handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.handle.HorizontChildCache;
import kd.occ.ocbase.common.enums.occpic.CalculateStatus;
import kd.occ.ocbase.common.status.Status;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occpibc.common.model.sd.BenefitCustomerQueryParamSDModel;
import kd.occ.occpibc.common.model.sd.PreRelationEntitySDModel;
import kd.occ.occpibc.common.model.sd.PreRelationQueryParamSDModel;
import kd.occ.occpibc.common.model.sd.PreRelationSDModel;
import kd.occ.occpibc.common.model.sd.RebateFormula;

/**
 * @Description: 对应核心单据 - 目标tab, 返点条目 <br>
 * 逻辑调用类
 **/
public class PolicyGoalsTabStandardHandle {

    /**
     * 查询策略目标时选择的字段。
     */
    private static final String POLICY_GOALS_SELECT_FIELDS = "id,"//
            + "policy,country,areadept,rptoffice,kpi.childtype,currency,"//
            + "signparty,starttime,endtime,salesattr,chlfirstclassid,chlsecclass,kpi.inspiretype,"//
            + "kpi.targetcaltype,settleperiod,benifitchl,benifitcustomer,isrealtime,kpi.laddertype,"//
            + "highestpercent,rebatetype,baselineamount,baselineqty";

    /**
     * 查询策略目标包含签约客户的细分单据体时，选择的字段。
     */
    private static final String POLICY_GOALS_SELECT_CUSTOMER_FIELDS = "signcustentity,"//
            + "signcustentity.schannelfirstclass,signcustentity.schannelsecclass,"//
            + "signcustentity.signcustomer,signcustentity.signchannel";

    /**
     * 查询策略目标包含产品范围的单据体时，选择的字段。
     */
    private static final String POLICY_GOALS_SELECT_PRODUCT_FIELDS = "itemclassentity,"//
            + "itemclassentity.productmodel,itemclassentity.item,itemclassentity.material,"//
            + "firstclass,secondclass,thirdclass,fourthclass,productmodel,"//
            + "itemclassentity.subentryentity,subentryentity.subproductmodel,subfourthclass,subthirdclass,subsecondclass,subfirstclass";

    /**
     * 查询策略目标包含返点公式的单据体时，选择的字段。
     */
    private static final String POLICY_GOALS_SELECT_FORMULA = "formulaentity.id," //
            + "formulaentity.seq,formulaentity.minamount,formulaentity.maxamount," //
            + "formulaentity.rebatepercent,formulaentity.level,formulaentity.rebateamount,formulaentity.minachive," //
            + "formulaentity.maxachive,formulaentity.minqty,formulaentity.maxqty,formulaentity.fixedamount";


    /**
     * 前置处理。
     */
    public final void updateRebateTargetCalculateStatus() {
        // One timestamp is read once and used for both ends of the window, so a target is picked
        // up when starttime <= now <= endtime.
        Date now = KDDateUtils.now();
        // Targets already in XUYAOJISUAN, JISUANJIESHU or SHOUGONGJIESHU are left alone. Every
        // other target in the window, whatever its current status, is switched to XUYAOJISUAN
        // below.
        QFilter qf = new QFilter("calculatestatus", "not in",
                new Object[]{CalculateStatus.XUYAOJISUAN.toString(), CalculateStatus.JISUANJIESHU.toString(),
                        CalculateStatus.SHOUGONGJIESHU.toString()});
        qf.and("endtime", ">=", now);
        qf.and("starttime", "<=", now);
        // Only calculatestatus is selected, which is enough to set and save that one field.
        DynamicObject[] rebateTargetArray =
                BusinessDataServiceHelper.load("occpic_rebatetarget", "calculatestatus", qf.toArray());
        // When nothing matches, no save is issued.
        if (rebateTargetArray != null && rebateTargetArray.length > 0) {
            for (DynamicObject rebateTarget : rebateTargetArray) {
                rebateTarget.set("calculatestatus", CalculateStatus.XUYAOJISUAN.toString());
            }
            SaveServiceHelper.save(rebateTargetArray);
        }
    }

    /**
     * 查询有效的核心单据数据。
     *
     * @return 查询结果。
     */
    public List<DynamicObject> queryPolicyGoals() {
        // Status.AUDITED plus XUYAOJISUAN means this method only returns targets that
        // updateRebateTargetCalculateStatus, or some other code, has already flagged.
        QFilter qf = new QFilter("billstatus", "=", Status.AUDITED);
        qf.and("calculatestatus", "=", CalculateStatus.XUYAOJISUAN.toString());
        // Field list covering the header, the signcustentity rows, the itemclassentity rows with
        // their nested subentryentity rows, and formulaentity. The construct methods read only
        // fields listed here, so any field they start to use must be added to this string.
        String param = "id,"//
                + "policy,country,areadept,rptoffice,kpi.childtype,currency,"//
                + "signparty,starttime,endtime,salesattr,chlfirstclassid,chlsecclass,kpi.inspiretype,"//
                + "kpi.targetcaltype,settleperiod,benifitchl,benifitcustomer,isrealtime,kpi.laddertype,"//
                + "highestpercent,rebatetype,baselineamount,baselineqty,"//
                + "signcustentity,signcustentity.schannelfirstclass,signcustentity.schannelsecclass,"//
                + "signcustentity.signcustomer,signcustentity.signchannel,"//
                + "itemclassentity,itemclassentity.productmodel,itemclassentity.item,itemclassentity.material,"//
                + "firstclass,secondclass,thirdclass,fourthclass,productmodel,"//
                + "itemclassentity.subentryentity,subentryentity.subproductmodel,subfourthclass,subthirdclass,subsecondclass,subfirstclass,"//
                + "formulaentity.id,formulaentity.seq,formulaentity.minamount,formulaentity.maxamount,"//
                + "formulaentity.rebatepercent,formulaentity.level,formulaentity.rebateamount,formulaentity.minachive,"//
                + "formulaentity.maxachive,formulaentity.minqty,formulaentity.maxqty,formulaentity.fixedamount";
        DynamicObject[] policyGoalsCollection =
                BusinessDataServiceHelper.load("occpic_rebatetarget", param, qf.toArray());
        // Arrays.asList returns a fixed-size list backed by the loaded array, so callers can
        // replace elements but cannot add or remove them.
        return Arrays.asList(policyGoalsCollection);
    }

    /**
     * 根据从数据库查询的核心单据数据，构造预核算逻辑需要的数据。
     *
     * @param policyGoals
     *            核心单据数据。
     * @return 预核算逻辑需要的数据。
     */
    public List<PreRelationSDModel> constructEntryModel(List<DynamicObject> policyGoals) {
        // Results from all targets are flattened into one list. A target with N signing-customer
        // rows adds N models.
        List<PreRelationSDModel> preRelations = new ArrayList<>();
        for (DynamicObject policyGoal : policyGoals) {
            List<PreRelationSDModel> relationModels = constructEntry(policyGoal);
            preRelations.addAll(relationModels);
        }
        return preRelations;
    }

    /**
     * 根据从数据库查询的核心单据数据，构造预核算逻辑分段执行需要的数据。
     *
     * @param policyGoals
     *            核心单据数据。
     * @return 预核算逻辑分段执行需要的数据。
     */
    public List<PreRelationQueryParamSDModel> constructParam(List<DynamicObject> policyGoals) {
        List<PreRelationQueryParamSDModel> paramList = new ArrayList<>();
        for (DynamicObject policyGoal : policyGoals) {
            // The ids are read once per target and shared by every param built from that target's
            // signing-customer rows.
            Long policyGoalId = policyGoal.getLong("id");
            Long rebatepolicy = policyGoal.getLong("policy.id");
            Long benifitCustomer = policyGoal.getLong("benifitcustomer.id");
            Long benifitChl = policyGoal.getLong("benifitchl.id");

            final DynamicObjectCollection signCustomers = policyGoal.getDynamicObjectCollection("signcustentity");
            // A target with no signcustentity rows contributes no params.
            for (DynamicObject signCustomer : signCustomers) {
                PreRelationQueryParamSDModel param = new PreRelationQueryParamSDModel();
                param.setPolicy(rebatepolicy);
                param.setPolicyGoalId(policyGoalId);
                // Of each signing-customer row, only the channel id goes into the param; the
                // customer and channel class fields are used only by constructEntry.
                param.setSignCustomerChannel(signCustomer.getLong("signchannel.id"));

                // The benefit customer and benefit channel come from the target header, so every
                // param of one target carries the same pair.
                BenefitCustomerQueryParamSDModel benefitCustomerParam = new BenefitCustomerQueryParamSDModel();
                benefitCustomerParam.setBenefitCustomer(benifitCustomer);
                benefitCustomerParam.setBenefitChannelId(benifitChl);
                param.setBenefitCustomer(benefitCustomerParam);
                // 其他关联字段
                param = constructOtherParam(policyGoal, param);
                paramList.add(param);
            }
        }
        // 读取完参数之后，就没什么用了
        HorizontChildCache.getInstance().removeAllCacheData();

        return paramList;
    }

    /**
     * 设置预核算结果单据头的数据。
     *
     * @param policyGoal
     *            核心单据数据。
     * @return 预核算结果单据头的数据。
     */
    private List<PreRelationSDModel> constructEntry(DynamicObject policyGoal) {
        List<PreRelationSDModel> relationModels = new ArrayList<>();
        final DynamicObjectCollection signCustomers =
                policyGoal.getDynamicObjectCollection("signcustentity");
        // One header model is built per signing-customer row. The country, region, office, KPI,
        // currency, date and formula values are copied from the target into each of those models.
        for (DynamicObject signCustomer : signCustomers) {
            PreRelationSDModel preRelation = new PreRelationSDModel();
            preRelation.setRebatePolicy(policyGoal.getLong("policy.id"));
            // ====================加入客户层级
            DynamicObject country = policyGoal.getDynamicObject("country");
            // Reference fields can be empty on the target, so each one is null-checked, and its
            // setter is skipped when the field is empty.
            if (country != null) {
                preRelation.setCountryNumber(country.getString("number"));
                preRelation.setCountry(country.getLong("id"));
            }
            DynamicObject areaDept = policyGoal.getDynamicObject("areadept");
            if (areaDept != null) {
                preRelation.setAreaDept(areaDept.getLong("id"));
            }
            DynamicObject rptOffice = policyGoal.getDynamicObject("rptoffice");
            if (rptOffice != null) {
                preRelation.setRptOffice(rptOffice.getLong("id"));
            }

            // These four values are the only ones taken from the signing-customer row itself
            // rather than from the target.
            final DynamicObject signChl = signCustomer.getDynamicObject("signchannel");
            if (signChl != null) {
                preRelation.setSignCustomerChannel(signChl.getLong("id"));
            }
            final DynamicObject signedCustomer = signCustomer.getDynamicObject("signcustomer");
            if (signedCustomer != null) {
                preRelation.setSignCustomerBG(signedCustomer.getLong("id"));
            }
            final DynamicObject chlFirstClass =
                    signCustomer.getDynamicObject("schannelfirstclass");
            if (chlFirstClass != null) {
                preRelation.setbChannelFirstClass(chlFirstClass.getLong("id"));
            }
            final DynamicObject chlSecClass = signCustomer.getDynamicObject("schannelsecclass");
            if (chlSecClass != null) {
                preRelation.setbChannelSecClass(chlSecClass.getLong("id"));
            }

            // The KPI fields are read through the kpi reference path as strings. Unlike the
            // reference objects above, they are not null-checked.
            preRelation.setChildType(policyGoal.getString("kpi.childtype"));
            preRelation.setInspireType(policyGoal.getString("kpi.inspiretype"));
            preRelation.setTargetCalTypeId(policyGoal.getString("kpi.targetcaltype"));
            preRelation.setRebateType(policyGoal.getString("rebatetype"));
            preRelation.setSettPeriod(policyGoal.getString("settleperiod"));

            final DynamicObject currency = policyGoal.getDynamicObject("currency");
            if (currency != null) {
                preRelation.setCurrency(currency.getLong("id"));
            }
            final DynamicObject signParty = policyGoal.getDynamicObject("signparty");
            if (signParty != null) {
                preRelation.setRpContractSubject(signParty.getLong("id"));
            }
            preRelation.setTargetStartTime(policyGoal.getDate("starttime"));
            preRelation.setTargetDndTime(policyGoal.getDate("endtime"));


            // For the ladder type, both its number and its primary key are kept.
            final DynamicObject laddertype = policyGoal.getDynamicObject("kpi.laddertype");
            if (laddertype != null) {
                preRelation.setLadderType(laddertype.getString("number"));
                preRelation.setLadderTypeId(DynamicObjectUtils.getPkValue(laddertype));
            }

            preRelation.setHighEstPercent(policyGoal.getBigDecimal("highestpercent"));
            preRelation.setBaselineAmount(policyGoal.getBigDecimal("baselineamount"));
            preRelation.setBaselineQty(policyGoal.getBigDecimal("baselineqty"));

            // 单据体
            setSalesAttr(policyGoal, preRelation);
            setPercentAndAmount(policyGoal, preRelation);
            // constructBody is also called once per signing-customer row and returns a fresh,
            // de-duplicated list each time.
            List<PreRelationEntitySDModel> preRelationEntitySDModels = constructBody(policyGoal);
            preRelation.setPretRelationEntityModels(preRelationEntitySDModels);
            relationModels.add(preRelation);
        }
        return relationModels;
    }

    /**
     * 设置公式的返点比例 和 最大最小金额
     *
     * @param policyGoal
     * @param preRelation
     */
    private void setPercentAndAmount(DynamicObject policyGoal, PreRelationSDModel preRelation) {
        final DynamicObjectCollection formulaEntitys =
                policyGoal.getDynamicObjectCollection("formulaentity");
        // Formula rows are copied in their stored entry order. A target with no formula rows gets
        // an empty list, not null.
        List<RebateFormula> formulaList = new ArrayList<>(formulaEntitys.size());
        for (DynamicObject formulaEntity : formulaEntitys) {
            RebateFormula formula = new RebateFormula();
            formula.setMaxAchive(formulaEntity.getBigDecimal("maxachive"));
            formula.setMinAchive(formulaEntity.getBigDecimal("minachive"));
            formula.setMaxAmount(formulaEntity.getBigDecimal("maxamount"));
            formula.setMinAmount(formulaEntity.getBigDecimal("minamount"));
            formula.setMaxQty(formulaEntity.getBigDecimal("maxqty"));
            formula.setMinQty(formulaEntity.getBigDecimal("minqty"));
            formula.setRebateAmount(formulaEntity.getBigDecimal("rebateamount"));
            formula.setRebatePercent(formulaEntity.getBigDecimal("rebatepercent"));
            formula.setFixedAmount(formulaEntity.getBigDecimal("fixedamount"));
            formulaList.add(formula);
        }
        preRelation.setFormulaList(formulaList);
    }

    /**
     * 设置预核算结果单据头的销售属性的数据。
     *
     * @param policyGoal
     *            核心单据数据。
     * @param preRelation
     *            预核算结果单据头。
     */
    private void setSalesAttr(DynamicObject policyGoal, PreRelationSDModel preRelation) {
        // Each salesattr row is read at property index 1, and that object's id is collected. The
        // ids and the raw collection are both stored on the header.
        final DynamicObjectCollection salesattr = policyGoal.getDynamicObjectCollection("salesattr");
        List<Long> salesattrs = new ArrayList<>();
        salesattr.stream()
                .forEach(item -> salesattrs.add(item.getDynamicObject(1).getLong("id")));
        preRelation.setSalesattrs(salesattrs);
        preRelation.setSalesattrsCollection(salesattr);
    }

    /**
     * 预核算结果单据体数据计算方法。
     *
     * @param policyGoal
     *            核心单据。
     * @return 预核算结果单据体实体集合。
     */
    private List<PreRelationEntitySDModel> constructBody(DynamicObject policyGoal) {

        List<PreRelationEntitySDModel> preRelationEntitySDModels = new ArrayList<>();
        final DynamicObjectCollection products =
                policyGoal.getDynamicObjectCollection("itemclassentity");
        // 是否启用实时更新
        boolean isrealtime = policyGoal.getBoolean("isrealtime");
        if (isrealtime) {
            setProductRealtime(products, policyGoal, preRelationEntitySDModels);
        } else {
            // 选择产品范围时，每一条数据记录的细分单据体都有数据，应当把它们加在一起，得到完整的细分单据体数据。
            DynamicObjectCollection subentryentitys = null;
            // The sub-entry rows of all itemclassentity rows are merged into one collection,
            // keeping row order.
            for (DynamicObject product : products) {
                final DynamicObjectCollection subs =
                        product.getDynamicObjectCollection("subentryentity");
                // Created lazily, so the collection stays null when there are no itemclassentity
                // rows. It is passed on as is.
                if (subentryentitys == null) {
                    subentryentitys = new DynamicObjectCollection();
                }
                subentryentitys.addAll(subs);
            }
            // In the non-realtime path, setsProduct returns without adding anything when the
            // merged sub-entries are empty. This also skips the rows with an explicit item and
            // material.
            setsProduct(subentryentitys, policyGoal, preRelationEntitySDModels);
        }
        // 相同的material产品只保留一个，先对material产品分组。
        Map<Long, List<PreRelationEntitySDModel>> groupByMaterialPreRelationEntitySDModelMap =
                preRelationEntitySDModels.stream().collect(Collectors.groupingBy(PreRelationEntitySDModel::getMaterial));
        return groupByMaterialPreRelationEntitySDModelMap.values().stream().map(r -> r.get(0))
                .collect(Collectors.toList());
    }

    /**
     * 取产品范围中最细一级的产品分类，从缓存中展开其下级分类并去重。
     *
     * @param products
     *            产品范围单据体。
     * @return 下级分类id列表的集合。
     */
    private List<List<Long>> getAllProductId(DynamicObjectCollection products) {
        // Each row contributes at most one id: the most specific filled field, checked in the
        // order productmodel, fourthclass, thirdclass, secondclass, firstclass. Example: with
        // productmodel and fourthclass empty and thirdclass set, thirdclass's id is used. A row
        // with all five fields empty adds nothing.
        List<Long> productIds = new ArrayList<>();
        for (DynamicObject product : products) {
            DynamicObject productModel = product.getDynamicObject("productmodel");
            if (productModel != null) {
                Long id = productModel.getLong("id");
                productIds.add(id);
            } else {
                DynamicObject fourthclass = product.getDynamicObject("fourthclass");
                if (fourthclass != null) {
                    Long id = fourthclass.getLong("id");
                    productIds.add(id);
                } else {
                    DynamicObject thirdclass = product.getDynamicObject("thirdclass");
                    if (thirdclass != null) {
                        Long id = thirdclass.getLong("id");
                        productIds.add(id);
                    } else {
                        DynamicObject secondclass = product.getDynamicObject("secondclass");
                        if (secondclass != null) {
                            Long id = secondclass.getLong("id");
                            productIds.add(id);
                        } else {
                            DynamicObject firstclass = product.getDynamicObject("firstclass");
                            if (firstclass != null) {
                                Long id = firstclass.getLong("id");
                                productIds.add(id);
                            }
                        }
                    }
                }
            }
        }
        List<List<Long>> resultList = new ArrayList<>();
        // Each collected id is looked up in HorizontChildCache under mdr_item_class. All the id
        // lists returned are concatenated before de-duplication.
        if (!CollectionUtils.isEmpty(productIds)) {
            HorizontChildCache horizontChildCache = HorizontChildCache.getInstance();
            for (Long productId : productIds) {
                List<List<Long>> idLists = horizontChildCache.getFromCache("mdr_item_class", productId);
                resultList.addAll(idLists);
            }
        }
        // Removes empty lists and lists whose first id repeats an earlier one. Callers can
        // therefore rely on get(0) being present.
        distinctProductIds(resultList);
        return resultList;
    }

    /**
     * Realtime path: the category ids expanded from the cache feed straight into setProductModel,
     * which appends to the shared list.
     */
    private void setProductRealtime(DynamicObjectCollection products, DynamicObject policyGoal,
            List<PreRelationEntitySDModel> preRelationEntitySDModels) {
        List<List<Long>> allProductId = getAllProductId(products);
        setProductModel(allProductId, policyGoal, preRelationEntitySDModels);
    }

    /**
     * Reduces each de-duplicated cache list to its first id. constructOtherParam uses this list as
     * the product models for realtime targets.
     */
    private List<Long> getAllLeafProductId(DynamicObjectCollection products) {
        List<Long> result = new ArrayList<Long>();
        List<List<Long>> idLists = getAllProductId(products);
        if (!CollectionUtils.isEmpty(idLists)) {
            for (List<Long> ids : idLists) {
                // The lists have already passed distinctProductIds, so none is empty and get(0)
                // cannot fail.
                result.add(ids.get(0));
            }
        }
        return result;
    }

    /**
     * Builds body models in two passes. First, one model for each itemclassentity row that has
     * both an item and a material. Second, one model for each material from
     * MaterialStandardHandle.getMaterials that is not among those explicit materials, with its
     * item looked up by material id.
     */
    private void setProductModel(List<List<Long>> resultList, DynamicObject policyGoal,
            List<PreRelationEntitySDModel> preRelationEntitySDModels) {
        // 通过细分产品集合查询该层级下的商品model，调用方法，通过商品数据获取materialId
        List<Long> productIds = new ArrayList<>(resultList.size());
        for (List<Long> list : resultList) {
            // Only the first id of each list is passed to getMaterials.
            if (list.size() < 1) {
                continue;
            }
            productIds.add(list.get(0));
        }
        List<Long> materials = MaterialStandardHandle.getMaterials(productIds);
        Set<Long> materialIdSet = new HashSet<>(policyGoal.getDynamicObjectCollection("itemclassentity").size());
        // 找出范围内明确的目标
        for (DynamicObject entry : policyGoal.getDynamicObjectCollection("itemclassentity")) {
            // Both primary keys must be positive. A row that sets only a category, or only one of
            // item and material, is not an explicit target.
            long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(entry, "item");
            long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(entry, "material");
            if (itemId <= 0 || materialId <= 0) {
                continue;
            }
            PreRelationEntitySDModel preRelationEntitySDModel = new PreRelationEntitySDModel();
            preRelationEntitySDModel.setPolicygoal(policyGoal.getLong("id"));
            // The benefit channel and customer ids are read through getDynamicObjectLPkValue here,
            // while the loop below null-checks the references instead.
            preRelationEntitySDModel.setCustomerChanelId(DynamicObjectUtils.getDynamicObjectLPkValue(policyGoal, "benifitchl"));
            preRelationEntitySDModel.setCustomerBgId(DynamicObjectUtils.getDynamicObjectLPkValue(policyGoal, "benifitcustomer"));
            preRelationEntitySDModel.setMaterial(materialId);
            preRelationEntitySDModel.setIteminfo(itemId);
            preRelationEntitySDModels.add(preRelationEntitySDModel);
            // 用来筛选范围外的目标
            materialIdSet.add(materialId);
        }
        // 删除范围内已明确的物料
        materials.removeAll(materialIdSet);
        for (Long material : materials) {
            PreRelationEntitySDModel preRelationEntitySDModel = new PreRelationEntitySDModel();
            preRelationEntitySDModel.setPolicygoal(policyGoal.getLong("id"));
            final DynamicObject benefitChannel = policyGoal.getDynamicObject("benifitchl");
            if (benefitChannel != null) {
                preRelationEntitySDModel.setCustomerChanelId(benefitChannel.getLong("id"));
            }
            final DynamicObject benefitCustomer = policyGoal.getDynamicObject("benifitcustomer");
            if (benefitCustomer != null) {
                preRelationEntitySDModel.setCustomerBgId(benefitCustomer.getLong("id"));
            }
            preRelationEntitySDModel.setMaterial(material);
            // The item id for a derived model comes from a lookup per material, not from the
            // target.
            Long itemInfoId = MaterialStandardHandle.getItemByMaterialId(material);
            preRelationEntitySDModel.setIteminfo(itemInfoId);
            preRelationEntitySDModels.add(preRelationEntitySDModel);
        }

    }

    /**
     * Keeps the first list for each first id and removes the rest in place. Stepping i back after
     * each removal re-examines the element that shifted into slot i. Example: [[5,1], [], [5,2],
     * [7]] becomes [[5,1], [7]]. The empty list is removed, [5,2] is removed because key "5" is
     * already mapped, and [7] is kept.
     */
    private void distinctProductIds(List<List<Long>> idLists) {
        Map<String, List<Long>> map = new HashMap<>();
        List<Long> list;
        for (int i = 0; i < idLists.size(); i++) {
            list = idLists.get(i);
            if (CollectionUtils.isEmpty(list)) {
                if (i >= 0) {
                    idLists.remove(i);
                    i--;
                }
                continue;
            }
            // The key is the first id as a string, so lists with the same first id but different
            // tails still count as duplicates.
            String key = list.get(0).toString();
            if (map.get(key) != null) {
                if (i >= 0) {
                    idLists.remove(i);
                    i--;
                }
            } else {
                map.put(key, list);
            }
        }
    }

    /**
     * 预核算结果单据体数据计算方法，非实时。
     *
     * @param products
     *            细分单据体数据。
     * @param policyGoal
     *            核心单据。
     * @param preRelationEntitySDModels
     *            预核算结果单据体实体集合。
     */
    private void setsProduct(DynamicObjectCollection products, DynamicObject policyGoal,
            List<PreRelationEntitySDModel> preRelationEntitySDModels) {
        // Returns on a null or empty merged sub-entry collection, so in this case not even
        // explicit item/material rows become models.
        if (CollectionUtils.isEmpty(products)) {
            return;
        }
        List<Long> productIds = new ArrayList<>();
        for (DynamicObject product : products) {
            // Sub-entry rows without subproductmodel are skipped. If none has one, getMaterials
            // receives an empty list.
            final DynamicObject productModel = product.getDynamicObject("subproductmodel");
            if (productModel != null) {
                productIds.add(productModel.getLong("id"));
            }
        }
        List<Long> materials = MaterialStandardHandle.getMaterials(productIds);
        Set<Long> materialIdSet = new HashSet<>(policyGoal.getDynamicObjectCollection("itemclassentity").size());
        // 找出范围内明确的目标
        for (DynamicObject entry : policyGoal.getDynamicObjectCollection("itemclassentity")) {
            long itemId = DynamicObjectUtils.getDynamicObjectLPkValue(entry, "item");
            long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(entry, "material");
            if (itemId <= 0 || materialId <= 0) {
                continue;
            }
            PreRelationEntitySDModel preRelationEntitySDModel = new PreRelationEntitySDModel();
            preRelationEntitySDModel.setPolicygoal(policyGoal.getLong("id"));
            preRelationEntitySDModel.setCustomerChanelId(DynamicObjectUtils.getDynamicObjectLPkValue(policyGoal, "benifitchl"));
            preRelationEntitySDModel.setCustomerBgId(DynamicObjectUtils.getDynamicObjectLPkValue(policyGoal, "benifitcustomer"));
            preRelationEntitySDModel.setMaterial(materialId);
            preRelationEntitySDModel.setIteminfo(itemId);
            preRelationEntitySDModels.add(preRelationEntitySDModel);
            // 用来筛选范围外的目标
            materialIdSet.add(materialId);
        }
        // 删除范围内已明确的物料
        materials.removeAll(materialIdSet);
        for (Long material : materials) {
            PreRelationEntitySDModel preRelationEntitySDModel = new PreRelationEntitySDModel();
            preRelationEntitySDModel.setPolicygoal(policyGoal.getLong("id"));
            final DynamicObject benefitChannel =
                    policyGoal.getDynamicObject("benifitchl");
            if (benefitChannel != null) {
                preRelationEntitySDModel.setCustomerChanelId(benefitChannel.getLong("id"));
            }
            final DynamicObject benefitCustomer =
                    policyGoal.getDynamicObject("benifitcustomer");
            if (benefitCustomer != null) {
                preRelationEntitySDModel.setCustomerBgId(benefitCustomer.getLong("id"));
            }
            preRelationEntitySDModel.setMaterial(material);
            // As in the realtime path, the item id of each derived model comes from a lookup per
            // material.
            Long itemInfoId = MaterialStandardHandle.getItemByMaterialId(material);
            preRelationEntitySDModel.setIteminfo(itemInfoId);
            preRelationEntitySDModels.add(preRelationEntitySDModel);
        }
    }

    /**
     * 填充其他参数
     *
     * @param policyGoal
     * @param param
     */
    private PreRelationQueryParamSDModel constructOtherParam(DynamicObject policyGoal,
                                                             PreRelationQueryParamSDModel param) {
        // The product-model ids are derived in the same way as for the entry models: first ids of
        // the cached lists in realtime mode, and subproductmodel ids of the merged sub-entries
        // otherwise.
        final DynamicObjectCollection products =
                policyGoal.getDynamicObjectCollection("itemclassentity");
        List<Long> productModels = new ArrayList<>();
        boolean isrealtime = policyGoal.getBoolean("isrealtime");
        // The realtime branch reads HorizontChildCache through getAllLeafProductId. That is why
        // constructParam clears the cache only after its loop.
        if(isrealtime){
            productModels=getAllLeafProductId(products);
        } else {
            DynamicObjectCollection subentryentitys = null;
            for (DynamicObject product : products) {
                final DynamicObjectCollection subs =
                        product.getDynamicObjectCollection("subentryentity");
                if (subentryentitys == null) {
                    subentryentitys = new DynamicObjectCollection();
                }
                subentryentitys.addAll(subs);
            }
            // The merged collection is null when there are no itemclassentity rows, and
            // productModels then stays empty.
            if(!CollectionUtils.isEmpty(subentryentitys)){
                for (DynamicObject subentryentity : subentryentitys) {
                    if(subentryentity.getDynamicObject("subproductmodel")!=null){
                        productModels.add(subentryentity.getDynamicObject("subproductmodel").getLong("id"));
                    }
                }
            }
        }
        param.setProductModels(productModels);
        // Only explicitly chosen materials with a positive key are collected. The Set removes
        // materials repeated across rows.
        Set<Long> materialIdSet = products.stream().map(r -> DynamicObjectUtils.getDynamicObjectLPkValue(r, "material")).filter(r -> r > 0).collect(Collectors.toSet());
        param.setMaterialIdSet(materialIdSet);

        final DynamicObject country = policyGoal.getDynamicObject("country");
        if (country != null) {
            param.setCountryNumber(country.getString("number"));
            param.setCountry(country.getLong("id"));
        }
        final DynamicObject areaDept = policyGoal.getDynamicObject("areadept");
        if (areaDept != null) {
            // Here areadept is stored as the region and rptoffice as the rep office, matching the
            // setters of the query param.
            param.setRegion(areaDept.getLong("id"));
        }
        final DynamicObject rptOffice = policyGoal.getDynamicObject("rptoffice");
        if (rptOffice != null) {
            param.setRepOffice(rptOffice.getLong("id"));
        }
        // The KPI child type is converted with toString, so the stored value is passed on in its
        // string form.
        Object childType = policyGoal.get("kpi.childtype");
        param.setChildType(childType.toString());
        final DynamicObjectCollection packageOrders =
                policyGoal.getDynamicObjectCollection("salesattr");
        List<Long> packageOrderList = new ArrayList<>();
        // Same index-1 read of salesattr as setSalesAttr. The package order is set only when at
        // least one row exists, so an empty salesattr leaves the param's value untouched.
        packageOrders.stream().forEach(
                packageOrder -> packageOrderList.add(packageOrder.getDynamicObject(1).getLong("id")));
        if (!CollectionUtils.isEmpty(packageOrderList)) {
            param.setPackageOrder(packageOrderList);
        }

        final DynamicObject policyCurrency = policyGoal.getDynamicObject("currency");
        if (policyCurrency != null) {
            param.setPolicyCurrency(policyCurrency.getLong("id"));
        }
        final DynamicObject contractSubject = policyGoal.getDynamicObject("signparty");
        if (contractSubject != null) {
            param.setContractSubject(contractSubject.getLong("id"));
        }
        // Start and end times are passed on as stored; an empty value gives null.
        param.setDateStart(policyGoal.getDate("starttime"));
        param.setDateEnd(policyGoal.getDate("endtime"));
        param.setProductModels(productModels);
        return param;
    }

    /**
     * Loads the targets by primary key with the full occpic_rebatetarget type taken from a new
     * empty instance, sets presettle to true on each, and saves them.
     */
    public void writeBackById(List<Long> ids) {
        final DynamicObjectType dynamicObjectType =
                BusinessDataServiceHelper.newDynamicObject("occpic_rebatetarget").getDynamicObjectType();
        DynamicObject[] policyGoals = BusinessDataServiceHelper.load(ids.toArray(), dynamicObjectType);
        // No save is issued when none of the ids resolve to a record.
        if (policyGoals == null || policyGoals.length == 0){
            return;
        }
        for (DynamicObject policyGoal : policyGoals) {
            policyGoal.set("presettle", Boolean.TRUE);
        }
        SaveServiceHelper.save(policyGoals);
    }
}
