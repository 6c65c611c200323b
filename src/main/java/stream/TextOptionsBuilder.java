/*
 * Chainable builder whose string and flag setters both return the builder.
 */
package stream;

public interface TextOptionsBuilder {

    TextOptionsBuilder withString(String value);

    TextOptionsBuilder withFlag(boolean value);

}
