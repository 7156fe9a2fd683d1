/*
 * Mutable holder for one entry row of a standard-policy bill. Where the other entry model carries
 * product level ids, this one carries material and iteminfo ids, and it adds a fixedAmount figure.
 * Every field is null until set except rebateBaseDatas, which starts as an empty list, and no
 * method checks or derives a value. clone returns a shallow copy, so the copy shares the base-row
 * list and the Date objects with its original.
 */
package kd.occ.occpibc.common.model.sd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One entryentity row of an occpibc_pretrelation bill for a standard policy: a policy goal,
 * benefit channel and material with its rebate figures and the rebate base rows it was built from.
 */
public class PreRelationEntitySDModel implements Cloneable {

    private Long id;

    private Long entryId;

    private Long policygoal;

    private Long customerChanelId;

    private Long customerBgId;

    private Long material;

    private Long iteminfo;

    private String contractNo;

    private Date podMax;

    private Date ataMax;

    private BigDecimal orderNumSum;

    private BigDecimal signNumSum;

    private BigDecimal deliveryAmount;

    private BigDecimal maxAmount;

    private BigDecimal maxPercent;

    private BigDecimal rebateAmount;

    /**
     * Null until set, like the other figures. It is a separate field from rebateAmount, and
     * nothing here keeps the two in any relation.
     */
    private BigDecimal fixedAmount;

    private Long unit;

    private Date updateTime;

    /**
     * Starts empty, so base rows can be added through getRebateBaseDatas without a null check. The
     * setter can replace it with another list or with null.
     */
    private List<DynamicObject> rebateBaseDatas = new ArrayList<>();

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getPolicygoal() {
        return policygoal;
    }

    public void setPolicygoal(Long policygoal) {
        this.policygoal = policygoal;
    }

    public Long getCustomerChanelId() {
        return customerChanelId;
    }

    public void setCustomerChanelId(Long customerChanelId) {
        this.customerChanelId = customerChanelId;
    }

    public Long getCustomerBgId() {
        return customerBgId;
    }

    public void setCustomerBgId(Long customerBgId) {
        this.customerBgId = customerBgId;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getIteminfo() {
        return iteminfo;
    }

    public void setIteminfo(Long iteminfo) {
        this.iteminfo = iteminfo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    /**
     * Returns the stored Date itself, so changing it from outside also changes this row; getAtaMax
     * does the same.
     */
    public Date getPodMax() {
        return podMax;
    }

    public void setPodMax(Date podMax) {
        this.podMax = podMax;
    }

    public Date getAtaMax() {
        return ataMax;
    }

    public void setAtaMax(Date ataMax) {
        this.ataMax = ataMax;
    }

    public BigDecimal getOrderNumSum() {
        return orderNumSum;
    }

    public void setOrderNumSum(BigDecimal orderNumSum) {
        this.orderNumSum = orderNumSum;
    }

    public BigDecimal getSignNumSum() {
        return signNumSum;
    }

    public void setSignNumSum(BigDecimal signNumSum) {
        this.signNumSum = signNumSum;
    }

    public BigDecimal getDeliveryAmount() {
        return deliveryAmount;
    }

    public void setDeliveryAmount(BigDecimal deliveryAmount) {
        this.deliveryAmount = deliveryAmount;
    }

    public BigDecimal getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(BigDecimal maxAmount) {
        this.maxAmount = maxAmount;
    }

    public BigDecimal getMaxPercent() {
        return maxPercent;
    }

    public void setMaxPercent(BigDecimal maxPercent) {
        this.maxPercent = maxPercent;
    }

    public BigDecimal getRebateAmount() {
        return rebateAmount;
    }

    public void setRebateAmount(BigDecimal rebateAmount) {
        this.rebateAmount = rebateAmount;
    }

    public BigDecimal getFixedAmount() {
        return fixedAmount;
    }

    public void setFixedAmount(BigDecimal fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public List<DynamicObject> getRebateBaseDatas() {
        return rebateBaseDatas;
    }

    /**
     * Keeps the given list object, not a copy, so a caller that later edits its own list also
     * edits this row's base rows.
     */
    public void setRebateBaseDatas(List<DynamicObject> rebateBaseDatas) {
        this.rebateBaseDatas = rebateBaseDatas;
    }

    /**
     * Shallow Object.clone: the Long, String and BigDecimal values are immutable, but the
     * rebateBaseDatas list and the Date fields are the same objects in both copies. Give the clone
     * its own list before adding rows if the original must stay as it was. Cloneable is
     * implemented, so super.clone does not raise the declared exception here.
     */
    @Override
    public PreRelationEntitySDModel clone() throws CloneNotSupportedException {
        return (PreRelationEntitySDModel) super.clone();
    }
}
