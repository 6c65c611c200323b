/*
 * Returns the bundled Kotlin library version, or null when that class cannot be loaded.
 */
package app.component;

public final class VersionInfo {

    public static String getVersion() {
        try {
            return kotlin.KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

}
