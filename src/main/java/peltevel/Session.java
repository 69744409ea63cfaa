/*
 * Holds per-request state for ServerClient tasks: the connection info, a host index that starts at
 * -1, and an update that loadUpdate stages and commitUpdate publishes to getUpdate.
 */
package peltevel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Session
{
	private final ConnInfo connInfo;
	private int hostIndex = -1;
	private byte[] loaded;
	private byte[] update;

	public Session( ConnInfo connInfo )
	{
		super();
		this.connInfo = connInfo;
	}

	final ConnInfo getConnInfo()
	{
		return this.connInfo;
	}

	final int getHostIndex()
	{
		return this.hostIndex;
	}

	final void setHostIndex( int hostIndex )
	{
		this.hostIndex = hostIndex;
	}

	/**
	 * Copies the stream to its end in 256-byte reads; if a read throws, the staged bytes keep
	 * their previous value.
	 */
	final void loadUpdate( DataInputStream dis ) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		for ( int n; (n = dis.read( buf )) != -1; )
			bos.write( buf, 0, n );
		this.loaded = bos.toByteArray();
	}

	final void commitUpdate()
	{
		this.update = this.loaded;
	}

	public final byte[] getUpdate()
	{
		return this.update;
	}
}
