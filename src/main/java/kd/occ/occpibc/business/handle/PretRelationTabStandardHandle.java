/*
 * Loads, matches and saves pre-rebate relation records of entity occpibc_pretrelation, each
 * identified by rebate policy, signing customer channel and rebate begin and end dates. A caller
 * loads stored records with searchByPolicy or getTodayData, and conversionToModel copies the
 * stored header id and linked entry ids and figures into the matching in-memory models.
 * saveByModel then inserts a new record for each model still without an id, or updates the loaded
 * record with the same key, and writes all of them in one save. conversionToModel must run before
 * saveByModel, because the ids it sets decide insert versus update. The same loaded array should
 * be passed to saveByModel so its key lookup can find the record.
 */
package kd.occ.occpibc.business.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.LadderTypeEnums;
import kd.occ.ocbase.common.enums.RebateTypeEnum;
import kd.occ.ocbase.common.enums.TargetCalTypeEnum;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.occpibc.common.model.sd.PreRelationEntitySDModel;
import kd.occ.occpibc.common.model.sd.PreRelationSDModel;

public class PretRelationTabStandardHandle {

    /**
     * Header fields requested by getTodayData; modifytime is both loaded and used as that method's
     * filter field.
     */
    private static final String PRET_RELATION_SELECT_FIELDS = "id,rebatepolicy,country,areadept,rptoffice,signcustomerchannel,signcustomerbg,"
            + "signcustomerbg.name,bchannelfirstclass,bchannelsecclass,childtype,inspiretype,targetcaltype,settperiod,currency,rpcontractsubject,rpbegindate,rpenddate,salesattrs,modifytime";

    /**
     * Entry fields requested alongside the header so that fuse and saveByModel can read and
     * rewrite each entryentity row without a further load.
     */
    private static final String PRET_RELATION_SELECT_FIELDS_ENTITY = "entryentity,entryentity.policygoal,entryentity.customerchanelid,entryentity.customerbg,entryentity.firstclass,"
            + "entryentity.secondclass,entryentity.productnumber,entryentity.podmax,entryentity.atamax,entryentity.ordernumsum,entryentity.signnumsum,entryentity.deliveryamount,entryentity.maxamount,"
            + "entryentity.percentmax,entryentity.rebateamount,entryentity.contractno,entryentity.updatetime,entryentity.unit,entryentity.material,"
            + "entryentity.iteminfo,entryentity.fixedamount";

    /***
     * 根据返利政策查询预返利关系表
     * 
     * @param policyIds
     * @return
     */
    public DynamicObject[] searchByPolicy(List<Long> policyIds) {
        // Matches records whose rebate policy is any of the given ids; unlike getTodayData, no
        // explicit field list is passed to the loader.
        QFilter qf = new QFilter("rebatepolicy", "in", policyIds);
        return QueryUtil.load("occpibc_pretrelation", qf.toArray());
    }

    /***
     * 获取当日DB的数据
     * 
     * @return
     */
    public DynamicObject[] getTodayData() {
        // 获取当日
        Date todayWee = DateUtil.getTodayWee();
        // Selects records whose modifytime is at or after the date from DateUtil.getTodayWee;
        // because setHeader stamps modifytime on every save, any record saved through saveByModel
        // today is returned again.
        QFilter qf = new QFilter("modifytime", ">=", todayWee);
        // Header and entry field lists are joined with a comma into one select string, so the
        // loaded records carry their entry rows.
        String param = PRET_RELATION_SELECT_FIELDS + "," + PRET_RELATION_SELECT_FIELDS_ENTITY;
        return BusinessDataServiceHelper.load("occpibc_pretrelation", param, qf.toArray());
    }

    /***
     * 将过滤到的DO转为Model
     * 
     * @param pretRelations
     * @param preRelationSDModels
     */
    public void conversionToModel(DynamicObject[] pretRelations, List<PreRelationSDModel> preRelationSDModels) {
        // Every loaded record is compared with every model, so the cost grows as records × models;
        // a model matching several records keeps the id of the last one, and fuse runs once for
        // each match.
        for (DynamicObject pretRelation : pretRelations) {
            for (PreRelationSDModel preRelationSDModel : preRelationSDModels) {
                Long policyId = pretRelation.getLong("rebatepolicy.id");
                Long signcustomerChl = pretRelation.getLong("signcustomerchannel.id");
                Date rpbegindate = pretRelation.getDate("rpbegindate");
                Date rpenddate = pretRelation.getDate("rpenddate");
                // A model missing its policy, channel, start or end date is never matched, so its
                // id stays unset and saveByModel treats it as new.
                if (preRelationSDModel.getRebatePolicy() != null && preRelationSDModel.getSignCustomerChannel() != null
                    && preRelationSDModel.getTargetStartTime() != null && preRelationSDModel.getTargetDndTime() != null) {
                    // Dates must be equal to the millisecond under compareTo; a stored record with
                    // a null begin or end date makes compareTo throw NullPointerException once the
                    // ids match.
                    if (preRelationSDModel.getRebatePolicy().equals(policyId) &&
                            preRelationSDModel.getSignCustomerChannel().equals(signcustomerChl)
                            && preRelationSDModel.getTargetStartTime().compareTo(rpbegindate) == 0 &&
                            preRelationSDModel.getTargetDndTime().compareTo(rpenddate) == 0) {
                        // Giving the model the stored header id is what sends it down the update
                        // branch of saveByModel.
                        long id = pretRelation.getLong("id");
                        preRelationSDModel.setId(id);
                        DynamicObjectCollection entryEntitys = pretRelation.getDynamicObjectCollection("entryentity");
                        List<PreRelationEntitySDModel> pretRelationEntityModels =
                                preRelationSDModel.getPretRelationEntityModels();
                        // Links the model's entry models to the stored rows of this same record
                        // only.
                        fuse(id, entryEntitys, pretRelationEntityModels);
                    }
                }
            }
        }
    }

    /***
     * 融合DO
     * 
     * @param id
     * @param entryEntitys
     * @param pretRelationEntityModels 实体model
     */
    private void fuse(Long id, DynamicObjectCollection entryEntitys,
            List<PreRelationEntitySDModel> pretRelationEntityModels) {
        // Each stored row is compared with each entry model; a row matches on customer channel,
        // material, policy goal and contract number together.
        for (DynamicObject entryEntity : entryEntitys) {
            for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                long policygoalid = entryEntity.getLong("policygoal.id");
                Long policygoal = pretRelationEntityModel.getPolicygoal();
                Long customerChanel = entryEntity.getLong("customerchanelid.id");
                Long customerChanelId = pretRelationEntityModel.getCustomerChanelId();
                Long material = entryEntity.getLong("material.id");
                Long materialId = pretRelationEntityModel.getMaterial();
                String contractNo = pretRelationEntityModel.getContractNo();
                String contractno = entryEntity.getString("contractno");
                // Models with no material, policy goal, customer channel, or contract number are
                // left unlinked. Their entry id stays as it was, and saveByModel adds them as new
                // rows.
                if (materialId != null && policygoal != null && customerChanelId != null && contractNo != null) {
                    if (customerChanelId.equals(customerChanel) && materialId.equals(material) &&
                            policygoal.equals(policygoalid) && contractNo.equals(contractno)) {
                        // On a match the entry model takes the stored header id, row id and
                        // accumulated figures, so later calculations start from the saved values.
                        pretRelationEntityModel.setId(id);
                        // The row's primary key is cast to Long; saveByModel relies on this entry
                        // id to rewrite the existing row in place instead of adding a new one.
                        pretRelationEntityModel.setEntryId((Long)entryEntity.getPkValue());
                        pretRelationEntityModel.setAtaMax(entryEntity.getDate("atamax"));
                        pretRelationEntityModel.setPodMax(entryEntity.getDate("podmax"));
                        pretRelationEntityModel.setOrderNumSum(entryEntity.getBigDecimal("ordernumsum"));
                        pretRelationEntityModel.setSignNumSum(entryEntity.getBigDecimal("signnumsum"));
                        pretRelationEntityModel.setDeliveryAmount(entryEntity.getBigDecimal("deliveryamount"));
                        pretRelationEntityModel.setMaxAmount(entryEntity.getBigDecimal("maxamount"));
                        pretRelationEntityModel.setMaxPercent(entryEntity.getBigDecimal("percentmax"));
                        pretRelationEntityModel.setRebateAmount(entryEntity.getBigDecimal("rebateamount"));
                        pretRelationEntityModel.setUpdateTime(entryEntity.getDate("updatetime"));
                    }
                }
            }

        }
    }

    /**
     * Writes models back as records and returns the list that was saved. A model with no id
     * becomes a new record with one row per entry model. A model with an id updates the loaded
     * record with the same key. In that record, totals are recomputed across all rows, linked rows
     * are rewritten, new rows are added, and every other row has its rebate amount recalculated.
     */
    public List<DynamicObject> saveByModel(List<PreRelationSDModel> preRelationSDModels,
            DynamicObject[] oldPreRelations) {
        // 预返利关系数组
        List<DynamicObject> preRelations = new ArrayList<>();
        for (PreRelationSDModel preRelationSDModel : preRelationSDModels) {
            List<PreRelationEntitySDModel> pretRelationEntityModels = preRelationSDModel.getPretRelationEntityModels();
            // A model with no entry models produces nothing, neither insert nor update.
            if (CollectionUtils.isEmpty(pretRelationEntityModels)) {
                continue;
            }
            // id为空新增
            if (preRelationSDModel.getId() == null) {
                // New record: header and every entry are built only from the model, with no lookup
                // against the loaded records.
                DynamicObject preRelation = BusinessDataServiceHelper.newDynamicObject("occpibc_pretrelation");
                setHeader(preRelation, preRelationSDModel);
                DynamicObjectCollection entry = preRelation.getDynamicObjectCollection("entryentity");
                for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                    DynamicObject entryObject = entry.addNew();
                    setEntry(pretRelationEntityModel, entryObject);
                }
                preRelations.add(preRelation);
                // id非空修改
            } else {
                Long policy = preRelationSDModel.getRebatePolicy();
                Long signCustomerChannel = preRelationSDModel.getSignCustomerChannel();
                Date targetStartTime = preRelationSDModel.getTargetStartTime();
                Date targetDndTime = preRelationSDModel.getTargetDndTime();
                // The stored record is found by policy, channel and dates, not by the model's id;
                // if none of the loaded records has that key the model is skipped without saving.
                DynamicObject oldPreRelation =
                        getDynamicObjectById(oldPreRelations, policy, signCustomerChannel, targetStartTime,
                                targetDndTime);
                if (oldPreRelation == null) {
                    continue;
                }
                setHeader(oldPreRelation, preRelationSDModel);
                DynamicObjectCollection entrys = oldPreRelation.getDynamicObjectCollection("entryentity");
                // 固定金额类型处理 总数量预计金额
                boolean isFixAmount = RebateTypeEnum.fixedamount.getValue()
                    .equalsIgnoreCase(preRelationSDModel.getRebateType());
                BigDecimal sumQty = BigDecimal.ZERO;
                BigDecimal sumAmount = BigDecimal.ZERO;
                // Entry ids of the entry models, with null for those never linked by fuse; rows
                // whose key is in this list are the ones the model itself supplies.
                List<Long> linkedIdList = pretRelationEntityModels.stream()
                    .map(PreRelationEntitySDModel::getEntryId)
                    .collect(Collectors.toList());

                // Rows not supplied by the model still count toward record-wide totals: their
                // signed quantity is added, and their delivery amount is added with negatives
                // treated as zero under fixed amount. Example: unlinked rows with delivery amounts
                // 100 and -30 add 100 for fixed amount, 70 otherwise.
                for (DynamicObject entry : entrys) {
                    // 不属于本次返利则加上没有关联的entry的数量金额
                    if (!linkedIdList.contains(DynamicObjectUtils.getPkValue(entry))) {
                        sumQty = sumQty.add(entry.getBigDecimal("signnumsum"));
                        // 处理为0或者负数的情况
                        if (isFixAmount) {
                            sumAmount = sumAmount.add(BigDecimal.ZERO.compareTo(entry.getBigDecimal("deliveryamount"))
                                    > 0 ? BigDecimal.ZERO : entry.getBigDecimal("deliveryamount"));
                        } else {
                            sumAmount = sumAmount.add(entry.getBigDecimal("deliveryamount"));
                        }
                    }
                }
                // The model's own totals are added so reCalculateTotal receives figures covering
                // the whole stored record, not just this model's rows.
                sumQty = sumQty.add(preRelationSDModel.getTotalQty());
                sumAmount = sumAmount.add(preRelationSDModel.getTotalAmount());
                new RebateCalcStandardHandle().reCalculateTotal(sumQty, sumAmount, preRelationSDModel,
                        pretRelationEntityModels);
                // 更新的联行ID
                List<Long> updateEntryIdList = new ArrayList<>(4);
                for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                    // 如果有entryId，则更新对应行
                    if (pretRelationEntityModel.getEntryId() != null) {

                        // Linear search for the row whose primary key equals the model's entry id;
                        // an entry id with no matching row writes nothing and is not recorded.
                        for (DynamicObject entry : entrys) {
                            if (entry.getPkValue().equals(pretRelationEntityModel.getEntryId())) {
                                setEntry(pretRelationEntityModel, entry);
                                updateEntryIdList.add(pretRelationEntityModel.getEntryId());
                            }
                        }
                        // 如果没有则新增行
                    } else {
                        // Entry models without an entry id become new rows; they are not put in
                        // updateEntryIdList, so they also pass through the recalculation loop
                        // below.
                        DynamicObject entryObject = entrys.addNew();
                        setEntry(pretRelationEntityModel, entryObject);

                    }
                }
                // 重新计算之前没被计算过的行
                for (DynamicObject entry : entrys) {
                    if (updateEntryIdList.contains(DynamicObjectUtils.getPkValue(entry))) {
                        continue;
                    }
                    reCalculateRebateAmount(preRelationSDModel, entry);
                    entry.set("updatetime", new Date());
                }
                preRelations.add(oldPreRelation);
            }
        }
        // One save call writes the inserted and updated records together; when every model was
        // skipped the list is empty.
        SaveServiceHelper.save(preRelations.stream()
            .toArray(DynamicObject[]::new));
        return preRelations;
    }

    /**
     *
     * 根据返利类型重新计算返利金额
     *
     */
    private void reCalculateRebateAmount(PreRelationSDModel preRelationSDModel, DynamicObject entry) {
        // MBO
        if (preRelationSDModel.getLadderTypeId() == LadderTypeEnums.MBO.getTypeId()) {
            // 最高百分比
            BigDecimal highestPercent = preRelationSDModel.getHighEstPercent();
            // MBO ladder: the highest percent is stored and rebate = delivery amount × percent /
            // 100, e.g. 2000 × 5 / 100 = 100. Dividing by 100 always terminates, so
            // BigDecimal.divide without a rounding mode cannot throw here.
            entry.set("percentmax", highestPercent);
            BigDecimal rebateAmount = entry.getBigDecimal("deliveryamount")
                .multiply(highestPercent)
                .divide(new BigDecimal("100"));
            entry.set("rebateamount", rebateAmount);
            // 无条件
        } else if (preRelationSDModel.getLadderTypeId() == LadderTypeEnums.UNCONDITION.getTypeId()) {
            // 按金额
            if (RebateTypeEnum.amount.getValue()
                .equalsIgnoreCase(preRelationSDModel.getRebateType())) {
                // Unconditional ladder by amount: rebate = per-unit return amount × signed
                // quantity, e.g. 50 × 12 = 600, and maxamount keeps the per-unit amount. Under
                // this ladder, fixed amount and any other rebate type leave the row's amounts
                // untouched.
                BigDecimal totalRebateAmount = preRelationSDModel.getRebackAmount()
                    .multiply(entry.getBigDecimal("signnumsum"));
                entry.set("maxamount", preRelationSDModel.getRebackAmount());
                entry.set("rebateamount", totalRebateAmount);
                // 按比例
            } else if (RebateTypeEnum.percentage.getValue()
                .equalsIgnoreCase(preRelationSDModel.getRebateType())) {
                // Unconditional ladder by percentage: percent is stored and rebate = percent ×
                // delivery amount / 100.
                BigDecimal totalRebateAmount = preRelationSDModel.getRebackPercent()
                    .multiply(entry.getBigDecimal("deliveryamount"))
                    .divide(new BigDecimal("100"));
                entry.set("percentmax", preRelationSDModel.getRebackPercent());
                entry.set("rebateamount", totalRebateAmount);
                // 固定金额 保留原返利金额
            } else if (RebateTypeEnum.fixedamount.getValue()
                .equalsIgnoreCase(preRelationSDModel.getRebateType())) {
            }
            // 普通
        } else if (preRelationSDModel.getLadderTypeId() == LadderTypeEnums.NORMAL.getTypeId()) {
            // 数量+金额
            if (TargetCalTypeEnum.QTY.getValue()
                .equalsIgnoreCase(preRelationSDModel.getTargetCalTypeId())
                && RebateTypeEnum.amount.getValue()
                .equalsIgnoreCase(preRelationSDModel.getRebateType())) {
                // Normal ladder with quantity target and amount rebate uses the same per-unit
                // formula as the unconditional amount case.
                BigDecimal totalRebateAmount = preRelationSDModel.getRebackAmount()
                    .multiply(entry.getBigDecimal("signnumsum"));
                entry.set("maxamount", preRelationSDModel.getRebackAmount());
                entry.set("rebateamount", totalRebateAmount);
                // 数量+比例 金额+比例
            } else if ((TargetCalTypeEnum.QTY.getValue()
                .equalsIgnoreCase(preRelationSDModel.getTargetCalTypeId())
                && RebateTypeEnum.percentage.getValue()
                .equalsIgnoreCase(preRelationSDModel.getRebateType()))
                || (TargetCalTypeEnum.AMOUNT.getValue()
                .equalsIgnoreCase(preRelationSDModel.getTargetCalTypeId())
                && RebateTypeEnum.percentage.getValue()
                .equalsIgnoreCase(preRelationSDModel.getRebateType()))) {
                // Normal ladder with percentage rebate and either quantity or amount target:
                // rebate = percent × delivery amount / 100; other combinations, such as amount
                // target with amount rebate, leave the row unchanged.
                BigDecimal totalRebateAmount = preRelationSDModel.getRebackPercent()
                    .multiply(entry.getBigDecimal("deliveryamount"))
                    .divide(new BigDecimal("100"));
                entry.set("percentmax", preRelationSDModel.getRebackPercent());
                entry.set("rebateamount", totalRebateAmount);
            }
            // 按达成基数
        } else if (preRelationSDModel.getLadderTypeId() == LadderTypeEnums.ACHIEVEMENT.getTypeId()) {
            // 按数量-基本返利金额*达成基数
            if (RebateTypeEnum.amount.getValue()
                .equalsIgnoreCase(preRelationSDModel.getRebateType())
                && TargetCalTypeEnum.QTY.getValue()
                .equalsIgnoreCase(preRelationSDModel.getTargetCalTypeId())) {
                // Achievement ladder, amount rebate with quantity target: rebate = per-unit amount
                // × signed quantity × base rate, e.g. 50 × 12 × 1.2 = 720.
                BigDecimal totalRebateAmount = preRelationSDModel.getRebackAmount()
                    .multiply(entry.getBigDecimal("signnumsum"))
                    .multiply(preRelationSDModel.getBaseRate());
                entry.set("maxamount", preRelationSDModel.getRebackAmount());
                entry.set("rebateamount", totalRebateAmount);
                // 按比例-（基本返利比例*交付金额*达成基数）/100
            } else if (RebateTypeEnum.percentage.getValue()
                .equalsIgnoreCase(preRelationSDModel.getRebateType())) {
                // Achievement ladder with percentage rebate applies for any target calculation
                // type: rebate = percent × delivery amount / 100 × base rate, e.g. 5 × 2000 / 100
                // × 1.2 = 120.
                entry.set("percentmax", preRelationSDModel.getRebackPercent());
                BigDecimal totalRebateAmount = preRelationSDModel.getRebackPercent()
                    .multiply(entry.getBigDecimal("deliveryamount"))
                    .divide(new BigDecimal("100"))
                    .multiply(preRelationSDModel.getBaseRate());
                entry.set("rebateamount", totalRebateAmount);
            }
        }
    }

    /***
     * 根据返利政策、签约客户渠道及起止日期获取DynamicObject
     * 
     * @param oldPreRelations
     * @param id
     * @param signCustomerChannel
     * @param targetStartTime
     * @param targetDndTime
     * @return
     */
    public static final DynamicObject getDynamicObjectById(DynamicObject[] oldPreRelations, Long id,
            Long signCustomerChannel, Date targetStartTime, Date targetDndTime) {
        // Linear scan returning the first record whose policy, channel and both dates equal the
        // arguments; a null argument makes equals or compareTo throw NullPointerException.
        for (DynamicObject oldPreRelation : oldPreRelations) {
            Long policyId = oldPreRelation.getLong("rebatepolicy.id");
            Long signcustomerChl = oldPreRelation.getLong("signcustomerchannel.id");
            Date rpbegindate = oldPreRelation.getDate("rpbegindate");
            Date rpenddate = oldPreRelation.getDate("rpenddate");
            if (id.equals(policyId) && signCustomerChannel.equals(signcustomerChl)
                    && targetStartTime.compareTo(rpbegindate) == 0 && targetDndTime.compareTo(rpenddate) == 0) {
                return oldPreRelation;
            }
        }
        // No loaded record has the key; saveByModel then skips the model.
        return null;
    }

    /**
     * 
     * 给headDO赋值
     * 
     * @param preRelation
     * @param preRelationSDModel
     */
    private void setHeader(DynamicObject preRelation, PreRelationSDModel preRelationSDModel) {
        // Every header field, including the key fields, is overwritten from the model, for new and
        // existing records alike.
        preRelation.set("rebatepolicy", preRelationSDModel.getRebatePolicy());
        preRelation.set("country", preRelationSDModel.getCountry());
        preRelation.set("areadept", preRelationSDModel.getAreaDept());
        preRelation.set("rptoffice", preRelationSDModel.getRptOffice());
        preRelation.set("signcustomerchannel", preRelationSDModel.getSignCustomerChannel());
        preRelation.set("signcustomerbg", preRelationSDModel.getSignCustomerBG());
        preRelation.set("bchannelfirstclass", preRelationSDModel.getbChannelFirstClass());
        preRelation.set("bchannelsecclass", preRelationSDModel.getbChannelSecClass());
        preRelation.set("childtype", preRelationSDModel.getChildType());
        preRelation.set("inspiretype", preRelationSDModel.getInspireType());
        preRelation.set("targetcaltype", preRelationSDModel.getTargetCalTypeId());
        preRelation.set("settperiod", preRelationSDModel.getSettPeriod());
        preRelation.set("currency", preRelationSDModel.getCurrency());
        preRelation.set("rpcontractsubject", preRelationSDModel.getRpContractSubject());
        preRelation.set("rpbegindate", preRelationSDModel.getTargetStartTime());
        preRelation.set("rpenddate", preRelationSDModel.getTargetDndTime());
        // Stamping modifytime with the current time makes the record fall inside getTodayData's
        // filter.
        preRelation.set("modifytime", new Date());
        List<Long> salesAttrs = preRelationSDModel.getSalesattrs();
        // Sales attributes are written only when the model has some, so an empty or null list
        // leaves an existing record's values as they were.
        if (!CollectionUtils.isEmpty(salesAttrs)) {
            DynamicObjectUtils.setMultiF7Value(preRelation, "salesattrs", "ocdbd_item_saleattr", salesAttrs.toArray());
        } 
    }

    /**
     * 
     * 给EntryDO赋值
     * 
     * @param pretRelationEntityModel
     * @param entryObject
     */
    private void setEntry(PreRelationEntitySDModel pretRelationEntityModel, DynamicObject entryObject) {
        // Every row field is overwritten from the entry model, so null model values clear stored
        // values.
        entryObject.set("policygoal", pretRelationEntityModel.getPolicygoal());
        entryObject.set("customerchanelid", pretRelationEntityModel.getCustomerChanelId());
        entryObject.set("customerbg", pretRelationEntityModel.getCustomerBgId());
        entryObject.set("material", pretRelationEntityModel.getMaterial());
        entryObject.set("iteminfo", pretRelationEntityModel.getIteminfo());
        entryObject.set("contractno", pretRelationEntityModel.getContractNo());
        entryObject.set("podmax", pretRelationEntityModel.getPodMax());
        entryObject.set("atamax", pretRelationEntityModel.getAtaMax());
        entryObject.set("ordernumsum", pretRelationEntityModel.getOrderNumSum());
        entryObject.set("signnumsum", pretRelationEntityModel.getSignNumSum());
        entryObject.set("deliveryamount", pretRelationEntityModel.getDeliveryAmount());
        entryObject.set("maxamount", pretRelationEntityModel.getMaxAmount());
        entryObject.set("percentmax", pretRelationEntityModel.getMaxPercent());
        entryObject.set("rebateamount", pretRelationEntityModel.getRebateAmount());
        entryObject.set("fixedamount", pretRelationEntityModel.getFixedAmount());
        entryObject.set("unit", pretRelationEntityModel.getUnit());
        // Each written row is stamped with the current time, whether newly added or rewritten.
        entryObject.set("updatetime", new Date());
    }

}
