/*
 * Mutable header holder for one bill: the policy, signing customer, region and target period, the
 * goal's ladder and rebate figures, and the list of entry models under it. All fields start as
 * null, lists included, and each setter stores the given object as is, so the header and the list
 * a caller passed in remain the same object. Nothing here ties rebateAmounts to rebatePercents or
 * the header to its entries, so the code that fills the model must keep them consistent.
 */
package kd.occ.occpibc.common.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Header of an occpibc_pretrelation bill, built from one signing customer row of a policy goal,
 * with the goal's formula figures and its entry models.
 */
public class PreRelationModel {

    /**
     * Boxed Long ids in this class are null until set, so code that unboxes them must check first.
     */
    private Long id;

    private Long rebatePolicy;

    private String countryNumber;

    private Long country;

    private Long areaDept;

    private Long rptOffice;

    private Long signCustomerChannel;

    private Long signCustomerBG;

    /**
     * The accessors are spelled getbChannelFirstClass and setbChannelFirstClass, which under
     * JavaBeans naming rules keeps the property name bChannelFirstClass. Spelling them
     * getBChannelFirstClass would give the property BChannelFirstClass instead, so renaming can
     * break any mapping that goes by property name. The same holds for the second-class pair.
     */
    private Long bChannelFirstClass;

    private Long bChannelSecClass;

    private String childType;

    private String inspireType;

    private String targetCalTypeId;

    private String rebateType;

    private String settPeriod;

    private Long currency;

    private Long rpContractSubject;

    /**
     * The start and end of the target period are stored as given, and nothing here checks that the
     * start comes before targetDndTime.
     */
    private Date targetStartTime;

    private Date targetDndTime;

    private String ladderType;

    private BigDecimal highEstPercent;

    /**
     * salesattrs and salesattrsCollection are set separately and nothing here keeps them in step,
     * so updating one leaves the other unchanged.
     */
    private List<Long> salesattrs;

    private DynamicObjectCollection salesattrsCollection;

    /**
     * Both rebate lists start as null, not empty, so callers must check before iterating. Their
     * lengths and order are not checked against each other.
     */
    private List<BigDecimal> rebateAmounts;

    private List<BigDecimal> rebatePercents;

    private List<PreRelationEntityModel> pretRelationEntityModels;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRebatePolicy() {
        return rebatePolicy;
    }

    public void setRebatePolicy(Long rebatePolicy) {
        this.rebatePolicy = rebatePolicy;
    }

    public void setCountryNumber(String countryNumber) {
        this.countryNumber = countryNumber;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public Long getAreaDept() {
        return areaDept;
    }

    public void setAreaDept(Long areaDept) {
        this.areaDept = areaDept;
    }

    public Long getRptOffice() {
        return rptOffice;
    }

    public void setRptOffice(Long rptOffice) {
        this.rptOffice = rptOffice;
    }

    public Long getSignCustomerChannel() {
        return signCustomerChannel;
    }

    public void setSignCustomerChannel(Long signCustomerChannel) {
        this.signCustomerChannel = signCustomerChannel;
    }

    public Long getSignCustomerBG() {
        return signCustomerBG;
    }

    public void setSignCustomerBG(Long signCustomerBG) {
        this.signCustomerBG = signCustomerBG;
    }

    public Long getbChannelFirstClass() {
        return bChannelFirstClass;
    }

    public void setbChannelFirstClass(Long bChannelFirstClass) {
        this.bChannelFirstClass = bChannelFirstClass;
    }

    public Long getbChannelSecClass() {
        return bChannelSecClass;
    }

    public void setbChannelSecClass(Long bChannelSecClass) {
        this.bChannelSecClass = bChannelSecClass;
    }

    public String getChildType() {
        return childType;
    }

    public void setChildType(String childType) {
        this.childType = childType;
    }

    public String getInspireType() {
        return inspireType;
    }

    public void setInspireType(String inspireType) {
        this.inspireType = inspireType;
    }

    public String getTargetCalTypeId() {
        return targetCalTypeId;
    }

    public void setTargetCalTypeId(String targetCalTypeId) {
        this.targetCalTypeId = targetCalTypeId;
    }

    public String getRebateType() {
        return rebateType;
    }

    public void setRebateType(String rebateType) {
        this.rebateType = rebateType;
    }

    public String getSettPeriod() {
        return settPeriod;
    }

    public void setSettPeriod(String settPeriod) {
        this.settPeriod = settPeriod;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Long getRpContractSubject() {
        return rpContractSubject;
    }

    public void setRpContractSubject(Long rpContractSubject) {
        this.rpContractSubject = rpContractSubject;
    }

    /**
     * Returns the stored Date itself, so changing it from outside changes this header's target
     * start; getTargetDndTime behaves the same way.
     */
    public Date getTargetStartTime() {
        return targetStartTime;
    }

    public void setTargetStartTime(Date targetStartTime) {
        this.targetStartTime = targetStartTime;
    }

    public Date getTargetDndTime() {
        return targetDndTime;
    }

    public void setTargetDndTime(Date targetDndTime) {
        this.targetDndTime = targetDndTime;
    }

    public String getLadderType() {
        return ladderType;
    }

    public void setLadderType(String ladderType) {
        this.ladderType = ladderType;
    }

    public BigDecimal getHighEstPercent() {
        return highEstPercent;
    }

    public void setHighEstPercent(BigDecimal highEstPercent) {
        this.highEstPercent = highEstPercent;
    }

    public List<Long> getSalesattrs() {
        return salesattrs;
    }

    public void setSalesattrs(List<Long> salesattrs) {
        this.salesattrs = salesattrs;
    }

    public void setSalesattrsCollection(DynamicObjectCollection salesattrsCollection) {
        this.salesattrsCollection = salesattrsCollection;
    }

    public List<BigDecimal> getRebateAmounts() {
        return rebateAmounts;
    }

    public void setRebateAmounts(List<BigDecimal> rebateAmounts) {
        this.rebateAmounts = rebateAmounts;
    }

    public List<BigDecimal> getRebatePercents() {
        return rebatePercents;
    }

    public void setRebatePercents(List<BigDecimal> rebatePercents) {
        this.rebatePercents = rebatePercents;
    }

    /**
     * Returns the live list, so adding or removing entry models through it changes this header
     * directly. It is null until setPretRelationEntityModels runs.
     */
    public List<PreRelationEntityModel> getPretRelationEntityModels() {
        return pretRelationEntityModels;
    }

    public void setPretRelationEntityModels(List<PreRelationEntityModel> pretRelationEntityModels) {
        this.pretRelationEntityModels = pretRelationEntityModels;
    }
}
