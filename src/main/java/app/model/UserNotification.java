/*
 * Public-field holder for one notification of the user. notificationDate counts seconds, which
 * NotificationAdapter multiplies by 1000 for Date, and readStatus "READ" marks it as read.
 */
package app.model;

public class UserNotification {
    public int id;
    public int businessId;
    public int campaignId;
    public int rewardId;
    public int beaconNotificationId;
    public int notificationDate;
    public String type;
    public String title;
    public String message;
    public String image;
    public String status;
    public String readStatus;
}
