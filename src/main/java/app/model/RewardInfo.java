/*
 * Public-field holder for a reward's display text, image URLs and the card it belongs to.
 */
package app.model;

public class RewardInfo {
    public int id;
    public String name;
    public String detail;
    public String tag;
    public String status;
    public String thumbnailUrl;
    public String smallBackgroundUrl;
    public String backgroundUrl;
    public String location;
    public CardInfo card;
}
