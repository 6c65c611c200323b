package stream;

import com.google.firebase.encoders.FieldDescriptor;

/**
 * Each put returns a builder, so calls can be chained on FieldDescriptor entries.
 */
public interface OptionsBuilder {

    OptionsBuilder putLong(FieldDescriptor key, long value);

    OptionsBuilder putInt(FieldDescriptor key, int value);

    OptionsBuilder putObject(FieldDescriptor key, Object value);

}
