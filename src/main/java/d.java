/**
 * The languages that have strings: each code and the string id of the language's own name.
 */
public final class d
{
	public static final String[] a = { "en", "de" };
	public static final int[] a_3 = { 26, 27 };
}
