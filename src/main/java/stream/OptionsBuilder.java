package stream;

/**
 * Each put returns a builder, so calls can be chained on ConfigKey entries.
 */
public interface OptionsBuilder {

    OptionsBuilder putLong(ConfigKey key, long value);

    OptionsBuilder putInt(ConfigKey key, int value);

    OptionsBuilder putObject(ConfigKey key, Object value);

}
