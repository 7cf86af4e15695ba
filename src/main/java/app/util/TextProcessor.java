package app.util;

/**
 * Text matching and rewriting operations on strings and patterns.
 */
public interface TextProcessor
{
    boolean matches(String text, String expression);

	int apply(Object text, String pattern, Object[] parameters);

	String rewrite(String text, String pattern);

}
