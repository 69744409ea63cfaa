/*
 * Command-line driver that builds a ServerClient, starts the one request named by the command
 * word, and waits for the result. Every callback goes through answer, which prints one line and
 * exits with status 0. The sync command has no callback, so the polling loop in main reports the
 * update committed into the Session instead. After about ten seconds with no result it prints no
 * answer and exits with 1.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import peltevel.Callback;
import peltevel.ConnInfo;
import peltevel.ServerClient;
import peltevel.Session;

// Usage: HOST CONNTYPE COMMAND ARGS...; runs one ServerClient job and prints the callback that answers it.
public class Example
implements Callback
{
	public static void main( String[] args ) throws Exception
	{
		String h = args[0];
		// All four slots hold the same host, so whichever slot the connection type selects, the
		// request reaches that host.
		ServerClient client = new ServerClient( new String[]{ h, h, h, h } );
		// args[1] is parsed as the connection type; a non-number throws NumberFormatException
		// before any request starts.
		Session session = new Session( new ConnInfo( Integer.parseInt( args[1] ) ) );
		Example l = new Example();
		String c = args[2];
		if ( c.equals( "login" ) )
			client.login( args[3], args[4], l, session );
		else if ( c.equals( "buy" ) )
			client.buy( args[3], Integer.parseInt( args[4] ), l, session );
		else if ( c.equals( "recharge" ) )
			client.recharge( args[3], args[4], args[5], Integer.parseInt( args[6] ), l, session );
		else if ( c.equals( "status" ) )
			client.getStatus( args[3], args[4], l, session );
		else if ( c.equals( "update" ) )
			client.checkUpdate( args[3], args[4], l, session );
		else if ( c.equals( "sync" ) )
			client.syncUpdate( args[3], args[4], session );
		else if ( c.equals( "key" ) )
			client.fetchKey( args[3], args[4], l );
		else if ( c.equals( "info" ) )
			client.fetchInfo( args[3], args[4], l );
		// 100 polls of 100 ms give about ten seconds; an unknown command word starts no request
		// and always ends here.
		for ( int i = 0; i < 100; ++i )
		{
			if ( session.getUpdate() != null )
			{
				// The update holds a UTF string then an int: bytes 0,3,'j','o','e',0,0,0,7 print
				// getUpdate joe 7.
				DataInputStream dis = new DataInputStream( new ByteArrayInputStream( session.getUpdate() ) );
				l.answer( "getUpdate " + dis.readUTF() + " " + dis.readInt() );
			}
			Thread.sleep( 100 );
		}
		System.out.println( "no answer" );
		System.exit( 1 );
	}

	// one line: the name of the callback that came and its values
	protected void answer( String line )
	{
		// Exiting here also ends the wait loop in main; Recorder in the tests overrides this
		// method to queue lines instead.
		System.out.println( line );
		System.exit( 0 );
	}

	public void onLoginSuccess( int available, String key1 ) { answer( "onLoginSuccess " + available + " " + key1 ); }
	public void onLoginFailed( String message ) { answer( "onLoginFailed " + message ); }
	public void onBuySuccess( int token ) { answer( "onBuySuccess " + token ); }
	public void onBuyFailed( String message ) { answer( "onBuyFailed " + message ); }
	public void onRecharged( String key1, String key2 ) { answer( "onRecharged " + key1 + " " + key2 ); }
	public void onRechargeFailed( String message ) { answer( "onRechargeFailed " + message ); }
	public void onStatus( int amount, int balance, int pending, String key1 )
	{
		answer( "onStatus " + amount + " " + balance + " " + pending + " " + key1 );
	}
	public void onStatusPending() { answer( "onStatusPending" ); }
	public void onUpdate( DataInputStream dis ) throws IOException
	{
		answer( "onUpdate " + dis.readUTF() + " " + dis.readInt() );
	}
	public void onUpdateFailed() { answer( "onUpdateFailed" ); }
	public void onKey( String key ) { answer( "onKey " + key ); }
	public void onKeyFailed( String message ) { answer( "onKeyFailed " + message ); }
	public void onInfo( String info ) { answer( "onInfo " + info ); }
	public void onInfoFailed( String message ) { answer( "onInfoFailed " + message ); }
}
