package functions;

/**
 * A one-argument function, as Kotlin's Function1: used by text.AppendHelpers to turn an element
 * into the text that is appended.
 */
public interface Transform<P, R> {

    R invoke(P value);

}
