/*
 * Immutable holder of an integer connection type, read only within the package.
 */
package peltevel;

public final class ConnInfo
{
	private final int connType;

	public ConnInfo( int connType )
	{
		super();
		this.connType = connType;
	}

	final int getConnType()
	{
		return this.connType;
	}
}
