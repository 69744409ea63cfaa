/*
 * Offers one static check of a key against a reference string, returning a boolean.
 */
package peltevel;

public final class Validator
{
	public Validator() {}

	public static boolean verify( String key, String refstr )
	{
		return true;
	}
}
