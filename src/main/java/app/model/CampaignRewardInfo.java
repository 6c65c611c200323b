/*
 * Public-field holder linking a campaign to one reward, with its counters and limits. reward and
 * campaign hold the linked objects, while platform and paymentMethod stay raw strings.
 */
package app.model;

public class CampaignRewardInfo {
    public int id;
    public int renderWeight;
    public int limit;
    public int counter;
    public int publishedStart;
    public int publishedEnd;
    public int point;
    public int maxRedemption;
    public int maxViews;
    public int gainPoints;
    public String status;
    public String type;
    public String requireRewardIds;
    public String platform;
    public String numBranch;
    public String counterBranch;
    public String redeem;
    public String paymentMethod;
    public String customerTarget;
    public RewardInfo reward;
    public Campaign campaign;
}
