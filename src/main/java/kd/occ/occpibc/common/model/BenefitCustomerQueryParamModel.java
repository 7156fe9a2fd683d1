package kd.occ.occpibc.common.model;

/**
 * Benefit customer and benefit channel of a policy goal, used as part of the rebate base data
 * query parameters.
 */
public class BenefitCustomerQueryParamModel {

    private Long benefitCustomer;

    private Long benefitChannelId;

    public Long getBenefitCustomer() {
        return benefitCustomer;
    }

    public void setBenefitCustomer(Long benefitCustomer) {
        this.benefitCustomer = benefitCustomer;
    }

    public Long getBenefitChannelId() {
        return benefitChannelId;
    }

    public void setBenefitChannelId(Long benefitChannelId) {
        this.benefitChannelId = benefitChannelId;
    }
}
