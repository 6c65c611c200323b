/*
 * Public-field holder for a customer and their session: access and refresh tokens with their
 * expiry values, points, profile text and the card the row belongs to.
 */
package app.model;

public class Customer {
    public int id;
    public int cardId;
    public int age;
    public int expiredDate;
    public long tokenExpiredDate;
    public int points;
    public int privilege;
    public int itemType;
    public long refreshTokenExpiredDate;
    public String username;
    public String firstName;
    public String lastName;
    public String birthday;
    public String telephone;
    public String gender;
    public String token;
    public String refreshToken;
    public String status;
    public String type;
    public CardInfo card;
}
