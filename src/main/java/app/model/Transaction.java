/*
 * Public-field holder for one stamp transaction. KeypadActivity stores point in scaled units, and
 * hardwareKey is stampSerial parsed as a long, or 0 when it does not parse.
 */
package app.model;

public class Transaction {
    public int id;
    public int customerId;
    public int cardId;
    public int businessId;
    public int campaignId;
    public int point;
    public int paymentId;
    public int stampNumber;
    public double money;
    public long createdDate;
    public long hardwareKey;
    public String stampSerial;
    public String data;
    public String seqNo;
    public String method;
    public String moreData;
}
