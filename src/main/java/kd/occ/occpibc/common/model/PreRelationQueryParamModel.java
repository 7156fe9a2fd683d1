/*
 * Mutable holder for the filter values of one rebate base data query. It carries the policy and
 * goal, the signing customer, a nested benefit customer and channel pair, product models, region
 * fields, package orders, currency, contract subject and a date range. It only stores what callers
 * set and returns it unchanged, with no defaults or checks of its own.
 */
package kd.occ.occpibc.common.model;

import java.util.Date;
import java.util.List;

/**
 * Query parameters for occpibc_rebatebasetab rows, built from one signing customer row of a
 * policy goal.
 */
public class PreRelationQueryParamModel {

    private Long policy;

    private Long policyGoalId;

    private Long signCustomerChannel;

    /**
     * Held by reference, so changing the nested BenefitCustomerQueryParamModel after
     * setBenefitCustomer also changes what this object returns. It is null until set.
     */
    private BenefitCustomerQueryParamModel benefitCustomer;

    /**
     * The id lists productModels and packageOrder are null until set and are stored as given, not
     * copied, so an empty list and null remain different values.
     */
    private List<Long> productModels;

    private String countryNumber;

    private Long country;

    private Long region;

    private Long repOffice;

    private String childType;

    private List<Long> packageOrder;

    private Long policyCurrency;

    private Long contractSubject;

    /**
     * Both bounds are stored as mutable Date objects, and nothing here checks that dateStart is
     * not after dateEnd.
     */
    private Date dateStart;

    private Date dateEnd;

    public Long getPolicy() {
        return policy;
    }

    public void setPolicy(Long policy) {
        this.policy = policy;
    }

    public Long getPolicyGoalId() {
        return policyGoalId;
    }

    public void setPolicyGoalId(Long policyGoalId) {
        this.policyGoalId = policyGoalId;
    }

    public Long getSignCustomerChannel() {
        return signCustomerChannel;
    }

    public void setSignCustomerChannel(Long signCustomerChannel) {
        this.signCustomerChannel = signCustomerChannel;
    }

    public BenefitCustomerQueryParamModel getBenefitCustomer() {
        return benefitCustomer;
    }

    public void setBenefitCustomer(BenefitCustomerQueryParamModel benefitCustomer) {
        this.benefitCustomer = benefitCustomer;
    }

    public List<Long> getProductModels() {
        return productModels;
    }

    public void setProductModels(List<Long> productModels) {
        this.productModels = productModels;
    }

    public String getCountryNumber() {
        return countryNumber;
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

    public Long getRegion() {
        return region;
    }

    public void setRegion(Long region) {
        this.region = region;
    }

    public Long getRepOffice() {
        return repOffice;
    }

    public void setRepOffice(Long repOffice) {
        this.repOffice = repOffice;
    }

    public String getChildType() {
        return childType;
    }

    public void setChildType(String childType) {
        this.childType = childType;
    }

    public List<Long> getPackageOrder() {
        return packageOrder;
    }

    public void setPackageOrder(List<Long> packageOrder) {
        this.packageOrder = packageOrder;
    }

    public Long getPolicyCurrency() {
        return policyCurrency;
    }

    public void setPolicyCurrency(Long policyCurrency) {
        this.policyCurrency = policyCurrency;
    }

    public Long getContractSubject() {
        return contractSubject;
    }

    public void setContractSubject(Long contractSubject) {
        this.contractSubject = contractSubject;
    }

    /**
     * Returns the stored Date itself, so a caller that moves it also moves this query's start;
     * getDateEnd behaves the same way.
     */
    public Date getDateStart() {
        return dateStart;
    }

    public void setDateStart(Date dateStart) {
        this.dateStart = dateStart;
    }

    public Date getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(Date dateEnd) {
        this.dateEnd = dateEnd;
    }
}
