/*
 * Public-field holder for a stamp device. Two stampers are equal when id and serial match, and two
 * null serials count as a match. hashCode uses id alone, which stays consistent with equals.
 */
package app.model;

public class Stamper {
    public int id;
    public int bits;
    public int version;
    public int branchId;
    public int businessId;
    public String serial;
    public String status;
    public int points;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Stamper)) return false;
        Stamper other = (Stamper) o;
        return id == other.id && (serial == null ? other.serial == null : serial.equals(other.serial));
    }

    @Override
    public int hashCode() {
        return id;
    }
}
