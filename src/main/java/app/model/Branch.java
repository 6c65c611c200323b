/*
 * Public-field holder for one branch of a business, including its coordinates.
 */
package app.model;

public class Branch {
    public int id;
    public String name;
    public String status;
    public double latitude;
    public double longitude;
}
