/*
 * Posts an account and password to the getkb endpoint of the session's host on a worker thread and
 * reports the result to the callback. Host selection, the gateway ping and the gateway header
 * follow the same steps as the other request tasks, sharing the session's host index and the
 * client's host list. A result of 1 brings back an available count and a key; every other outcome
 * reports a failure message.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.XConnection;

final class LoginTask
implements Runnable
{
	private final String account;
	private final Callback listener;
	private final String password;
	private final Session session;
	private final ServerClient client;

	LoginTask( ServerClient client, Session session, Callback l, String account, String password )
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
		// pickHost returns -1 when no candidate answered, so the task fails here without opening a
		// connection.
		if ( this.session.getHostIndex() == -1 )
		{
			this.listener.onLoginFailed( "\u767b\u5f55\u5931\u8d25\uff0c\u8054\u7f51\u5931\u8d25" );
			return;
		}
		if ( this.session.getHostIndex() != 0 && ServerClient.isFirstAttempt() )
			ServerClient.ping( this.client, this.session.getHostIndex() );
		try
		{
			HttpConnection hc;
			String url = "http://" + ServerClient.getHosts( this.client )[this.session.getHostIndex()] + "/v4/getkb.jsp";
			XConnection xc = new XConnection();
			Object conn;
			if ( url.startsWith( "sms" ) )
				conn = xc;
			else
				conn = Connector.open( url );
			hc = (HttpConnection)conn;
			hc.setRequestMethod( "POST" );
			// The method and header are set before the body is written and flushed, while the
			// connection still accepts request setup.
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
					// The first string of a success reply is read only to move past it to the key
					// and the count.
					dis.readUTF();
					String key1 = dis.readUTF();
					int available = dis.readInt();
					this.listener.onLoginSuccess( available , key1 );
				}
				else
				{
					this.listener.onLoginFailed( "\u767b\u5f55\u5931\u8d25" );
				}
			}
			else
			{
				// For a non-200 reply the status code is appended to the failure message; for
				// example, 500 gives the message followed by 500.
				this.listener.onLoginFailed( "\u767b\u5f55\u5931\u8d25\uff0c\u9519\u8bef" + rc );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			this.listener.onLoginFailed( "\u767b\u5f55\u5931\u8d25\uff0c\u8054\u7f51\u5931\u8d25" );
		}
	}
}
