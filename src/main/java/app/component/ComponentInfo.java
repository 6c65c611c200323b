/*
 * An immutable key/value pair that can be built only through of. equals and hashCode compare both
 * strings, so a HashSet keeps one entry for each distinct pair.
 */
package app.component;

/**
 * A component's key (its name) and value (its version).
 */
public final class ComponentInfo {

    private final String key;
    private final String value;

    private ComponentInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static ComponentInfo of(String key, String value) {
        return new ComponentInfo(key, value);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ComponentInfo)) return false;
        ComponentInfo other = (ComponentInfo) o;
        // Neither field may be null, because equals and hashCode dereference both.
        return key.equals(other.key) && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Example: key "a" (hash 97) and value "b" (hash 98) give 97*31+98 = 3105.
        return key.hashCode() * 31 + value.hashCode();
    }
}
