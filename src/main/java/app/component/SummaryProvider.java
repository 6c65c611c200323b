package app.component;

/**
 * Gives a one-line summary of the registered components, e.g. "name/1.0 other/2.1".
 */
public interface SummaryProvider {

    /**
     * Each entry is written as key/value, with a single space between entries.
     */
    String summarize();

}
