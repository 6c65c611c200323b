/*
 * Callback taking one key and one value, both typed as Object.
 */
package stream;

public interface KeyValueConsumer<T> {
    public void accept(Object key,Object value);

}
