/*
 * Works out pre-rebate figures for header models and their entries, changing them in place. For
 * each header, rebateAutomatic first folds each entry's batch of base rows into that entry's
 * quantities, delivery amount and latest dates. It then sums the entries into header totals,
 * adding saved entries of a matching earlier record that are not in the current list. Finally
 * reCalculateTotal picks a calculation by ladder type and sets each entry's rebate amount.
 * reCalculateTotal is also public and expects the summed quantity and amount to be ready before it
 * is called.
 */
package kd.occ.occpibc.business.handle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.enums.LadderTypeEnums;
import kd.occ.ocbase.common.enums.RebateTypeEnum;
import kd.occ.ocbase.common.enums.TargetCalTypeEnum;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occpibc.common.model.sd.PreRelationEntitySDModel;
import kd.occ.occpibc.common.model.sd.PreRelationSDModel;
import kd.occ.occpibc.common.model.sd.RebateFormula;

public class RebateCalcStandardHandle {


    /**
     * Processes headers in list order and returns at once for an empty list. oldPreRelations serve
     * only to find the saved record that matches a header's policy, sign customer channel and
     * target period.
     */
    public void rebateAutomatic(List<PreRelationSDModel> preRelationSDModels, DynamicObject[] oldPreRelations) {
        if (CollectionUtils.isEmpty(preRelationSDModels)) {
            return;
        }
        // 开始循环计算
        for (PreRelationSDModel preRelationSDModel : preRelationSDModels) {
            List<PreRelationEntitySDModel> pretRelationEntityModels = preRelationSDModel.getPretRelationEntityModels();
            for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                List<DynamicObject> rebateBaseDatas = pretRelationEntityModel.getRebateBaseDatas();
                // An entry with no base rows keeps its earlier figures but is still counted in the
                // header sums below.
                if (CollectionUtils.isEmpty(rebateBaseDatas)) continue;
                // This must run before the header sums, because those read each entry's signed
                // quantity and delivery amount as set here.
                setEntryModel(pretRelationEntityModel, rebateBaseDatas, preRelationSDModel);
            }
            Long policy = preRelationSDModel.getRebatePolicy();
            Long signCustomerChannel = preRelationSDModel.getSignCustomerChannel();
            Date targetStartTime = preRelationSDModel.getTargetStartTime();
            Date targetDndTime = preRelationSDModel.getTargetDndTime();
            // When the lookup yields null, the header sums come from the current entries alone.
            DynamicObject oldPreRelation = PretRelationTabStandardHandle.getDynamicObjectById(oldPreRelations, policy, signCustomerChannel, targetStartTime, targetDndTime);
            // 该方法是计算预返利单头数量合计/金额合计.
            calculateSumAmountAndQty(preRelationSDModel, pretRelationEntityModels, oldPreRelation);

        }


    }


    /**
     * @describe: 该方法是计算预返利单头数量和金额合计
     *
     */
    private void calculateSumAmountAndQty(PreRelationSDModel preRelationSDModel, List<PreRelationEntitySDModel> pretRelationEntityModels, DynamicObject oldPreRelation) {
        // An empty entry list leaves the header totals untouched and skips the ladder calculation.
        if (CollectionUtils.isEmpty(pretRelationEntityModels)) {
            return;
        }
        //刷新了的分录需要重新计算头上的数量和金额
        //1.判断是否固定金额
        boolean isFixAmount = RebateTypeEnum.fixedamount.getValue().equalsIgnoreCase(preRelationSDModel.getRebateType());
        //2.计算头上的数量金额
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumQty = BigDecimal.ZERO;
        for (PreRelationEntitySDModel entry : pretRelationEntityModels) {
            //2.1 数量/金额/固定金额累计
            if (isFixAmount) {
                // For fixed-amount rebates a negative delivery amount adds zero, so entries of
                // 300, -50 and 200 sum to 500 rather than 450. Other rebate types sum the signed
                // amounts, and quantities are always summed signed.
                sumAmount = sumAmount.add(BigDecimal.ZERO.compareTo(entry.getDeliveryAmount()) > 0 ? BigDecimal.ZERO : entry.getDeliveryAmount());
            } else {
                sumAmount = entry.getDeliveryAmount().add(sumAmount);
            }
            sumQty = entry.getSignNumSum().add(sumQty);
        }
        // The stored header totals cover only the entries in the list. The loop below keeps adding
        // to the local sums, which go on to reCalculateTotal but are not stored again.
        preRelationSDModel.setTotalAmount(sumAmount);
        preRelationSDModel.setTotalQty(sumQty);

        //3.未刷新的分录继续累加头上数量金额
        if (oldPreRelation != null) {
            // Ids of the current entries. A saved entry whose primary key is in this list is
            // skipped, so an entry is not counted twice.
            List<Long> linkedIdList = pretRelationEntityModels.stream().map(PreRelationEntitySDModel::getEntryId).collect(Collectors.toList());
            for (DynamicObject entry : oldPreRelation.getDynamicObjectCollection("entryentity")) {
                if (!linkedIdList.contains(DynamicObjectUtils.getPkValue(entry))) {
                    sumQty = sumQty.add(entry.getBigDecimal("signnumsum"));
                    if (isFixAmount) {
                        // Saved entries follow the same rule: for fixed-amount rebates a negative
                        // saved delivery amount counts as zero.
                        sumAmount = sumAmount.add(BigDecimal.ZERO.compareTo(entry.getBigDecimal("deliveryamount")) > 0 ? BigDecimal.ZERO : entry.getBigDecimal("deliveryamount"));
                    } else {
                        sumAmount = sumAmount.add(entry.getBigDecimal("deliveryamount"));
                    }
                }
            }
        }
        // Ladder selection uses the combined sums, so a band can be reached through entries that
        // were not refreshed in this run.
        reCalculateTotal(sumQty, sumAmount,   preRelationSDModel, pretRelationEntityModels);

    }

    /**
     * @describe: 重新计算预返利单头的合计
     *
     */
    public void reCalculateTotal(BigDecimal sumQty, BigDecimal sumAmount, PreRelationSDModel preRelationSDModel, List<PreRelationEntitySDModel> pretRelationEntityModels) {
        // 按梯度计算
        //1.MBO类型
        if (preRelationSDModel.getLadderTypeId() == LadderTypeEnums.MBO.getTypeId()) {
            // MBO and no-ladder calculations work per entry on that entry's own figures; only a
            // no-ladder fixed amount is shared by the header sum. Normal and achievement
            // calculations choose one formula from the header sums. An unmatched ladder type
            // changes nothing.
            for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {

                // MBO ignores the header sums and applies the header's highest percent to this
                // entry's own delivery amount.
                calculateForMbo(preRelationSDModel, pretRelationEntityModel, pretRelationEntityModel.getDeliveryAmount());

            }
            //2.无梯度
        } else if (preRelationSDModel.getLadderTypeId() == LadderTypeEnums.UNCONDITION.getTypeId()) {
            for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {

                // The header sum goes along so that a fixed amount can be split across entries in
                // proportion to their delivery amounts.
                calculateForUncondition(preRelationSDModel, pretRelationEntityModel, sumAmount);

            }
            //3.阶梯
        } else if (preRelationSDModel.getLadderTypeId() == LadderTypeEnums.NORMAL.getTypeId()) {

            // One band is chosen from the header sums and its rate is applied to every entry.
            calculateForNormal(preRelationSDModel, pretRelationEntityModels, sumQty, sumAmount);

            //4.目标达成
        } else if (preRelationSDModel.getLadderTypeId() == LadderTypeEnums.ACHIEVEMENT.getTypeId()) {

            // The achievement rate is worked out against the header's baseline before a band is
            // chosen.
            calculateForAchievement(preRelationSDModel, pretRelationEntityModels, sumQty, sumAmount);
        }
    }


    /**
     * Contract number, material and unit come from the first base row and overwrite earlier
     * values, so the list must not be empty; rebateAutomatic checks this. Order quantity, signed
     * quantity and delivery amount add the batch to the entry's running totals, with null counted
     * as zero. Passing the same rows twice therefore counts them twice.
     */
    private void setEntryModel(PreRelationEntitySDModel pretRelationEntityModel, List<DynamicObject> rebateBaseDatas, PreRelationSDModel preRelationSDModel) {
        pretRelationEntityModel.setContractNo(rebateBaseDatas.get(0).getString("contractno"));
        pretRelationEntityModel.setMaterial(rebateBaseDatas.get(0).getLong("material"));
        pretRelationEntityModel.setUnit(rebateBaseDatas.get(0).getLong("unit"));		

        Date ata = getMaxAta(rebateBaseDatas);
        Date ataMax = pretRelationEntityModel.getAtaMax();
        // The latest dates only move forward. An older ata or pod from a later batch, or a batch
        // without one, never replaces a newer one.
        if(ata != null && (ataMax == null || ataMax.compareTo(ata) < 0)) {
        	pretRelationEntityModel.setAtaMax(ata);
        }
        
        Date pod = getMaxPod(rebateBaseDatas);
        Date podMax = pretRelationEntityModel.getPodMax();
        if(pod != null && (podMax == null || podMax.compareTo(pod) < 0)) {
        	pretRelationEntityModel.setPodMax(pod);
        }
        
        // Each running total starts from the entry's current value, not from zero.
        BigDecimal orderNumSum = sumOrderNum(pretRelationEntityModel, rebateBaseDatas);
        pretRelationEntityModel.setOrderNumSum(orderNumSum);	
        BigDecimal sumSignNum = sumSignNum(pretRelationEntityModel, rebateBaseDatas);
        pretRelationEntityModel.setSignNumSum(sumSignNum);	
        BigDecimal deliveryAmountSum = deliveryAmountSum(pretRelationEntityModel, rebateBaseDatas);
        pretRelationEntityModel.setDeliveryAmount(deliveryAmountSum);		
    }



    /**
     * Picks the first formula, in list order, whose band holds the header total, applies it to all
     * entries and stops. Only three pairings are handled: quantity with per-unit amount, quantity
     * with percentage, and amount with percentage. Any other pairing, or a total that fits no
     * band, leaves the entries unchanged.
     */
    private void calculateForNormal(PreRelationSDModel preRelationSDModel, List<PreRelationEntitySDModel> pretRelationEntityModels, BigDecimal sumQty, BigDecimal sumAmount) {
        String rebateType = preRelationSDModel.getRebateType();
        String targetCalType = preRelationSDModel.getTargetCalTypeId();

        List<RebateFormula> formulaList = preRelationSDModel.getFormulaList();
        // 数量.固定返利金额
        if (TargetCalTypeEnum.QTY.getValue().equalsIgnoreCase(targetCalType) && RebateTypeEnum.amount.getValue().equalsIgnoreCase(rebateType)) {
            for (RebateFormula formula : formulaList) {
                // With bands [0,100) and [100, open) a sumQty of 150 skips the first band and
                // matches the second.
                boolean isSatisfied = checkNormalCondition(formula.getMinQty(), formula.getMaxQty(), sumQty);
                if (!isSatisfied) {
                    continue;
                }
                preRelationSDModel.setRebackAmount(formula.getRebateAmount());
                for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                    // A per-unit amount times the entry's own signed quantity: 2.5 × 40 gives 100.
                    setTotalRebateAmountByRebackAmount(formula.getRebateAmount(), pretRelationEntityModel.getSignNumSum(), pretRelationEntityModel);
                }
                return;
            }
            // 数量.百分比
        } else if (TargetCalTypeEnum.QTY.getValue().equalsIgnoreCase(targetCalType) && RebateTypeEnum.percentage.getValue().equalsIgnoreCase(rebateType)) {
            for (RebateFormula formula : formulaList) {
                boolean isSatisfied = checkNormalCondition(formula.getMinQty(), formula.getMaxQty(), sumQty);

                if (!isSatisfied) {
                    continue;
                }
                preRelationSDModel.setRebackPercent(formula.getRebatePercent());
                for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                    // The band is chosen by quantity, but the percentage is applied to each
                    // entry's delivery amount.
                    setTotalRebateAmountByRebackPercentage(formula.getRebatePercent(), pretRelationEntityModel.getDeliveryAmount(), pretRelationEntityModel);
                }
                return;
            }
            // 金额.百分比
        } else if (TargetCalTypeEnum.AMOUNT.getValue().equalsIgnoreCase(targetCalType) && RebateTypeEnum.percentage.getValue().equalsIgnoreCase(rebateType)) {
            for (RebateFormula formula : formulaList) {
                boolean isSatisfied = checkNormalCondition(formula.getMinAmount(), formula.getMaxAmount(), sumAmount);
                if (!isSatisfied) {
                    continue;
                }
                preRelationSDModel.setRebackPercent(formula.getRebatePercent());
                for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                    setTotalRebateAmountByRebackPercentage(formula.getRebatePercent(), pretRelationEntityModel.getDeliveryAmount(), pretRelationEntityModel);
                }
                return;
            }
        }
    }

    /**
     * The per-unit amount is stored as the entry's max amount, and the product with qty becomes
     * its rebate amount.
     */
    private void setTotalRebateAmountByRebackAmount(BigDecimal rebateAmount, BigDecimal qty, PreRelationEntitySDModel pretRelationEntityModel) {
        BigDecimal totalRebateAmount = rebateAmount.multiply(qty);
        pretRelationEntityModel.setMaxAmount(rebateAmount);
        pretRelationEntityModel.setRebateAmount(totalRebateAmount);

    }

    private void setTotalRebateAmountByRebackPercentage(BigDecimal rebatePercent, BigDecimal amount, PreRelationEntitySDModel pretRelationEntityModel) {
        // Dividing by 100 always terminates, so the unscaled divide is exact. A percent of 3.5 on
        // 2000 gives 70.
        BigDecimal totalRebateAmount = rebatePercent.multiply(amount).divide(new BigDecimal("100"));
        pretRelationEntityModel.setMaxPercent(rebatePercent);
        pretRelationEntityModel.setRebateAmount(totalRebateAmount);
    }

    /**
     * The lower bound is inclusive and the upper bound exclusive, and an upper bound of zero means
     * no limit. With min 100 and max 500, 100 passes and 500 fails. With min 500 and max 0, 10000
     * passes.
     */
    private boolean checkNormalCondition(BigDecimal minDecimal, BigDecimal maxDecimal, BigDecimal compareDecimal) {
        return minDecimal.compareTo(compareDecimal) <= 0 && (maxDecimal.compareTo(BigDecimal.ZERO) == 0 || maxDecimal.compareTo(compareDecimal) > 0);
    }

    /**
     * Only the first formula is read; any later formulas are ignored. An empty list leaves the
     * entry unchanged.
     */
    private void calculateForUncondition(PreRelationSDModel preRelationSDModel, PreRelationEntitySDModel pretRelationEntityModel, BigDecimal sumAmount) {
        String rebateType = preRelationSDModel.getRebateType();

        List<RebateFormula> formulaList = preRelationSDModel.getFormulaList();
        if (CollectionUtils.isEmpty(formulaList)) {
            return;
        }
        //固定返利金额
        if (RebateTypeEnum.amount.getValue().equalsIgnoreCase(rebateType)) {
            BigDecimal rebackAmount = formulaList.get(0).getRebateAmount();
            preRelationSDModel.setRebackAmount(rebackAmount);

            // The rebate is the per-unit amount times the entry's signed quantity, the same rule
            // the normal ladder uses.
            BigDecimal totalRebateAmount = rebackAmount.multiply(pretRelationEntityModel.getSignNumSum());
            pretRelationEntityModel.setMaxAmount(rebackAmount);
            pretRelationEntityModel.setRebateAmount(totalRebateAmount);

            //按百分比
        } else if (RebateTypeEnum.percentage.getValue().equalsIgnoreCase(rebateType)) {
            BigDecimal rebatePercent = formulaList.get(0).getRebatePercent();
            preRelationSDModel.setRebackPercent(rebatePercent);

            BigDecimal totalRebateAmount = rebatePercent.multiply(pretRelationEntityModel.getDeliveryAmount()).divide(new BigDecimal("100"));
            pretRelationEntityModel.setMaxPercent(rebatePercent);
            pretRelationEntityModel.setRebateAmount(totalRebateAmount);
            // 固定金额
        } else if (RebateTypeEnum.fixedamount.getValue().equalsIgnoreCase(rebateType)) {
            BigDecimal fixedAmount = formulaList.get(0).getFixedAmount();
            BigDecimal amount = pretRelationEntityModel.getDeliveryAmount();
            BigDecimal rebateAmount = BigDecimal.ZERO;
            // Splits the fixed amount by share of the header sum, at 10 decimal places with
            // HALF_UP. A fixed amount of 1000, an entry amount of 300 and a sum of 1200 give
            // 250.0000000000. A zero header sum, or a delivery amount of zero or less, gives the
            // entry zero.
            if (!(BigDecimal.ZERO.compareTo(sumAmount) == 0) && BigDecimal.ZERO.compareTo(amount) < 0) {
                rebateAmount = fixedAmount.multiply(amount)
                        .divide(sumAmount, 10, RoundingMode.HALF_UP);
            }
            // The full fixed amount is stored on every entry, while the rebate amount holds only
            // that entry's share.
            pretRelationEntityModel.setFixedAmount(fixedAmount);
            pretRelationEntityModel.setRebateAmount(rebateAmount);
        }
    }

    /**
     * No formula is consulted. The header's highest percent is stored on the entry and applied to
     * the given amount, so 8 on 5000 gives 400.
     */
    private void calculateForMbo(PreRelationSDModel preRelationSDModel, PreRelationEntitySDModel pretRelationEntityModel, BigDecimal amount) {
        BigDecimal highestPercent = preRelationSDModel.getHighEstPercent();

        pretRelationEntityModel.setMaxPercent(highestPercent);
        BigDecimal rebateAmount = amount.multiply(highestPercent).divide(new BigDecimal("100"));
        pretRelationEntityModel.setRebateAmount(rebateAmount);

    }


    /**
     * Stores the achievement rate on the header, then takes the first formula whose band holds
     * that rate. Quantity with per-unit amount is handled, and so is percentage with either target
     * type. If a band matches but neither pairing applies, the loop goes on, yet no later formula
     * can match either, so the entries stay unchanged.
     */
    private void calculateForAchievement(PreRelationSDModel preRelationSDModel, List<PreRelationEntitySDModel> pretRelationEntityModels, BigDecimal sumQty, BigDecimal sumAmount) {
        List<RebateFormula> formulaList = preRelationSDModel.getFormulaList();
        String targetCalType = preRelationSDModel.getTargetCalTypeId();
        String rebateType = preRelationSDModel.getRebateType();

        //获取数量/金额达成率
        BigDecimal rate = getAchievementBaseRate(targetCalType, sumQty, sumAmount, preRelationSDModel);
        // The rate is stored as a fraction, such as 0.85, even when no band matches.
        preRelationSDModel.setBaseRate(rate);
        for (RebateFormula formula : formulaList) {
            boolean checkAchievementEntry = checkAchievementEntry(formula, rate);
            if (!checkAchievementEntry) {
                continue;
            }
            // 1.数量.固定返利金额
            if (RebateTypeEnum.amount.getValue().equalsIgnoreCase(rebateType) && TargetCalTypeEnum.QTY.getValue().equalsIgnoreCase(targetCalType)) {
                preRelationSDModel.setRebackAmount(formula.getRebateAmount());
                for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                    // A per-unit amount of 2 on a quantity of 100 at rate 0.85 gives 170.
                    setAchievementByQty(formula.getRebateAmount(), pretRelationEntityModel.getSignNumSum(), rate, pretRelationEntityModel);
                }
                return;
                //2.百分比
            } else if (RebateTypeEnum.percentage.getValue().equalsIgnoreCase(rebateType)) {
                preRelationSDModel.setRebackPercent(formula.getRebatePercent());
                for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels) {
                    setAchievementByPercentage(formula.getRebatePercent(), pretRelationEntityModel.getDeliveryAmount(), rate, pretRelationEntityModel);
                }
                return;
            }

        }

    }

    private void setAchievementByPercentage(BigDecimal rebatePercent, BigDecimal amount, BigDecimal rate, PreRelationEntitySDModel pretRelationEntityModel) {
        pretRelationEntityModel.setMaxPercent(rebatePercent);
        // The percentage rebate is scaled by the rate, so 5 percent of 2000 at rate 0.9 gives 90.
        BigDecimal totalRebateAmount = rebatePercent.multiply(amount).divide(new BigDecimal("100")).multiply(rate);
        pretRelationEntityModel.setRebateAmount(totalRebateAmount);
    }

    private void setAchievementByQty(BigDecimal rebateAmount, BigDecimal qty, BigDecimal rate, PreRelationEntitySDModel pretRelationEntityModel) {
        // Signed quantity times the per-unit amount times the fractional rate. The entry's max
        // amount is left as it was.
        BigDecimal totalRebateAmount = rebateAmount.multiply(qty).multiply(rate);
        pretRelationEntityModel.setRebateAmount(totalRebateAmount);
    }

    private boolean checkAchievementEntry(RebateFormula formula, BigDecimal compareDecimal) {
        if (formula == null || compareDecimal == null) {
            return false;
        }
        // The rate is a fraction while the bands are in percent, so 0.85 becomes 85. That matches
        // a band of min 80 and max 100, using the same rules as the normal ladder: inclusive
        // minimum, exclusive maximum, and a maximum of zero meaning no limit.
        BigDecimal compareRate = compareDecimal.multiply(new BigDecimal("100"));
        return formula.getMinAchive().compareTo(compareRate) <= 0 && (formula.getMaxAchive().compareTo(BigDecimal.ZERO) == 0 || formula.getMaxAchive().compareTo(compareRate) > 0);
    }

    /**
     * 获取达成率（累计数量/金额与基数之比）
     *
     */
    private BigDecimal getAchievementBaseRate(String targetCalType, BigDecimal sumQty, BigDecimal sumAmount, PreRelationSDModel preRelationSDModel) {

        // A target type that is neither quantity nor amount keeps a zero rate, which can only
        // match formulas whose minimum is zero or less.
        BigDecimal rate = BigDecimal.ZERO;
        if (TargetCalTypeEnum.QTY.getValue().equalsIgnoreCase(targetCalType)) {
            rate = getDivideResult(sumQty, preRelationSDModel.getBaselineQty());
        } else if (TargetCalTypeEnum.AMOUNT.getValue().equalsIgnoreCase(targetCalType)) {
            rate = getDivideResult(sumAmount, preRelationSDModel.getBaselineAmount());
        }
        return rate;

    }

    /**
     * 判断除数是否为0,为0返回0，否则正常计算
     *
     */
    private BigDecimal getDivideResult(BigDecimal dividend, BigDecimal divisor) {
        if (divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // This returns dividend / divisor at 10 decimal places with HALF_UP, and zero when
        // divisor is zero. A sumQty of 850 against a baseline of 1000 gives 0.8500000000.
        return dividend.divide(divisor, 10, RoundingMode.HALF_UP);
    }


    /**
     * Lets the running sums treat a missing figure as zero instead of failing on add.
     */
    private BigDecimal nullToZero(BigDecimal num) {

        if (num == null) {
            return BigDecimal.ZERO;
        }
        return num;

    }


    private BigDecimal deliveryAmountSum(PreRelationEntitySDModel pretRelationEntityModel, List<DynamicObject> rebateBaseDatas) {
        // Delivery amount from each base row's "deliveryamount" is added to the entry's current
        // amount. Missing values count as zero, so a batch of 120 and 80 on an entry holding 300
        // gives 500.
        BigDecimal deliveryAmount = nullToZero(pretRelationEntityModel.getDeliveryAmount());
        for (DynamicObject rebateBaseData : rebateBaseDatas) {
            BigDecimal delivery = nullToZero(rebateBaseData.getBigDecimal("deliveryamount"));
            deliveryAmount = deliveryAmount.add(delivery);
        }
        return deliveryAmount;
    }


    private BigDecimal sumOrderNum(PreRelationEntitySDModel pretRelationEntityModel, List<DynamicObject> rebateBaseDatas) {
        // Order quantity is summed from "orderqty" onto the entry's existing order total.
        BigDecimal orderNumSum = nullToZero(pretRelationEntityModel.getOrderNumSum());
        for (DynamicObject rebateBaseData : rebateBaseDatas) {
            BigDecimal orderqty = nullToZero(rebateBaseData.getBigDecimal("orderqty"));
            orderNumSum = orderNumSum.add(orderqty);
        }
        return orderNumSum;
    }


    private BigDecimal sumSignNum(PreRelationEntitySDModel pretRelationEntityModel, List<DynamicObject> rebateBaseDatas) {
        // Signed quantity is summed from "signqty" onto the entry's existing total. This is the
        // quantity that drives the header sums and per-unit rebates.
        BigDecimal signNumSum = nullToZero(pretRelationEntityModel.getSignNumSum());
        for (DynamicObject rebateBaseData : rebateBaseDatas) {
            BigDecimal signQty = nullToZero(rebateBaseData.getBigDecimal("signqty"));
            signNumSum = signNumSum.add(signQty);
        }
        return signNumSum;
    }

    /**
     * 获取最大的ata日期
     */
    private Date getMaxAta(List<DynamicObject> rebateBaseDatas) {
        // Base rows without a date are left out, so the list is empty when no row has one, and
        // null is returned in that case.
        List<Date> ataDates = new ArrayList<>(rebateBaseDatas.size());
        for (DynamicObject rebateBaseData : rebateBaseDatas) {
            if (rebateBaseData.getDate("ata") != null) {
                ataDates.add(rebateBaseData.getDate("ata"));
            }
        }
        if (CollectionUtils.isEmpty(ataDates)) {
            return null;
        }
        // The comparator is plain natural Date order, so the latest ata is returned.
        return Collections.max(ataDates, new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return o1.compareTo(o2);
            }
        });
    }

    /**
     * 获取最大的pod日期
     *
     */
    private Date getMaxPod(List<DynamicObject> rebateBaseDatas) {
        // The same rule as getMaxAta, read from the "pod" field: rows without a date are left out,
        // and null is returned when none has one.
        List<Date> podDates = new ArrayList<>(rebateBaseDatas.size());
        for (DynamicObject rebateBaseData : rebateBaseDatas) {
            if (rebateBaseData.getDate("pod") != null) {
                podDates.add(rebateBaseData.getDate("pod"));
            }
        }
        if (CollectionUtils.isEmpty(podDates)) {
            return null;
        }
        // Natural Date order again, so the latest pod among the dated rows is returned.
        return Collections.max(podDates, new Comparator<Date>() {
            @Override
            public int compare(Date o1, Date o2) {
                return o1.compareTo(o2);
            }
        });
    }




}
