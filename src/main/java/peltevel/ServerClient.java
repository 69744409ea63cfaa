/*
 * Holds the list of server hosts and starts each account request as a separate thread running a
 * task object that reports back through a callback. The tasks call back into its static helpers to
 * pick a reachable host for the session's connection type, to ping a gateway host once, and to
 * read the host list. A request sent to any index other than 0 carries host 0 in an X-Online-Host
 * header. The first-attempt flag is static, so it is shared by every client in the process.
 */
package peltevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.XConnection;

public final class ServerClient
{
	/**
	 * Indexed by the host index kept in a session. Index 0 is the one named in the gateway header.
	 */
	private String[] hosts;
	// stays true until a request through a gateway host has been answered
	private static boolean firstAttempt = true;

	public ServerClient()
	{
		// There are four built-in hosts, so valid indices run from 0 to 3.
		this.hosts = new String[]{ "203.0.113.10:82", "10.0.0.172:80", "10.0.0.165:80", "10.0.0.200:80" };
	}

	public ServerClient( String[] hosts )
	{
		// The array is stored as given, not copied, and getHosts hands out this same array.
		this.hosts = hosts;
	}

	public final void fetchKey( String account, String firstKey, Callback l )
	{
		new Thread( new KeyFetchTask( this, firstKey, account, l ) )
		.start();
	}

	public final void fetchInfo( String account, String key, Callback l )
	{
		new Thread( new InfoFetchTask( this, key, account, l ) )
		.start();
	}

	private boolean pingHost( int host )
	{
		HttpConnection hc = null;
		try
		{
			String url = "http://" + this.hosts[host] + "/v4/getkb.jsp";
			XConnection xc = new XConnection();
			Object conn;
			if ( url.startsWith( "sms" ) )
				conn = xc;
			else
				conn = Connector.open( url );
			hc = (HttpConnection)conn;
			hc.setRequestMethod( "POST" );
			if ( host != 0 ) hc.setRequestProperty( "X-Online-Host", this.hosts[0] );
			// Sends an empty POST body.
			hc.openDataOutputStream().close();
			// Any response code counts as reachable; only an exception makes the ping fail.
			hc.getResponseCode();
			if ( firstAttempt && host != 0 ) firstAttempt = false; 	
			return true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			close( hc, null, null );
		}
	}

	// closes what a request opened; any of them may be null
	static void close( HttpConnection hc, OutputStream os, InputStream is )
	{
		// Each close has its own try, so a failure on one still lets the others run.
		try{ if ( hc != null ) hc.close(); }
		catch( IOException e ){ e.printStackTrace(); }
		try{ if ( os != null ) os.close(); }
		catch( IOException e ){ e.printStackTrace(); }
		try{ if ( is != null ) is.close(); }
		catch( IOException e ){ e.printStackTrace(); }
	}
	
	// tries the candidate hosts one after another and returns the first that answered, or -1
	private int selectHost( int conntype )
	{
		int selected = -1;
		int[] targets;
		// Connection type 1 tries hosts 0 then 1, type 3 tries only host 3, and any other type
		// tries hosts 0 then 2. For example, with type 2, if host 0 fails and host 2 answers, the
		// method returns 2.
		if ( conntype == 1 )
			targets = new int[]{ 0, 1 };
		else if ( conntype == 3 )
			targets = new int[]{ 3 };
		else
			targets = new int[]{ 0, 2 };
		// The array is sized to the host list, so every target must be a valid index. It is shared
		// with the ping task, which receives the array and its target.
		int[] results = new int[this.hosts.length];
		for ( int i = 0; selected == -1 && i < targets.length; ++i )
		{
			int target = targets[i];
			new Thread( new HostPingTask( this, results, target ) ).start();
			// Polls every 100 ms until the target's slot is nonzero. Only 1 counts as an answer;
			// any other nonzero value moves on to the next target.
			while ( results[target] == 0 )
				try{ Thread.sleep( 100 ); }
				catch( InterruptedException e ){ e.printStackTrace(); }
			if ( results[target] == 1 ) selected = target;
		}
		return selected;
	}

	public final void login( String account, String password, Callback l, Session session )
	{
		new Thread( new LoginTask( this, session, l, account, password ) )
		.start();
	}

	public final void buy( String account, int amount, Callback l, Session session )
	{
		new Thread( new BuyTask( this, session, l, account, amount ) )
		.start();
	}

	public final void recharge( String account, String password, String code, int amount, Callback l,
		Session session )
	{
		new Thread( new RechargeTask( this, session, l, account, password, code, amount ) )
		.start();
	}

	public final void getStatus( String account, String password, Callback l, Session session )
	{
		new Thread( new StatusTask( this, session, l, account, password ) )
		.start();
	}

	public final void checkUpdate( String account, String password, Callback l, Session session )
	{
		new Thread( new UpdateTask( this, session, l, account, password ) )
		.start();
	}

	public final void syncUpdate( String account, String password, Session session )
	{
		new Thread( new SyncTask( this, session, account, password ) )
		.start();
	}

	static boolean ping( ServerClient client, int host )
	{
		return client.pingHost( host );
	}

	static int pickHost( ServerClient client, int conntype )
	{
		return client.selectHost( conntype );
	}

	static boolean isFirstAttempt()
	{
		return firstAttempt;
	}

	static String[] getHosts( ServerClient client )
	{
		return client.hosts;
	}
}
