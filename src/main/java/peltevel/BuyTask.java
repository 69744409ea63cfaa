/*
 * Runs one purchase request on a worker thread and reports the outcome to the callback. It first
 * makes sure the shared session has a host index, choosing one through the client when the index
 * is -1. It then posts the account and amount to the buy endpoint of that host and reads a result
 * code and, on success, a token. Each path ends in either onBuySuccess or onBuyFailed.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.XConnection;

final class BuyTask
implements Runnable
{
	private final String account;
	private final int amount;
	private final Callback listener;
	private final Session session;
	private final ServerClient client;

	BuyTask( ServerClient client, Session session, Callback l, String account, int amount )
	{
		super();
		this.client = client;
		this.session = session;
		this.listener = l;
		this.account = account;
		this.amount = amount;
	}

	public final void run()
	{
		// -1 means no host has been chosen yet. The choice is stored in the session, so later
		// tasks on the same session skip selection.
		if ( this.session.getHostIndex() == -1 )
		{
			int selected = ServerClient.pickHost( this.client, this.session.getConnInfo().getConnType() );
			this.session.setHostIndex( selected );
		}
		if ( this.session.getHostIndex() == -1 )
		{
			this.listener.onBuyFailed( "\u8d2d\u4e70\u5931\u8d25\uff0c\u8054\u7f51\u5931\u8d25" );
			return;
		}
		// Hosts other than index 0 are reached as gateways. Only while the static first-attempt
		// flag is set is a ping sent first, and its result does not stop the request.
		if ( this.session.getHostIndex() != 0 && ServerClient.isFirstAttempt() )
			ServerClient.ping( this.client, this.session.getHostIndex() );
		try
		{
			HttpConnection hc;
			String url = "http://" + ServerClient.getHosts( this.client )[this.session.getHostIndex()] + "/v4/buy.jsp";
			XConnection xc = new XConnection();
			Object conn;
			if ( url.startsWith( "sms" ) )
				conn = xc;
			else
				conn = Connector.open( url );
			hc = (HttpConnection)conn;
			// Through a gateway, this header names host 0.
			if ( this.session.getHostIndex() != 0 )
				hc.setRequestProperty( "X-Online-Host", ServerClient.getHosts( this.client )[0] );
			hc.setRequestMethod( "POST" );
			DataOutputStream dos = hc.openDataOutputStream();
			dos.writeUTF( account );
			dos.writeInt( amount );
			dos.flush();
			int rc = hc.getResponseCode();
			if ( rc == 200 )
			{
				DataInputStream dis = hc.openDataInputStream();
				int res = dis.readInt();
				// A result of 1 is followed by an int token. Any other value is reported as a
				// plain failure.
				if ( res == 1 )
				{
					int token = dis.readInt();
					this.listener.onBuySuccess( token );
				}
				else
				{
					this.listener.onBuyFailed( "\u8d2d\u4e70\u5931\u8d25" );
				}
			}
			else
			{
				this.listener.onBuyFailed( "\u8d2d\u4e70\u5931\u8d25\uff0c\u9519\u8bef" + rc );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
			this.listener.onBuyFailed( "\u8d2d\u4e70\u5931\u8d25\uff0c\u8054\u7f51\u5931\u8d25" );
		}
	}
}
