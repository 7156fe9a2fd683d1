/*
 * Reads, matches and writes occpibc_pretrelation bills, each keyed by rebate policy, signing
 * customer channel and rebate begin and end dates, whose entry rows are keyed by policy goal,
 * customer channel, product and contract number. The expected order is to load bills with
 * searchByPolicy or getTodayData, pass them with the incoming models to conversionToModel, which
 * copies bill ids and stored entry values into matching models, and then pass the same array to
 * saveByModel. saveByModel creates a bill for a model that has no id; otherwise it updates the
 * loaded bill, overwriting rows whose entry id is set and appending the rest.
 */
package kd.occ.occpibc.business.handle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occpibc.common.model.PreRelationEntityModel;
import kd.occ.occpibc.common.model.PreRelationModel;

public class PretRelationTabHandle {
    /**
     * Header properties selected by both loaders together with the entry list; conversionToModel,
     * fuse and saveByModel read and write the loaded bills through these properties.
     */
    private static final String PRET_RELATION_SELECT_FIELDS = "id,rebatepolicy,country,areadept,rptoffice,signcustomerchannel,signcustomerbg,signcustomerbg.name,"
            + "bchannelfirstclass,bchannelsecclass,childtype,inspiretype,targetcaltype,settperiod,currency,rpcontractsubject,rpbegindate,rpenddate,salesattrs,modifytime";

    /**
     * Lists entryentity itself before its fields so that the entry collection comes back with the
     * bill; both loaders append this string after the header list.
     */
    private static final String PRET_RELATION_SELECT_FIELDS_ENTITY = "entryentity,entryentity.policygoal,entryentity.customerchanelid,entryentity.customerbg,entryentity.firstclass,"
            + "entryentity.secondclass,entryentity.productnumber,entryentity.podmax,entryentity.atamax,entryentity.ordernumsum,"
            + "entryentity.signnumsum,entryentity.deliveryamount,entryentity.maxamount,entryentity.percentmax,entryentity.rebateamount,"
            + "entryentity.contractno,entryentity.updatetime,entryentity.unit";

    /**
     * 根据政策id集合查找返利关联表
     * @param policyIds 政策id集合
     */
    public DynamicObject[] searchByPolicy(List<Long> policyIds) {
        // Loads every bill whose rebatepolicy is one of the given ids; several bills per policy
        // are possible when channel or dates differ.
        QFilter qf = new QFilter("rebatepolicy", "in", policyIds);
        String param = PRET_RELATION_SELECT_FIELDS + "," + PRET_RELATION_SELECT_FIELDS_ENTITY;
        return BusinessDataServiceHelper.load("occpibc_pretrelation", param, qf.toArray());
    }

    /**
     * 获取返利关联表修改日期=今日
     */
    public DynamicObject[] getTodayData() {
        // The filter has only a lower bound, so any bill whose modifytime is at or after the value
        // from DateUtil.getTodayWee is returned; setHeader stamps modifytime with the current
        // time, so bills saved by saveByModel appear here.
        Date todayWee = DateUtil.getTodayWee();
        QFilter qf = new QFilter("modifytime", ">=", todayWee);
        String param = PRET_RELATION_SELECT_FIELDS + "," + PRET_RELATION_SELECT_FIELDS_ENTITY;
        return BusinessDataServiceHelper.load("occpibc_pretrelation", param, qf.toArray());
    }

    /**
     * 对比传入返利关联表
     * @param pretRelations 查询出来的返利关联表
     * @param preRelationModels 传入的返利关联表
     */
    public void conversionToModel(DynamicObject[] pretRelations, List<PreRelationModel> preRelationModels) {
        // Every loaded bill is compared with every model; if one model matches several bills, it
        // keeps the id of the last one, and fuse runs once for each match.
        for (DynamicObject pretRelation : pretRelations) {
            for (PreRelationModel preRelationModel : preRelationModels){
                //查询主键：政策、签约客户渠道、返利开始时间、返利结束时间
                Long policyId = pretRelation.getLong("rebatepolicy.id");
                Long signcustomerChl = pretRelation.getLong("signcustomerchannel.id");
                Date rpbegindate = pretRelation.getDate("rpbegindate");
                Date rpenddate = pretRelation.getDate("rpenddate");
                //若传入的模型与查询出来的返利关联表主键相同则赋值id、分录字段
                if (preRelationModel.getRebatePolicy() != null && preRelationModel.getSignCustomerChannel() != null && preRelationModel.getTargetStartTime() != null && preRelationModel.getTargetDndTime() != null){
                    // Dates match only when compareTo returns 0, that is, the same instant to the
                    // millisecond; a model date one second off from rpbegindate leaves the model
                    // unmatched.
                    if (preRelationModel.getRebatePolicy().equals(policyId) && preRelationModel.getSignCustomerChannel().equals(signcustomerChl) && preRelationModel.getTargetStartTime().compareTo(rpbegindate) == 0 && preRelationModel.getTargetDndTime().compareTo(rpenddate) == 0){
                        long id = pretRelation.getLong("id");
                        // This id is what saveByModel checks to choose between updating a bill and
                        // creating one.
                        preRelationModel.setId(id);
                        //返利关联表分录
                        DynamicObjectCollection entryEntitys = pretRelation.getDynamicObjectCollection("entryentity");

                        //将查询出的分录值合并到传入的分录模型
                        List<PreRelationEntityModel> pretRelationEntityModels = preRelationModel.getPretRelationEntityModels();
                        fuse(id,entryEntitys,pretRelationEntityModels);
                    }
                }
            }
        }


    }

    /**
     * 将查询出的分录值合并到主键相同的分录模型
     * @param id 返利关联表id
     * @param entryEntitys 返利关联表查询出来的分录
     * @param pretRelationEntityModels 传入的分录模型
     */
    private void fuse(Long id, DynamicObjectCollection entryEntitys, List<PreRelationEntityModel> pretRelationEntityModels) {
        // An entry matches on policy goal, customer channel, product and contract number. A model
        // with a null product, goal, customer channel or contract number gets no entry id from
        // here, and saveByModel adds it as a new row.
        for (DynamicObject entryEntity:entryEntitys) {
            // Every stored entry is compared with every entry model, so one stored row can fill
            // several models that share the same four key values.
            for (PreRelationEntityModel pretRelationEntityModel : pretRelationEntityModels) {
                //查询子单据主键字段
                long policygoalid = entryEntity.getLong("policygoal.id");
                Long policygoal = pretRelationEntityModel.getPolicygoal();
                Long customerChanel = entryEntity.getLong("customerchanelid.id");
                Long customerChanelId = pretRelationEntityModel.getCustomerChanelId();
                Long productNumber = entryEntity.getLong("productnumber.id");
                Long productNumberId = pretRelationEntityModel.getProductNumberId();
                String contractNo = pretRelationEntityModel.getContractNo();
                String contractno = entryEntity.getString("contractno");
                //若相同则赋值表单分录字段
                if (productNumberId != null && policygoal != null && customerChanelId != null && contractNo!= null){
                    if (customerChanelId.equals(customerChanel) && productNumberId.equals(productNumber) && policygoal.equals(policygoalid) && contractNo.equals(contractno)){
                        pretRelationEntityModel.setId(id);
                        // The stored row's primary key becomes the entry id that saveByModel
                        // compares with getPkValue to find the row to overwrite.
                        pretRelationEntityModel.setEntryId((Long) entryEntity.getPkValue());
                        // From here the stored values replace the incoming ones in the model. For
                        // example, if the model brings maxamount 100 and the stored row holds 80,
                        // the model then holds 80, and setEntry writes 80 back unless the model is
                        // changed between the two calls. customerbg, firstclass, secondclass and
                        // unit are not copied, so their incoming values are the ones saved.
                        pretRelationEntityModel.setAtaMax(entryEntity.getDate("atamax"));
                        pretRelationEntityModel.setPodMax(entryEntity.getDate("podmax"));
                        //设计政策量和
                        pretRelationEntityModel.setOrderNumSum(entryEntity.getBigDecimal("ordernumsum"));
                        //收票数量和
                        pretRelationEntityModel.setSignNumSum(entryEntity.getBigDecimal("signnumsum"));
                        //交货金额
                        pretRelationEntityModel.setDeliveryAmount(entryEntity.getBigDecimal("deliveryamount"));
                        //设计返利总金额
                        pretRelationEntityModel.setMaxAmount(entryEntity.getBigDecimal("maxamount"));
                        //设计折扣比例
                        pretRelationEntityModel.setMaxPercent(entryEntity.getBigDecimal("percentmax"));
                        //已产生返利金额
                        pretRelationEntityModel.setRebateAmount(entryEntity.getBigDecimal("rebateamount"));

                        // The stored updatetime is put on the model, but setEntry does not write
                        // it back and stamps the current time instead.
                        pretRelationEntityModel.setUpdateTime(entryEntity.getDate("updatetime"));
                    }
                }

            }
        }
    }

    /**
     * 保存返利关联表
     * @param preRelationModels 返利关联表模型集合
     * @param oldPreRelations 原返利关联表
     * @return 保存的返利关联表
     */
    public List<DynamicObject> saveByModel(List<PreRelationModel> preRelationModels, DynamicObject[] oldPreRelations) {
        // Bills to save, both newly built and loaded ones, in model order; this list is also what
        // the method returns.
        List<DynamicObject> preRelations = new ArrayList<>();
        //循环每一个政策
        for (PreRelationModel preRelationModel : preRelationModels) {
            List<PreRelationEntityModel> pretRelationEntityModels = preRelationModel.getPretRelationEntityModels();
            // A model without entry models is skipped: no bill is created and no existing header
            // is updated.
            if (CollectionUtils.isEmpty(pretRelationEntityModels)){
                continue;
            }
            //当返利关联表id没有值时，说明原返利关联表不存在，则新建单据和分录
            if (preRelationModel.getId() == null){
                // Every entry model becomes a new row here, whatever entry id it carries.
                DynamicObject preRelation = BusinessDataServiceHelper.newDynamicObject("occpibc_pretrelation");
                //单头值保存
                setHeader(preRelation,preRelationModel);
                //分录
                DynamicObjectCollection entry = preRelation.getDynamicObjectCollection("entryentity");
                //循环传入的返利关联表分录集合
                for (PreRelationEntityModel pretRelationEntityModel : pretRelationEntityModels) {
                    //新建返利关联表分录保存
                    DynamicObject entryObject = entry.addNew();
                    setEntry(pretRelationEntityModel,entryObject);
                }
                preRelations.add(preRelation);
            } else {
                //当返利关联表id有值时,筛选出新建的分录和修改的分录
                Long policy = preRelationModel.getRebatePolicy();
                Long signCustomerChannel = preRelationModel.getSignCustomerChannel();
                Date targetStartTime = preRelationModel.getTargetStartTime();
                Date targetDndTime = preRelationModel.getTargetDndTime();
                //通过政策、签约客户渠道、返利开始和结束时间获取原返利关联表
                DynamicObject oldPreRelation = getDynamicObjectById(oldPreRelations, policy, signCustomerChannel, targetStartTime, targetDndTime);
                // A model whose bill is not in the array is skipped without saving or any error.
                if (oldPreRelation == null) {
                    continue;
                }
                //单头值保存
                setHeader(oldPreRelation,preRelationModel);
                //分录信息保存
                DynamicObjectCollection entrys = oldPreRelation.getDynamicObjectCollection("entryentity");
                for (PreRelationEntityModel pretRelationEntityModel : pretRelationEntityModels) {
                    //若分录id存在，则是修改，否则为新建
                    if (pretRelationEntityModel.getEntryId() != null ) {
                        for (DynamicObject entry : entrys) {
                            if (entry.getPkValue().equals(pretRelationEntityModel.getEntryId())) {
                                //返利关联表分录保存
                                setEntry(pretRelationEntityModel,entry);
                            }
                        }
                    }else {
                        // Entry models that fuse did not match are appended as new rows on the
                        // existing bill.
                        DynamicObject entryObject = entrys.addNew();
                        //返利关联表分录保存
                        setEntry(pretRelationEntityModel,entryObject);
                    }

                }
                preRelations.add(oldPreRelation);
            }

        }
        //保存返利关联表
        for (DynamicObject preRelation : preRelations) {
            // Each bill is saved in its own save call rather than in a single batch call.
            SaveServiceHelper.save(new DynamicObject[] { preRelation });
        }
        return preRelations;
    }

    /**
     * 通过政策获取原返利关联表
     * @param id 政策id
     */
    private DynamicObject getDynamicObjectById(DynamicObject[] oldPreRelations, Long id, Long signCustomerChannel, Date targetStartTime, Date targetDndTime) {
        // Returns the first bill that matches; the model's key values must not be null, because
        // equals and compareTo are called on them, which conversionToModel already requires before
        // it sets an id.
        for (DynamicObject oldPreRelation : oldPreRelations) {
            Long policyId = oldPreRelation.getLong("rebatepolicy.id");
            Long signcustomerChl = oldPreRelation.getLong("signcustomerchannel.id");
            Date rpbegindate = oldPreRelation.getDate("rpbegindate");
            Date rpenddate = oldPreRelation.getDate("rpenddate");
            if (id.equals(policyId) && signCustomerChannel.equals(signcustomerChl) && targetStartTime.compareTo(rpbegindate) == 0 && targetDndTime.compareTo(rpenddate) == 0) {
                return oldPreRelation;
            }
        }
        return null;
    }

    /**
     * 设置返利关联表单头值
     * @param preRelation 新建返利关联表
     * @param preRelationModel 返利关联表模型
     */
    private void setHeader(DynamicObject preRelation,PreRelationModel preRelationModel){
        // Reference fields are set from the model's id values; on an existing bill every header
        // field listed here is overwritten with the model's value, including nulls.
        preRelation.set("rebatepolicy",preRelationModel.getRebatePolicy());
        preRelation.set("country",preRelationModel.getCountry());
        preRelation.set("areadept",preRelationModel.getAreaDept());
        preRelation.set("rptoffice",preRelationModel.getRptOffice());
        preRelation.set("signcustomerchannel",preRelationModel.getSignCustomerChannel());
        preRelation.set("signcustomerbg",preRelationModel.getSignCustomerBG());
        preRelation.set("bchannelfirstclass",preRelationModel.getbChannelFirstClass());
        preRelation.set("bchannelsecclass",preRelationModel.getbChannelSecClass());
        preRelation.set("childtype",preRelationModel.getChildType());
        preRelation.set("inspiretype",preRelationModel.getInspireType());
        preRelation.set("targetcaltype",preRelationModel.getTargetCalTypeId());
        preRelation.set("settperiod",preRelationModel.getSettPeriod());
        preRelation.set("currency",preRelationModel.getCurrency());
        preRelation.set("rpcontractsubject",preRelationModel.getRpContractSubject());
        // The begin and end dates are match keys as well, so writing them from the model keeps the
        // bill findable under the same key.
        preRelation.set("rpbegindate",preRelationModel.getTargetStartTime());
        preRelation.set("rpenddate",preRelationModel.getTargetDndTime());
        preRelation.set("modifytime",new Date());

        List<Long> salesAttrs = preRelationModel.getSalesattrs();
        // A null or empty salesattrs list leaves the field untouched, so an updated bill keeps the
        // sales attributes it already had.
        if (!CollectionUtils.isEmpty(salesAttrs)){
            DynamicObjectUtils.setMultiF7Value(preRelation, "salesattrs",
                    "ocdbd_item_saleattr", salesAttrs.toArray());
        }
    }

    /**
     * 设置返利关联表分录
     * @param pretRelationEntityModel 返利关联表分录模型
     * @param entryObject 返利关联表分录
     */
    private void setEntry(PreRelationEntityModel pretRelationEntityModel,DynamicObject entryObject){
        // Used for both new and existing rows; every listed field is overwritten with the model's
        // value, so a null in the model clears the stored value.
        entryObject.set("policygoal",pretRelationEntityModel.getPolicygoal());
        entryObject.set("customerchanelid",pretRelationEntityModel.getCustomerChanelId());
        entryObject.set("customerbg",pretRelationEntityModel.getCustomerBgId());
        entryObject.set("firstclass",pretRelationEntityModel.getFirstLevelId());
        entryObject.set("secondclass",pretRelationEntityModel.getSecLevelId());
        entryObject.set("productnumber",pretRelationEntityModel.getProductNumberId());
        entryObject.set("contractno", pretRelationEntityModel.getContractNo());
        //最大最小生产时间
        entryObject.set("podmax",pretRelationEntityModel.getPodMax());
        entryObject.set("atamax",pretRelationEntityModel.getAtaMax());
        //设计政策量和
        entryObject.set("ordernumsum",pretRelationEntityModel.getOrderNumSum());
        //收票数量和
        entryObject.set("signnumsum",pretRelationEntityModel.getSignNumSum());
        //交货金额
        entryObject.set("deliveryamount",pretRelationEntityModel.getDeliveryAmount());
        //设计返利总金额
        entryObject.set("maxamount",pretRelationEntityModel.getMaxAmount());
        //设计折扣比例
        entryObject.set("percentmax",pretRelationEntityModel.getMaxPercent());
        //已产生返利金额
        entryObject.set("rebateamount",pretRelationEntityModel.getRebateAmount());
        entryObject.set("unit",pretRelationEntityModel.getUnit());
        // updatetime is always the save time, so any value the model carries for it is ignored.
        entryObject.set("updatetime",new Date());
    }
}
