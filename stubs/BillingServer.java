// Stand-in for the billing server that ServerClient's tasks POST to; not the real server.
// Accounts live in memory; every recharge stays unpaid until a test's own Java call to pay(account).
// Start: java stubs/BillingServer.java PORT (listens on 127.0.0.1).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves every /v4/ POST from one lock-guarded in-memory account map: each body begins with the
 * account name, then buy.jsp reads an amount and the rest read a password or key. Only getkb.jsp
 * creates a missing account. Later calls depend on earlier ones: getmz.jsp records a recharge that
 * getstatus.jsp reports, and pay later credits. A truncated body gives 400, and any non-200 reply
 * has no body.
 */
public final class BillingServer
{
	private static final class Account
	{
		String password;
		String key;
		int balance;
		int rechargeAmount;
		boolean recharged;
		boolean paid;
	}

	private final HttpServer server;
	private final Map<String, Account> accounts = new HashMap<>();
	private int nextOrder = 1;

	public BillingServer( int port ) throws IOException
	{
		this.server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		this.server.createContext( "/v4/", this::handle );
		this.server.start();
	}

	public static void main( String[] args ) throws IOException
	{
		BillingServer s = new BillingServer( Integer.parseInt( args[0] ) );
		System.out.println( "stand-in billing server on 127.0.0.1:" + s.getPort() );
	}

	public int getPort()
	{
		return this.server.getAddress().getPort();
	}

	public void stop()
	{
		this.server.stop( 0 );
	}

	// marks the account's last recharge paid and adds its amount to the balance
	public synchronized void pay( String account )
	{
		Account a = this.accounts.get( account );
		if ( a != null && a.recharged && !a.paid )
		{
			a.paid = true;
			a.balance += a.rechargeAmount;
		}
	}

	private void handle( HttpExchange ex ) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int code = 200;
		try
		{
			DataInputStream in = new DataInputStream( ex.getRequestBody() );
			DataOutputStream out = new DataOutputStream( bos );
			String path = ex.getRequestURI().getPath();
			String account = in.readUTF();
			synchronized( this )
			{
				if ( path.equals( "/v4/buy.jsp" ) )
					buy( this.accounts.get( account ), in.readInt(), out );
				else
					code = serve( path, account, in.readUTF(), in, out );
			}
		}
		catch( EOFException e )
		{
			code = 400;
		}
		ex.sendResponseHeaders( code, code == 200 ? bos.size() : -1 );
		if ( code == 200 )
			ex.getResponseBody().write( bos.toByteArray() );
		ex.close();
	}

	private void buy( Account a, int amount, DataOutputStream out ) throws IOException
	{
		if ( a == null || amount <= 0 || amount > a.balance )
		{
			out.writeInt( 0 );
			return;
		}
		a.balance -= amount;
		out.writeInt( 1 );
		out.writeInt( this.nextOrder++ );
	}

	// second is the password, or the key for getkey.jsp and getinfo.jsp
	private int serve( String path, String account, String second, DataInputStream in, DataOutputStream out )
		throws IOException
	{
		Account a = this.accounts.get( account );
		if ( a == null && path.equals( "/v4/getkb.jsp" ) )
		{
			a = new Account();
			a.password = second;
			a.key = "K" + Integer.toHexString( account.hashCode() );
			this.accounts.put( account, a );
		}
		boolean keyPath = path.equals( "/v4/getkey.jsp" ) || path.equals( "/v4/getinfo.jsp" );
		boolean right = a != null && second.equals( keyPath ? a.key : a.password );
		switch( path )
		{
		case "/v4/getkb.jsp":
			out.writeInt( right ? 1 : 0 );
			if ( right )
			{
				out.writeUTF( account );
				out.writeUTF( a.key );
				out.writeInt( a.balance );
			}
			return 200;
		case "/v4/getmz.jsp":
			String card = in.readUTF();
			int amount = in.readInt();
			if ( !right || card.length() == 0 || amount <= 0 )
			{
				out.writeInt( 0 );
				return 200;
			}
			a.recharged = true;
			a.paid = false;
			a.rechargeAmount = amount;
			out.writeInt( 1 );
			out.writeUTF( String.valueOf( this.nextOrder++ ) );
			out.writeUTF( a.key );
			return 200;
		case "/v4/getstatus.jsp":
			if ( !right || !a.recharged )
				out.writeInt( 0 );
			else if ( !a.paid )
				out.writeInt( 2 );
			else
			{
				out.writeInt( 1 );
				out.writeInt( a.rechargeAmount );
				out.writeInt( a.balance );
				out.writeInt( 0 );
				out.writeUTF( a.key );
			}
			return 200;
		case "/v4/update.jsp":
			if ( !right )
				return 403;
			out.writeUTF( account );
			out.writeInt( a.balance );
			return 200;
		case "/v4/getkey.jsp":
			out.writeInt( right ? 1 : 0 );
			if ( right )
				out.writeUTF( "S" + Integer.toHexString( a.key.hashCode() ) );
			return 200;
		case "/v4/getinfo.jsp":
			out.writeInt( right ? 1 : 0 );
			if ( right )
				out.writeUTF( account + " " + a.balance );
			return 200;
		default:
			return 404;
		}
	}
}
