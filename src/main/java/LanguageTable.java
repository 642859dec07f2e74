/**
 * The languages that have strings: each code and the string id of the language's own name.
 */
public final class LanguageTable
{
	public static final String[] codes = { "en", "de" };
	public static final int[] nameIds = { 26, 27 };
}
