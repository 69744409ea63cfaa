/*
 * Runnable that POSTs an account name and a key to the first host slot at a fixed path and reports
 * the reply through two overridable hooks. Without a path argument it uses getkey.jsp and answers
 * through onKey and onKeyFailed. Subclasses pass another path and override onAnswer and onFailed
 * to reach other callbacks, while run stays final.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class KeyFetchTask
implements Runnable
{
	private final String key;
	private final String account;
	private final String path;
	final Callback listener;
	private final ServerClient client;

	KeyFetchTask( ServerClient client, String key, String account, Callback l )
	{
		this( client, key, account, l, "/v4/getkey.jsp" );
	}

	KeyFetchTask( ServerClient client, String key, String account, Callback l, String path )
	{
		super();
		this.client = client;
		this.key = key;
		this.account = account;
		this.listener = l;
		this.path = path;
	}

	void onAnswer( String answer )
	{
		this.listener.onKey( answer );
	}

	void onFailed( String message )
	{
		this.listener.onKeyFailed( message );
	}

	public final void run()
	{
		try
		{
			// Always uses host slot 0, because this task has no Session to pick another slot.
			String url = "http://" + ServerClient.getHosts( this.client )[0] + this.path;
			HttpConnection hc = (HttpConnection)Connector.open( url );
			hc.setRequestMethod( "POST" );
			DataOutputStream dos = hc.openDataOutputStream();
			// Account goes first, then key, each as a length-prefixed modified UTF-8 string, so
			// the server must read them in this order.
			dos.writeUTF( account );
			dos.writeUTF( key );
			dos.flush();
			int rc = hc.getResponseCode();
			if ( rc == 200 )
			{
				DataInputStream dis = hc.openDataInputStream();
				// The reply starts with a status int; only 1 means a UTF answer follows, and any
				// other value reports the first failure message.
				if ( dis.readInt() == 1 )
					onAnswer( dis.readUTF() );
				else
					onFailed( "\u83b7\u53d6\u5931\u8d25" );
			}
			else
			{
				// The numeric status code is appended to the message, so a 404 reply gives a
				// message ending in 404.
				onFailed( "\u83b7\u53d6\u5931\u8d25\uff0c\u9519\u8bef" + rc );
			}
		}
		catch( Exception e )
		{
			// Any exception, including a refused connection or a truncated reply, produces the
			// network-failure message.
			e.printStackTrace();
			onFailed( "\u83b7\u53d6\u5931\u8d25\uff0c\u8054\u7f51\u5931\u8d25" );
		}
	}
}
