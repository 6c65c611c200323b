/*
 * Callback asked to write a given object to a java.io.Writer.
 */
package stream;

import java.io.Writer;

public interface WriterCallback {

    void write(Object object, Writer writer);

}
