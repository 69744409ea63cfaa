/*
 * Fetches update data for an account from the same update endpoint as the sync task, but hands the
 * reply stream to the callback instead of the session. Every failure path, from no host to a
 * non-200 status or an exception, ends in onUpdateFailed with no message.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.XConnection;

final class UpdateTask
implements Runnable
{
	private final String account;
	private final String password;
	private final Callback listener;
	private final Session session;
	private final ServerClient client;

	UpdateTask( ServerClient client, Session session, Callback l, String account, String password )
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
			this.listener.onUpdateFailed();
			return;
		}
		if ( this.session.getHostIndex() != 0 && ServerClient.isFirstAttempt() )
			ServerClient.ping( this.client, this.session.getHostIndex() );
		HttpConnection hc = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try
		{
			String url = "http://" + ServerClient.getHosts( this.client )[this.session.getHostIndex()] + "/v4/update.jsp";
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
			dos = hc.openDataOutputStream();
			dos.writeUTF( account );
			dos.writeUTF( password );
			dos.flush();
			int rc = hc.getResponseCode();
			if ( rc == 200 )
			{
				dis = hc.openDataInputStream();
				// The callback must finish reading the stream before it returns, because finally
				// closes the stream and the connection right after.
				this.listener.onUpdate( dis );
			}
			else
			{
				this.listener.onUpdateFailed();
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			this.listener.onUpdateFailed();
		}
		finally
		{
			// This also runs after the callback, including after onUpdateFailed from the catch.
			ServerClient.close( hc, dos, dis );
		}
	}
}
