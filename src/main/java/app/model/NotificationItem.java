/*
 * Public-field holder for a notification definition. publishDate is kept as a string, and data
 * holds an extra payload as text.
 */
package app.model;

public class NotificationItem {
    public int id;
    public int businessId;
    public int campaignId;
    public int rewardId;
    public int cardId;
    public String type;
    public String title;
    public String message;
    public String image;
    public String data;
    public String scheduleType;
    public String publishDate;
    public String status;
    public String publishStatus;
}
