package text;

/**
 * Base of the StringHelpers facade; it holds no members of its own.
 */
public abstract class StringHelpersBase {
}
