/*
 * Builds or refreshes rebate pre-budget bills from the rebate relation records that
 * pretRelationTabHandle supplies, and writes one log record per relation row processed. push walks
 * the relations and finds or creates a budget keyed by channel, policy and execution dates. A new
 * budget gets its header from setEntryProperty and its rows from setEntryBody. An existing budget
 * that is not finished is changed in place by updateEntry, which updates matching rows and appends
 * the others. Totals are recomputed per budget, then txSave stores budgets and logs and writes
 * back policy goals in one transaction.
 */
package kd.occ.occpibc.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occpibc.business.handle.PolicyGoalsTabHandle;
import kd.occ.occpibc.business.handle.PretRelationTabHandle;

/**
 * @description: 推送返利预算：处理返利和返利预算的联动，按日处理
 */
public class PretRelationPushHelper {

    /**
     * Shared static handles, so every instance of this helper reads relations and writes back
     * policy goals through the same two objects.
     */
    private static final PretRelationTabHandle pretRelationTabHandle= new PretRelationTabHandle();
    private static final PolicyGoalsTabHandle policyGoalsTabHandle= new PolicyGoalsTabHandle();
    /**
     * Policy fields loaded in push: setEntryProperty copies kpi.laddertype, rebatetype and
     * formula, and getName uses name.
     */
    private static final String REBATE_POLICY_SELECT_FIELDS = "kpi.laddertype,"+
            "rebatetype,formula,settperiod,kpi.targetcaltype,kpi.name,name";

    //入口
    public boolean push(){

        // Each returned relation is handled once in this loop; an empty array leads to an empty
        // save and push still returns true.
        DynamicObject[] pretRelations = pretRelationTabHandle.getTodayData();

        // Budgets to save, kept in encounter order. findRebatePreData also searches this list, so
        // a second relation with the same key updates the budget built earlier in this run instead
        // of creating a duplicate.
        List<DynamicObject> saveEntry = new ArrayList<>();
        // Log records gathered across all relations and saved after the budgets in the same
        // transaction.
        List<DynamicObject> logEntrys = new ArrayList<>();
        for( DynamicObject pretRelation : pretRelations ){
            Long signCustomerChannel = pretRelation.getLong("signcustomerchannel.id");
            Long rebatePolicy = pretRelation.getLong("rebatepolicy.id");
            Date beginDate = pretRelation.getDate("rpbegindate");
            Date endDate = pretRelation.getDate("rpenddate");
            //查询返利政策
            DynamicObject rebatePolicyEntry = BusinessDataServiceHelper.loadSingle( rebatePolicy, "occpic_rebatepolicy",
                    REBATE_POLICY_SELECT_FIELDS);

            // The lookup key is channel, policy and the exact begin and end dates. A budget built or
            // loaded earlier in this run is found first. If several saved budgets match, queryOne
            // yields just one of them.
            DynamicObject rebatePreData = findRebatePreData(saveEntry, signCustomerChannel, rebatePolicy, beginDate, endDate);
            // No budget for this key yet: a new bill is filled, queued and totalled, and every
            // relation row is logged as an addition ("A").
            if( rebatePreData == null ){
                DynamicObject rebatePrebudget = BusinessDataServiceHelper.newDynamicObject("occpic_rebateprebudget");
                setEntry(rebatePrebudget, pretRelation ,rebatePolicyEntry, logEntrys);
                saveEntry.add(rebatePrebudget);
                sumEntitys( rebatePrebudget );
            }
            else{
                //返利预算变更没有完成，继续更新
                boolean isFinish = rebatePreData.getBoolean("isbudgetfinish");
                // Budgets marked finished are skipped entirely, with no row changes, no log and no
                // save.
                if( isFinish == false ){
                    updateEntry( rebatePreData, pretRelation, logEntrys );
                    // A budget may be found again later in the loop. The contains check keeps it
                    // in the save list once, while its rows still receive each later relation's
                    // changes.
                    if( !saveEntry.contains(rebatePreData) ){
                        saveEntry.add(rebatePreData);
                    }
                    sumEntitys( rebatePreData );
                }
            }
        }

        // All writes happen here after the loop, so nothing is persisted if loading or building
        // fails earlier.
        txSave( saveEntry, logEntrys );
        return true;
    }


    /**
     * Rewrites the header totals as the sums over every row, not just the changed ones. Two rows
     * with proconsignqty 30 and 25 and rebateamount 100 and 40 give 55 and 140. It must run after
     * the rows are set, which push does for both new and updated budgets.
     */
    private void sumEntitys( DynamicObject rebatePrebudget ){
        DynamicObjectCollection entryEntitys = rebatePrebudget.getDynamicObjectCollection("entryentity");
        BigDecimal totalproconsignqty = BigDecimal.ZERO;
        BigDecimal totalrebateamount = BigDecimal.ZERO;
        for(DynamicObject entryEntity : entryEntitys){
            //动态总签单量
            BigDecimal proconsignqty = entryEntity.getBigDecimal("proconsignqty");
            totalproconsignqty = totalproconsignqty.add(proconsignqty);
            //动态预计返利支出
            BigDecimal rebateamount = entryEntity.getBigDecimal("rebateamount");
            totalrebateamount = totalrebateamount.add(rebateamount);
        }
        rebatePrebudget.set("totalproconsignqty",totalproconsignqty);
        rebatePrebudget.set("totalrebateamount", totalrebateamount);
    }

    /**
     * TX.required joins a running transaction or opens one. Any Throwable marks it for rollback
     * and is rethrown, so budgets, logs and the goal write-back either all commit or none do.
     */
    private void txSave( List<DynamicObject> saveEntry, List<DynamicObject> logEntrys ){
        try(TXHandle h = TX.required()){
            try{
                // Budgets are saved before logs and before the write-back, and the write-back
                // reads from the saved budgets.
                SaveServiceHelper.save( saveEntry.toArray( new DynamicObject[saveEntry.size()] ) );
                SaveServiceHelper.save( logEntrys.toArray( new DynamicObject[logEntrys.size()] ) );
                //同时，回写政策目标
                writeBackPolicyGoals( saveEntry);
            }
            catch( Throwable e ){
                h.markRollback();
                throw e;
            }
        }
    }


    /**
     * Gathers the policy-goal id of every row of every saved budget, unchanged rows included.
     * Nothing is written back when there are no rows at all.
     */
    private void writeBackPolicyGoals( List<DynamicObject> saveEntrys){
        List<Long> policyGoalIds = new ArrayList<>();
        for( DynamicObject saveEntry : saveEntrys ){
            DynamicObjectCollection entryentitys = saveEntry.getDynamicObjectCollection("entryentity");
            for( DynamicObject entryentity : entryentitys ){
                long goalId = entryentity.getLong("repolicytarget.id");
                policyGoalIds.add(goalId);
            }
        }
        if(CollectionUtils.isEmpty(policyGoalIds))
            return;

       // Several rows or budgets can point to the same goal, for example ids 7, 7 and 9. distinct
       // keeps the first occurrence order and gives 7 and 9, so writeBackById sees each goal once.
       List<Long> listWithoutDuplicates = policyGoalIds.stream()
               .distinct()
               .collect(Collectors.toList());
        policyGoalsTabHandle.writeBackById( listWithoutDuplicates );
    }

    //更新
    private void updateEntry( DynamicObject rebatePreData, DynamicObject pretRelation, List<DynamicObject> logEntrys ){
        //更新返利预算时间
        rebatePreData.set("prebudgetdate", new Date());
        rebatePreData.set("modifytime", new Date());

        //返利预算分录
        DynamicObjectCollection pretRelationEntrys = pretRelation.getDynamicObjectCollection("entryentity");
        // Merges relation rows into the budget. A row matched by getSameEntry is overwritten and
        // logged as "B". Any other row is appended and logged as "A". Budget rows with no
        // counterpart in this relation are left as they are.
        DynamicObjectCollection entryEntitys = rebatePreData.getDynamicObjectCollection("entryentity");
        for( DynamicObject pretRelationEntry : pretRelationEntrys ){
            //entryentity内的是否存在一致的entry
            DynamicObject sameEntry = getSameEntry( entryEntitys, pretRelationEntry );
            if( sameEntry != null ){
                //更新内容
                updateEntryEntity(sameEntry, pretRelationEntry, pretRelation );

                //添加到log里面
                DynamicObject log = addLog(rebatePreData, pretRelationEntry, pretRelation, "B");
                logEntrys.add(log);

            }
            else{
                //新增内容
                addEntryEntity( entryEntitys, pretRelationEntry, pretRelation );

                //添加到log里面
                DynamicObject log = addLog(rebatePreData, pretRelationEntry, pretRelation, "A");
                logEntrys.add( log );
            }
        }
    }

    /**
     * Builds an unsaved log record that copies the relation row's figures and references.
     * prebudgetbillno is read from the budget, so on a new bill setEntryProperty must already have
     * assigned the number. The log's modifytime comes from the row's updatetime, not from the
     * clock.
     */
    private DynamicObject addLog(DynamicObject rebatePreData, DynamicObject pretRelationEntry,
                                 DynamicObject pretRelation, String updateType){
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("occpibc_pretrelationlog");
        log.set("rebatepolicy", pretRelation.get("rebatepolicy"));
        log.set("policygoal", pretRelationEntry.get("policygoal"));
        log.set("pretrelation", pretRelation.get("id"));
        log.set("pretrelationentry", pretRelationEntry.get("id"));
        log.set("podmax",pretRelationEntry.get("podmax"));
        log.set("atamax",pretRelationEntry.get("atamax"));
        log.set("ordernumsum",pretRelationEntry.get("ordernumsum"));
        log.set("signnumsum",pretRelationEntry.get("signnumsum"));
        log.set("deliveryamount",pretRelationEntry.get("deliveryamount"));
        log.set("maxamount",pretRelationEntry.get("maxamount"));
        log.set("percentmax",pretRelationEntry.get("percentmax"));
        log.set("rebateamount",pretRelationEntry.get("rebateamount"));
        log.set("prebudgetbillno", rebatePreData.get("billno"));
        log.set("updatetype", updateType);
        log.set("modifytime", pretRelationEntry.get("updatetime") );
        return log;
    }

    //判断是否同行
    private DynamicObject getSameEntry( DynamicObjectCollection entryEntitys, DynamicObject pretRelationEntry ){
        // A row matches only when policy goal, benefit customer, product and contract number all
        // equal the relation row's policy goal, customer channel, product and contract number. If
        // any of the four relation values is null, nothing matches and the caller appends a new
        // row. The first matching row wins.
        if( CollectionUtils.isEmpty(entryEntitys) )
            return null;

        Long policyGoalId = pretRelationEntry.getLong("policygoal.id");
        Long customerChanelId = pretRelationEntry.getLong("customerchanelid.id");
        String contractNo = pretRelationEntry.getString("contractno");
        Long productNumber = pretRelationEntry.getLong("productnumber.id");

        //遍历获取是否存在
        for( DynamicObject entryEntity : entryEntitys ) {

            Long repolicytarget = entryEntity.getLong("repolicytarget.id"); //政策目标
            Long product = entryEntity.getLong("product.id"); //商品
            String framecontractnumber = entryEntity.getString("framecontractnumber");//合同编码
            Long benefitcustomer = entryEntity.getLong("benefitcustomer.id"); //受益客户

            if (policyGoalId != null && customerChanelId != null && contractNo != null
                    && productNumber != null
                    && policyGoalId.equals(repolicytarget) && customerChanelId.equals(benefitcustomer)
                    && productNumber.equals(product)  && contractNo.equals(framecontractnumber)) {
                return entryEntity;
            }
        }

        return null;
    }

    /**
     * Fills a new budget: header first, then one row and one "A" log per relation row.
     */
    public void setEntry(DynamicObject rebatePreData, DynamicObject pretRelation, DynamicObject rebatePolicyEntry,
                         List<DynamicObject> logEntrys){

        //设置标头
        setEntryProperty(rebatePreData, pretRelation, rebatePolicyEntry );
        //设置entryentity
        setEntryBody(  rebatePreData, pretRelation, logEntrys );

    }

    /**
     * Sets up a new bill. The bill number comes from the code rule of the budget's own entity
     * type.
     */
    public void setEntryProperty(DynamicObject rebatePreData, DynamicObject pretRelation, DynamicObject rebatePolicyEntry
                                 ){
        // 1：单据编号
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(rebatePreData.getDataEntityType().getName(), rebatePreData, null);
        String number = CodeRuleServiceHelper.getNumber(codeRuleInfo, rebatePreData);

        // 1：单据名称
        String name = getName(pretRelation, rebatePolicyEntry);
        rebatePreData.set("name", name);
        // A new bill starts at version 1 with billstatus "C", and isbudgetfinish is false. Later
        // runs keep updating it until that flag is set elsewhere.
        rebatePreData.set("version", 1);
        rebatePreData.set("createtime",new Date());
        rebatePreData.set("billno", number);//单据编号
        rebatePreData.set("billtype", 1039841962997446656L ); //单据类型
        rebatePreData.set("rebatepolicy",pretRelation.get("rebatepolicy")); //返利政策
        rebatePreData.set("channel", pretRelation.get("signcustomerchannel")); //签约客户渠道
        rebatePreData.set("customer", pretRelation.get("signcustomerbg")); //签约客户
        rebatePreData.set("prebudgetdate", new Date()); //预算返利日期
        rebatePreData.set("org",pretRelation.get("rpcontractsubject.frepresentativeorg")); //组织
        rebatePreData.set("rpprecurrency", pretRelation.get("currency")); //返利币种
        rebatePreData.set("billstatus", "C"); //审核状态
        rebatePreData.set("isbudgetfinish", Boolean.FALSE); //预算完成
        rebatePreData.set("rpbegindate", pretRelation.get("rpbegindate")); //执行起始时间
        rebatePreData.set("rpenddate", pretRelation.get("rpenddate")); //执行结束时间

        rebatePreData.set("rpareadep", pretRelation.get("areadept"));//申请区域
        rebatePreData.set("rprepresentoffice", pretRelation.get("rptoffice"));//区域代表处
        rebatePreData.set("rparea", pretRelation.get("country"));//国家
        rebatePreData.set("rpcontractsubject", pretRelation.get("rpcontractsubject"));//申请合同主体
        rebatePreData.set("rpchannelfirstgroup", pretRelation.get("bchannelfirstclass"));//渠道主体一级分类
        rebatePreData.set("rpchannelsecondgroup",pretRelation.get("bchannelsecclass"));//渠道主体二级分类

        //申请商品销售属性
        DynamicObjectCollection salesattr = pretRelation.getDynamicObjectCollection("salesattrs");
        List<Long> salesattrs = new ArrayList<>();
        // Each row of salesattrs is a multi-select entry, and index 1 holds the referenced object
        // whose id is collected.
        salesattr.stream().forEach(item -> salesattrs.add(item.getDynamicObject(1).getLong("id")));
        // The multi-select field on the budget is filled only when the relation has at least one
        // sales attribute; otherwise it is left untouched.
        if (!CollectionUtils.isEmpty(salesattrs)) {
            DynamicObjectUtils.setMultiF7Value(rebatePreData, "rpgoodsalepropertys", "ocdbd_item_saleattr", salesattrs.toArray());
        }

        rebatePreData.set("rpincentivetype",pretRelation.get("inspiretype"));//激励类型
        rebatePreData.set("rpincentivesubtyp",pretRelation.get("childtype"));//激励子类型
        rebatePreData.set("rpdestcaculatetype",pretRelation.get("targetcaltype"));//考核计算方式
        rebatePreData.set("rpbudgetcycle",pretRelation.get("settperiod"));//预算周期
        rebatePreData.set("laddertype",rebatePolicyEntry.get("kpi.laddertype"));//阶梯类型
        rebatePreData.set("rebatetype",rebatePolicyEntry.get("rebatetype"));//返利方式
        rebatePreData.set("rppdestformula",rebatePolicyEntry.get("formula"));//返利公式

    }


    /**
     * Every relation row becomes a new budget row, with no matching, because the bill is new.
     */
    public void setEntryBody(DynamicObject rebatePreData,DynamicObject pretRelation, List<DynamicObject> logEntrys
    ){

        //配置清单设置
        DynamicObjectCollection pretRelationEntrys = pretRelation.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection entryEntitys = rebatePreData.getDynamicObjectCollection("entryentity");
        //配置内容
        for( DynamicObject pretRelationEntry : pretRelationEntrys ) {
            addEntryEntity( entryEntitys, pretRelationEntry, pretRelation ); //添加这一行

            //将其添加到log
            DynamicObject log = addLog(rebatePreData, pretRelationEntry, pretRelation,  "A");
            logEntrys.add( log );
        }

    }


    //更新(dyamic)
    public void updateEntryEntity(DynamicObject entryEntity, DynamicObject pretRelationEntry, DynamicObject pretRelation){
        // Overwrites an existing row with the relation row's latest figures. The manual
        // adjustments adjustconsignqty and adjustsaleamount stay on the row and are added on top.
        entryEntity.set("saleorderqty", pretRelationEntry.get("ordernumsum"));//销售订单数量合计
        BigDecimal signNumSum = pretRelationEntry.getBigDecimal("signnumsum");
        entryEntity.set("consignqty", signNumSum );//签单数量

        // Dynamic quantity = signed quantity + adjustment. For example signnumsum 50 and
        // adjustconsignqty 5 give proconsignqty 55. If either value is null, the plain signed
        // quantity is used.
        BigDecimal adjustconsignqty = entryEntity.getBigDecimal("adjustconsignqty");
        if( signNumSum != null && adjustconsignqty != null ){//动态签单量/配置合同数量
            BigDecimal result = signNumSum.add(adjustconsignqty);
            entryEntity.set("proconsignqty", result);
        }
        else{
            entryEntity.set("proconsignqty", pretRelationEntry.get("signnumsum") );
        }

        //销售金额（含税）/配置合同金额
        BigDecimal deliveryamount = pretRelationEntry.getBigDecimal("deliveryamount");
        entryEntity.set("saleamount", deliveryamount);
        BigDecimal adjustsaleamount = entryEntity.getBigDecimal("adjustsaleamount");
        // Dynamic amount follows the same rule: deliveryamount 1000 with adjustsaleamount -100
        // gives prosaleamount 900, and a null on either side keeps deliveryamount.
        if( deliveryamount != null && adjustsaleamount != null){//动态销售金额
            BigDecimal result = deliveryamount.add(adjustsaleamount);
            entryEntity.set("prosaleamount", result);
        }
        else{
            entryEntity.set("prosaleamount", pretRelationEntry.get("deliveryamount") );
        }

        entryEntity.set("perunitrebateamount",pretRelationEntry.get("maxamount"));//单位返利金额
        entryEntity.set("profitrate",pretRelationEntry.get("percentmax"));//利润率
        entryEntity.set("rebateamount",pretRelationEntry.get("rebateamount"));//预计返利支出金额
        entryEntity.set("unitid",pretRelationEntry.get("unit")); //单位
        entryEntity.set("deliveytime",pretRelationEntry.get("podmax"));//期望交付时间
        entryEntity.set("arrivaltime",pretRelationEntry.get("atamax"));//期望到达时间
        entryEntity.set("benefitcustomer",pretRelationEntry.get("customerchanelid"));//受益客户


        // price = amount（金额） / qty (数量)
        BigDecimal signnumsum = pretRelationEntry.getBigDecimal("signnumsum");
        // Price is recomputed only when both amount and quantity are present and the quantity is
        // not zero. Otherwise the row keeps its previous price. Amount 100 over quantity 3 gives
        // 33.3333333333 at 10 decimals.
        if( deliveryamount != null && signnumsum != null ){
            if( signnumsum.compareTo(BigDecimal.ZERO) != 0 ){
                BigDecimal price = deliveryamount.divide( signnumsum,10, BigDecimal.ROUND_HALF_UP );
                entryEntity.set("price", price);
            }
        }

    }


    //添加(dyamic)
    public void addEntryEntity( DynamicObjectCollection entryEntitys, DynamicObject pretRelationEntry, DynamicObject pretRelation ){

        // addNew attaches the new row to the budget's collection, so it is saved with the bill and
        // counted by sumEntitys.
        DynamicObject rebatePreEntryEntity = entryEntitys.addNew();

        //设置属性
        setEntryEntityProperty( pretRelationEntry, pretRelation, rebatePreEntryEntity );

    }

    /**
     * Fills a newly added row. The contract number goes into both saleordernumber and
     * framecontractnumber, and the dynamic quantity and amount start equal to the signed quantity
     * and delivery amount because no adjustment exists yet.
     */
    public void setEntryEntityProperty(DynamicObject pretRelationEntry, DynamicObject pretRelation,
                              DynamicObject rebatePreEntryEntity){

        rebatePreEntryEntity.set("repolicytarget", pretRelationEntry.get("policygoal"));//政策目标
        rebatePreEntryEntity.set("product", pretRelationEntry.get("productnumber"));//商品
        rebatePreEntryEntity.set("unitid",pretRelationEntry.get("unit")); //单位
        rebatePreEntryEntity.set("saleordernumber", pretRelationEntry.get("contractno"));//销售订单号
        rebatePreEntryEntity.set("saleorderqty", pretRelationEntry.get("ordernumsum"));//销售订单数量合计
        // getSameEntry later compares framecontractnumber against the relation row's contractno,
        // so this copy is what lets a later run find the row again.
        rebatePreEntryEntity.set("framecontractnumber",  pretRelationEntry.get("contractno"));//合同编码
        rebatePreEntryEntity.set("consignqty",  pretRelationEntry.get("signnumsum"));//签单数量
        rebatePreEntryEntity.set("proconsignqty",  pretRelationEntry.get("signnumsum"));//动态签单量/配置合同数量
        rebatePreEntryEntity.set("saleamount",  pretRelationEntry.get("deliveryamount"));//销售金额（含税
        rebatePreEntryEntity.set("prosaleamount",  pretRelationEntry.get("deliveryamount"));//动态销售金额
        rebatePreEntryEntity.set("perunitrebateamount", pretRelationEntry.get("maxamount"));//单位返利金额
        rebatePreEntryEntity.set("profitrate", pretRelationEntry.get("percentmax"));//利润率
        rebatePreEntryEntity.set("rebateamount", pretRelationEntry.get("rebateamount"));//预计返利支出
        rebatePreEntryEntity.set("deliveytime", pretRelationEntry.get("podmax"));//期望交付时间
        rebatePreEntryEntity.set("arrivaltime", pretRelationEntry.get("atamax"));//期望达到时间
        rebatePreEntryEntity.set("benefitcustomer", pretRelationEntry.get("customerchanelid"));//受益客户


        // price = amount（金额） / qty (数量)
        BigDecimal deliveryamount = pretRelationEntry.getBigDecimal("deliveryamount");
        BigDecimal signnumsum = pretRelationEntry.getBigDecimal("signnumsum");
        if( deliveryamount != null && signnumsum != null ){
            if( signnumsum.compareTo(BigDecimal.ZERO) != 0 ){
                // Price is set only for a non-null amount and a non-zero, non-null quantity. For
                // example 100 over 3 rounds half-up to 33.33 at 2 decimals.
                BigDecimal price = deliveryamount.divide( signnumsum,2,  BigDecimal.ROUND_HALF_UP);
                rebatePreEntryEntity.set("price", price);
            }
        }

        //含税标识设置
        DynamicObject country = pretRelation.getDynamicObject("country");
        // istax is true when the relation's country number is "CN" and false for any other
        // country. With no country it is not set.
        if( country != null ){
            String number = country.getString("number");
            if(number.equals("CN") ){//中国
                rebatePreEntryEntity.set("istax", Boolean.TRUE);
            }
            else{
                rebatePreEntryEntity.set("istax", Boolean.FALSE);
            }
        }
    }

    /**
     * Looks in this run's queued budgets before querying the database, so objects already modified
     * in memory are reused instead of reloaded. Dates are compared with Objects.equals, so two
     * null dates count as equal.
     */
    private DynamicObject findRebatePreData(List<DynamicObject> saveEntry, Long signCustomerChannel, Long rebatePolicy, Date beginDate, Date endDate) {
        for (DynamicObject rebatePreData : saveEntry) {
            if (signCustomerChannel.equals(rebatePreData.getLong("channel.id")) && rebatePolicy.equals(rebatePreData.getLong("rebatepolicy.id"))
                    && Objects.equals(beginDate, rebatePreData.getDate("rpbegindate")) && Objects.equals(endDate, rebatePreData.getDate("rpenddate"))) {
                return rebatePreData;
            }
        }
        QFilter qf = new QFilter("channel", "=", signCustomerChannel);
        qf.and("rebatepolicy", "=", rebatePolicy);
        qf.and("rpbegindate", "=", beginDate);
        qf.and("rpenddate", "=", endDate);

        String param = "id";
        // Only the id is queried. loadSingle then loads the full bill with its rows, which
        // updateEntry and sumEntitys need.
        DynamicObject pkid = QueryServiceHelper.queryOne("occpic_rebateprebudget", param, qf.toArray());
        if (pkid != null)
        {
            return BusinessDataServiceHelper.loadSingle(pkid.getLong("id"), "occpic_rebateprebudget");
        }
        return null;
    }


    /**
     * Builds the bill name as signing customer name, policy name and begin date joined by "+". A
     * customer "A" and policy "P" give "A+P+" followed by the yyyy-MM-dd date, or "A+P+" when
     * there is no begin date.
     */
    private String getName(DynamicObject pretRelation, DynamicObject rebatePolicyEntry) {
    	String customerName = pretRelation.getString("signcustomerbg.name");
        String policyName = rebatePolicyEntry.getString("name");

        String begindateStr = "";
        Date begindate = pretRelation.getDate("rpbegindate");
        if( begindate != null ){
            begindateStr =  DateUtil.getDateFormat(begindate, "yyyy-MM-dd");
        }

        return customerName + "+" + policyName + "+" + begindateStr;
    }
}
