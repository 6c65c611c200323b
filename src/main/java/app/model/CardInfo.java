/*
 * Public-field holder for a card's look and settings. privilegeLevels stays an unparsed JSON
 * array, and the membership screen shows name as its title.
 */
package app.model;

import org.json.JSONArray;

public class CardInfo {
    public int id;
    public String name;
    public String description;
    public String logoUrl;
    public String iconUrl;
    public String backgroundUrl;
    public String baseColor;
    public String textColor;
    public String format;
    public String type;
    public String status;
    public long period;
    public JSONArray privilegeLevels;
    public int noExpiration;
}
