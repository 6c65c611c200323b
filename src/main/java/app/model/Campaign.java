/*
 * Public-field holder for a campaign. pointDecimalDigits sets how many decimal places its points
 * carry. KeypadActivity stores points as integers scaled by 10 to that power, so with 2 digits a
 * stored 150 shows as 1.50. cardId becomes a transaction's card.
 */
package app.model;

import org.json.JSONArray;

public class Campaign {
    public int id;
    public int businessId;
    public int cardId;
    public int publishedStart;
    public int publishedEnd;
    public int publishedDate;
    public int limitStamp;
    public int point;
    public int platform;
    public int stamperVersion;
    public int cardTier;
    public int pointDecimalDigits;
    public int cloginAtSelectMerchant;
    public String name;
    public String detail;
    public String imageUrl;
    public String backgroundUrl;
    public String status;
    public String type;
    public String scope;
    public String specificData;
    public String renderMessage;
    public String cardPrivilegeAccess;
    public String paymentMethod;
    public String requiredForm;
    public String requiredWebForm;
    public JSONArray cardPrivilegeAccessArray;
}
