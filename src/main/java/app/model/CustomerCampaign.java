/*
 * Public-field holder for a customer's points on one campaign.
 */
package app.model;

public class CustomerCampaign {
    public int id;
    public int customerId;
    public int campaignId;
    public int points;
    public Campaign campaign;
    public Customer customer;
}
