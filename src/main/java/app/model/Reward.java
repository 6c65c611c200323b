/*
 * Public-field holder tying a reward to its campaign link and business.
 */
package app.model;

public class Reward {
    public int id;
    public String name;
    public CampaignRewardInfo campaignReward;
    public Business business;
}
