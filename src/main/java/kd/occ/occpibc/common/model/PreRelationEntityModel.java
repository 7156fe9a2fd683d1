/*
 * Plain mutable holder for one bill entry row. Every field is null until its setter runs, except
 * rebateBaseDatas, which starts as an empty list. Callers fill the row through setters and read it
 * through getters, and no method checks, derives or links any value, so the code that fills the
 * row must keep the totals consistent with the base rows. clone gives a shallow copy, so a copy
 * shares the base-row list and the Date objects with its original.
 */
package kd.occ.occpibc.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One entryentity row of an occpibc_pretrelation bill: a policy goal, benefit channel and product
 * with its rebate figures and the rebate base rows it was built from.
 */
public class PreRelationEntityModel implements Cloneable {

    /**
     * Boxed Long like the other ids here, so it stays null until set, and unboxing it into a long
     * before then throws NullPointerException.
     */
    private Long id;

    private Long entryId;

    private Long policygoal;

    private Long customerChanelId;

    private Long customerBgId;

    private Long firstLevelId;

    private Long secLevelId;

    private Long productNumberId;

    private String contractNo;

    private Date podMax;

    private Date ataMax;

    /**
     * The BigDecimal figures below are null until set. Compare them with compareTo rather than
     * equals, because equals also compares scale, so 1.0 and 1.00 are not equal under equals but
     * compareTo returns 0.
     */
    private BigDecimal orderNumSum;

    private BigDecimal signNumSum;

    private BigDecimal deliveryAmount;

    private BigDecimal maxAmount;

    private BigDecimal maxPercent;

    private BigDecimal rebateAmount;

    private Long unit;

    private Date updateTime;

    /**
     * Starts as an empty ArrayList, so base rows can be added through getRebateBaseDatas().add on
     * a new model without a null check. setRebateBaseDatas can still replace it with another list
     * or with null.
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

    public Long getFirstLevelId() {
        return firstLevelId;
    }

    public void setFirstLevelId(Long firstLevelId) {
        this.firstLevelId = firstLevelId;
    }

    public Long getSecLevelId() {
        return secLevelId;
    }

    public void setSecLevelId(Long secLevelId) {
        this.secLevelId = secLevelId;
    }

    public Long getProductNumberId() {
        return productNumberId;
    }

    public void setProductNumberId(Long productNumberId) {
        this.productNumberId = productNumberId;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it changes this row's value too;
     * getAtaMax behaves the same way.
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
     * Keeps the given list object rather than a copy, so later changes made through the caller's
     * reference show up in this row.
     */
    public void setRebateBaseDatas(List<DynamicObject> rebateBaseDatas) {
        this.rebateBaseDatas = rebateBaseDatas;
    }

    /**
     * Shallow copy via Object.clone: the copy gets its own field slots but shares the
     * rebateBaseDatas list and the Date objects with the original, so adding a row to one list
     * changes the other. The class implements Cloneable, so super.clone does not throw here, yet
     * callers must still handle the declared CloneNotSupportedException.
     */
    @Override
    public PreRelationEntityModel clone() throws CloneNotSupportedException {
        return (PreRelationEntityModel) super.clone();
    }
}
