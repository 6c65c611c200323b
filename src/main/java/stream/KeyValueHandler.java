/*
 * Callback receiving a key and a value, both passed as Object.
 */
package stream;

public interface KeyValueHandler<T> {

    void accept(Object key, Object value);

}
