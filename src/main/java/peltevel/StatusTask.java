/*
 * Queries the status of an account on a worker thread by posting the account and password to the
 * getstatus endpoint of the session's host. A result of 1 is followed by three ints and a string,
 * which are passed to onStatus; 0 reports a failure, and any other value calls onStatusPending.
 * Failures in host selection, a non-200 status or a connection error all go through the recharge
 * failure callback and its messages rather than a status-specific one.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.XConnection;

final class StatusTask
implements Runnable
{
	private final String account;
	private final String password;
	private final Callback listener;
	private final Session session;
	private final ServerClient client;

	StatusTask( ServerClient client, Session session, Callback l, String account, String password )
	{
		super();
		this.client = client;
		this.session = session;
		this.listener = l;
		this.account = account;
		this.password = password;
	}

	public final void run()
	{
		if ( this.session.getHostIndex() == -1 )
		{
			int selected = ServerClient.pickHost( this.client, this.session.getConnInfo().getConnType() );
			this.session.setHostIndex( selected );
		}
		if ( this.session.getHostIndex() == -1 )
		{
			this.listener.onRechargeFailed( "\u5145\u503c\u5931\u8d25\uff0c\u8054\u7f51\u5931\u8d25" );
			return;
		}
		// The ping is sent only before any gateway ping has been answered, and its result does not
		// stop the request.
		if ( this.session.getHostIndex() != 0 && ServerClient.isFirstAttempt() )
			ServerClient.ping( this.client, this.session.getHostIndex() );
		try
		{
			HttpConnection hc;
			String url = "http://" + ServerClient.getHosts( this.client )[this.session.getHostIndex()] + "/v4/getstatus.jsp";
			XConnection xc = new XConnection();
			Object conn;
			if ( url.startsWith( "sms" ) )
				conn = xc;
			else
				conn = Connector.open( url );
			hc = (HttpConnection)conn;
			hc.setRequestMethod( "POST" );
			if ( this.session.getHostIndex() != 0 )
				hc.setRequestProperty( "X-Online-Host", ServerClient.getHosts( this.client )[0] );
			DataOutputStream dos = hc.openDataOutputStream();
			dos.writeUTF( account );
			dos.writeUTF( password );
			dos.flush();
			int rc = hc.getResponseCode();
			if ( rc == 200 )
			{
				DataInputStream dis = hc.openDataInputStream();
				int res = dis.readInt();
				if ( res == 1 )
				{
					// The read order is fixed by the reply layout: amount, balance, pending, then
					// the key string.
					int amount = dis.readInt();
					int balance = dis.readInt();
					int pending = dis.readInt();
					String key1 = dis.readUTF();
					this.listener.onStatus( amount, balance, pending, key1 );
				}
				else
				{
					// For example, a result of 2 or -1 lands in onStatusPending, since only 0 is
					// treated as a failure.
					if ( res == 0 )
					{
						this.listener.onRechargeFailed( "\u5145\u503c\u5931\u8d25" );
					}
					else
					{
						this.listener.onStatusPending();
					}
				}
			}
			else
			{
				this.listener.onRechargeFailed( "\u5145\u503c\u5931\u8d25\uff0c\u9519\u8bef" + rc );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			this.listener.onRechargeFailed( "\u5145\u503c\u5931\u8d25\uff0c\u8054\u7f51\u5931\u8d25" );
		}
	}
}
