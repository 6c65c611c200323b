/*
 * Public-field holder for a merchant; the merchant list shows its name, images and branch, and
 * opens its campaign.
 */
package app.model;

import java.util.List;

public class Business {
    public int id;
    public String name;
    public String detail;
    public String logoUrl;
    public String backgroundUrl;
    public String country;
    public String status;
    public List<String> tags;
    public Branch branch;
    public Campaign campaign;
}
