/*
 * Computes rebate totals and a rebate amount for each relation entry from that entry's batch of
 * rebate base rows. rebateAutomatic walks every model and each of its entries, skips entries with
 * no rows, and hands the rest to setEntryModel. setEntryModel copies identifying fields from the
 * first row and moves the latest arrival and pod dates forward. It adds the rows' quantities and
 * delivery amounts to the totals already on the entry, takes the top amount and percent from the
 * parent model, and stores the result of calcRebate. Totals build on the entry's stored values, so
 * passing the same rows twice counts them twice.
 */
package kd.occ.occpibc.business.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.occpibc.common.model.PreRelationEntityModel;
import kd.occ.occpibc.common.model.PreRelationModel;

public class RebateCalcHandle {


    /**
     * Works by changing the entry models in place and returns nothing. A null or empty model list
     * makes it return at once.
     */
    public void rebateAutomatic(List<PreRelationModel> preRelationModels) {
        if (CollectionUtils.isEmpty(preRelationModels)){
            return;
        }
        for (PreRelationModel preRelationModel:preRelationModels) {
            List<PreRelationEntityModel> pretRelationEntityModels = preRelationModel.getPretRelationEntityModels();
            for (PreRelationEntityModel pretRelationEntityModel:pretRelationEntityModels) {
                List<DynamicObject> rebateBaseDatas = pretRelationEntityModel.getRebateBaseDatas();
                if (CollectionUtils.isEmpty(rebateBaseDatas)){
                    continue;
                }
                setEntryModel(pretRelationEntityModel,rebateBaseDatas,preRelationModel);
            }

        }

    }
    /**
     * The entry and the parent model are both read here; only the entry is written.
     */
    private void setEntryModel(PreRelationEntityModel pretRelationEntityModel, List<DynamicObject> rebateBaseDatas, PreRelationModel preRelationModel) {
        List<BigDecimal> rebateAmounts = preRelationModel.getRebateAmounts();
        List<BigDecimal> rebatePercents = preRelationModel.getRebatePercents();
        // Contract number, product and unit come only from the first row, so values on later rows
        // are never read for these fields.
        pretRelationEntityModel.setContractNo(rebateBaseDatas.get(0).getString("contractno"));
        pretRelationEntityModel.setProductNumberId(rebateBaseDatas.get(0).getLong("productno"));
        pretRelationEntityModel.setUnit(rebateBaseDatas.get(0).getLong("unit"));
        Date ata=getMaxAta(rebateBaseDatas);
        Date ataMax = pretRelationEntityModel.getAtaMax();
        // The latest arrival date is kept across calls, and an earlier batch, or one without
        // arrival dates, never moves it back.
        if(ata!=null&&(ataMax==null||ataMax.compareTo(ata)<0)){
            pretRelationEntityModel.setAtaMax(ata);
        }
        // The pod date follows the same rule as the arrival date: it only moves later, and a batch
        // without pod dates leaves it unchanged.
        Date pod=getMaxPod(rebateBaseDatas);
        Date podMax = pretRelationEntityModel.getPodMax();
        if(pod!=null&&(podMax==null||podMax.compareTo(pod)<0)){
            pretRelationEntityModel.setPodMax(pod);
        }

        // Each running total below starts from the value already stored on the entry, with null
        // read as zero. For example, a stored order total of 10 plus rows of 4 and 6 gives 20.
        BigDecimal orderNumSum = sumOrderNum(pretRelationEntityModel, rebateBaseDatas);
        pretRelationEntityModel.setOrderNumSum(orderNumSum);

        BigDecimal sumSignNum = sumSignNum(pretRelationEntityModel,rebateBaseDatas);
        pretRelationEntityModel.setSignNumSum(sumSignNum);

        BigDecimal deliveryAmountSum = deliveryAmountSum(pretRelationEntityModel,rebateBaseDatas);
        pretRelationEntityModel.setDeliveryAmount(deliveryAmountSum);
        //计算返利金额
        BigDecimal maxAmount=getMaxAmount(rebateAmounts);
        pretRelationEntityModel.setMaxAmount(maxAmount);
        BigDecimal maxPercents=getMaxPercents(rebatePercents);
        //阶梯类型为 laddertype5 时，使用最高一级返利比取值
        if ("laddertype5".equals(preRelationModel.getLadderType())){
            // A null highest percent becomes zero, which makes a type A rebate zero.
            maxPercents=nullToZero( preRelationModel.getHighEstPercent());
        }
        pretRelationEntityModel.setMaxPercent(maxPercents);
        String rebateType = preRelationModel.getRebateType();
        BigDecimal rebateAmount=calcRebate(rebateType,maxAmount,maxPercents,sumSignNum,deliveryAmountSum);
        pretRelationEntityModel.setRebateAmount(rebateAmount);
    }
    /**
     * Type A applies the percent to the delivery total: delivery 2000 at percent 5 gives 2000 ×
     * 0.05 = 100. Type B pays a fixed amount per signed unit: amount 3 × 40 signed gives 120. Any
     * other type, null included, gives zero.
     */
    private BigDecimal calcRebate(String rebateType, BigDecimal maxAmount, BigDecimal maxPercents, BigDecimal sumSignNum, BigDecimal deliveryAmountSum) {
        BigDecimal rebateMoney=BigDecimal.ZERO;
        if ("A".equals(rebateType)){
            rebateMoney=deliveryAmountSum.multiply(maxPercents.divide(new BigDecimal("100.00")));
        }else if("B".equals(rebateType)){
            rebateMoney=maxAmount.multiply(sumSignNum);
        }
        return rebateMoney;
    }

    private BigDecimal nullToZero(BigDecimal num) {
        if (num==null){
            return BigDecimal.ZERO;
        }
        return num;
    }

    /**
     * Rows with no delivery amount add zero instead of failing.
     */
    private BigDecimal deliveryAmountSum(PreRelationEntityModel pretRelationEntityModel, List<DynamicObject> rebateBaseDatas) {
        BigDecimal deliveryAmount=nullToZero(pretRelationEntityModel.getDeliveryAmount());

        for (DynamicObject rebateBaseData:rebateBaseDatas) {
            BigDecimal delivery=nullToZero(rebateBaseData.getBigDecimal("deliveryamount"));
            deliveryAmount=deliveryAmount.add(delivery);
        }
        return deliveryAmount;
    }

    private BigDecimal sumOrderNum(PreRelationEntityModel pretRelationEntityModel, List<DynamicObject> rebateBaseDatas) {
        BigDecimal orderNumSum = nullToZero(pretRelationEntityModel.getOrderNumSum());
        for (DynamicObject rebateBaseData:rebateBaseDatas) {
            BigDecimal orderqty=nullToZero(rebateBaseData.getBigDecimal("orderqty"));
            orderNumSum=orderNumSum.add(orderqty);
        }
        return orderNumSum;
    }

    /**
     * Signed quantity is the quantity used by type B rebates.
     */
    private BigDecimal sumSignNum(PreRelationEntityModel pretRelationEntityModel, List<DynamicObject> rebateBaseDatas) {
        BigDecimal signNumSum = nullToZero(pretRelationEntityModel.getSignNumSum());
        for (DynamicObject rebateBaseData:rebateBaseDatas) {
            BigDecimal signQty=nullToZero(rebateBaseData.getBigDecimal("signqty"));
            signNumSum=signNumSum.add(signQty);
        }
        return signNumSum;
    }

    /**
     * Returns zero when no amounts are configured, so a type B rebate is then zero. The comparison
     * is numeric, so 2.0 and 2.00 count as equal.
     */
    private BigDecimal getMaxAmount(List<BigDecimal> rebateAmounts) {
        if (CollectionUtils.isEmpty(rebateAmounts)){
            return BigDecimal.ZERO;
        }
        return Collections.max(rebateAmounts, new Comparator<BigDecimal>() {
            @Override
            public int compare(BigDecimal o1, BigDecimal o2) {
                return o1.compareTo(o2);
            };
            });

    }

    /**
     * Returns zero when no percents are configured. This value is replaced later when the ladder
     * type calls for the highest percent.
     */
    private BigDecimal getMaxPercents(List<BigDecimal> rebatePercents) {
        if (CollectionUtils.isEmpty(rebatePercents)){
            return BigDecimal.ZERO;
        }
        return Collections.max(rebatePercents, new Comparator<BigDecimal>() {
            @Override
            public int compare(BigDecimal o1, BigDecimal o2) {
                return o1.compareTo(o2);
            };
        });
    }

    private Date getMaxAta(List<DynamicObject> rebateBaseDatas){
        List<Date> ataDates=new ArrayList<Date>(rebateBaseDatas.size());
        for (DynamicObject rebateBaseData:rebateBaseDatas) {
            if (rebateBaseData.getDate("ata")!=null){
                ataDates.add(rebateBaseData.getDate("ata"));
            }
        }
        // Rows without an arrival date are left out, so the list is empty when no row has one.
        if (CollectionUtils.isEmpty(ataDates)){
            return null;
        }
        return Collections.max(ataDates, new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return o1.compareTo(o2);
            }
        });
    }

    /**
     * Works like getMaxAta but on the pod field, and returns null when no row has a pod date.
     */
    private Date getMaxPod(List<DynamicObject> rebateBaseDatas){

        List<Date> podDates=new ArrayList<Date>(rebateBaseDatas.size());
        for (DynamicObject rebateBaseData:rebateBaseDatas) {
            if (rebateBaseData.getDate("pod")!=null){
                podDates.add(rebateBaseData.getDate("pod"));
            }
        }
        if (CollectionUtils.isEmpty(podDates)){
            return null;
        }

        return Collections.max(podDates, new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return o1.compareTo(o2);
            }
        });
    }
}
