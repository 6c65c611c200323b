/*
 * Holds three fixed integer identifiers as public static final constants.
 */
package app.ids;

public final class ResourceIds {
    public static final int firstId = 2130968624;
    public static final int secondId = 2130969155;
    public static final int thirdId = 2130969372;
}
