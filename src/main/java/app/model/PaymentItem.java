/*
 * Public-field holder for one payment method and its image.
 */
package app.model;

public class PaymentItem {
    public int id;
    public String name;
    public String imageUrl;
    public String type;
    public String status;
}
