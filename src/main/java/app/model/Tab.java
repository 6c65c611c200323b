/*
 * Public-field holder for one tab: its name, image and tag list.
 */
package app.model;

import java.util.List;

public class Tab {
    public String name;
    public List<String> tags;
    public String imageUrl;
}
