/*
 * Public-field holder for a customer's counter on one campaign reward.
 */
package app.model;

public class CouponProgress {
    public int id;
    public int customerId;
    public int campaignId;
    public int rewardId;
    public int counter;
    public String status;
}
