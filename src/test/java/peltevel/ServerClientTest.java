/*
 * JUnit tests that drive ServerClient against an in-process BillingServer on a loopback port and
 * read each callback as one text line through Recorder. The server and its accounts persist across
 * all tests, so each test uses its own account name. A new client and session are built for each
 * request. One test answers requests itself on a raw ServerSocket to check that connections get
 * closed.
 */
package peltevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import example.Example;
import stubs.BillingServer;

public class ServerClientTest
{
	/**
	 * Loopback port 1 is expected to refuse connections, so any request sent there fails at the
	 * network level.
	 */
	private static final String DEAD = "127.0.0.1:1";
	private static BillingServer server;
	private static String live;

	/**
	 * JUnit 4 creates a new instance for each test method, so every test starts with an empty
	 * queue.
	 */
	private final Recorder l = new Recorder();

	@BeforeClass
	public static void start() throws IOException
	{
		// Port 0 lets the system choose a free port; getPort reads back the one actually bound.
		server = new BillingServer( 0 );
		live = "127.0.0.1:" + server.getPort();
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	private static ServerClient client()
	{
		return new ServerClient( new String[]{ live, live, live, live } );
	}

	private static Session session( int connType )
	{
		return new Session( new ConnInfo( connType ) );
	}

	/**
	 * Returns the first callback line, or no answer if none arrives within ten seconds.
	 */
	private String login( String account, String password ) throws InterruptedException
	{
		client().login( account, password, l, session( 0 ) );
		return l.next();
	}

	@Test
	public void loginMakesTheAccountAndRefusesAWrongPassword() throws Exception
	{
		// The first login for a name creates the account, so the balance is 0 and the key starts
		// with K.
		assertTrue( login( "ann", "pw" ).matches( "onLoginSuccess 0 K\\w+" ) );
		assertEquals( "onLoginFailed \u767b\u5f55\u5931\u8d25", login( "ann", "bad" ) );
	}

	@Test
	public void rechargeRefusesAnEmptyCardCode() throws Exception
	{
		// Field 2 of "onLoginSuccess 0 Kxxxx" is the account's key.
		String key = login( "bob", "pw" ).split( " " )[2];
		client().recharge( "bob", "pw", "", 10, l, session( 0 ) );
		assertEquals( "onRechargeFailed \u5145\u503c\u5931\u8d25", l.next() );
		client().recharge( "bob", "pw", "CARD", 10, l, session( 0 ) );
		assertTrue( l.next().matches( "onRecharged \\d+ " + key ) );
	}

	@Test
	public void statusIsPendingUntilPaid() throws Exception
	{
		String key = login( "cat", "pw" ).split( " " )[2];
		client().getStatus( "cat", "pw", l, session( 0 ) );
		// Before any recharge, getStatus is expected to fail through onRechargeFailed, not through
		// a status callback.
		assertEquals( "onRechargeFailed \u5145\u503c\u5931\u8d25", l.next() );
		client().recharge( "cat", "pw", "CARD", 30, l, session( 0 ) );
		// Discarding the recharge answer makes the next call to next return the status answer.
		l.next();
		client().getStatus( "cat", "pw", l, session( 0 ) );
		assertEquals( "onStatusPending", l.next() );
		// pay adds the pending 30 to the balance, so the status reads amount 30, balance 30,
		// pending 0.
		server.pay( "cat" );
		client().getStatus( "cat", "pw", l, session( 0 ) );
		assertEquals( "onStatus 30 30 0 " + key, l.next() );
	}

	@Test
	public void buyNeedsAPaidBalance() throws Exception
	{
		login( "dan", "pw" );
		client().recharge( "dan", "pw", "CARD", 20, l, session( 0 ) );
		l.next();
		// Before pay the balance is still 0, which is less than 5, so the purchase must fail.
		client().buy( "dan", 5, l, session( 0 ) );
		assertEquals( "onBuyFailed \u8d2d\u4e70\u5931\u8d25", l.next() );
		server.pay( "dan" );
		client().buy( "dan", 5, l, session( 0 ) );
		assertTrue( l.next().matches( "onBuySuccess \\d+" ) );
	}

	@Test
	public void checkUpdateReadsTheAccountOrFails() throws Exception
	{
		login( "eve", "pw" );
		// A wrong password is expected to surface as onUpdateFailed.
		client().checkUpdate( "eve", "bad", l, session( 0 ) );
		assertEquals( "onUpdateFailed", l.next() );
		client().checkUpdate( "eve", "pw", l, session( 0 ) );
		assertEquals( "onUpdate eve 0", l.next() );
	}

	@Test
	public void syncUpdateCommitsTheUpdateIntoTheSession() throws Exception
	{
		login( "fay", "pw" );
		Session s = session( 0 );
		client().syncUpdate( "fay", "pw", s );
		// syncUpdate takes no callback, so the test polls for up to 100 × 50 ms; if the update
		// stays null, the next line throws NullPointerException.
		for ( int i = 0; i < 100 && s.getUpdate() == null; ++i )
			Thread.sleep( 50 );
		DataInputStream dis = new DataInputStream( new ByteArrayInputStream( s.getUpdate() ) );
		assertEquals( "fay", dis.readUTF() );
		assertEquals( 0, dis.readInt() );
	}

	@Test
	public void fetchKeyAndInfoNeedTheAccountsKey() throws Exception
	{
		String key = login( "gus", "pw" ).split( " " )[2];
		// The second argument here is the key from login, not the password.
		client().fetchKey( "gus", "wrong", l );
		assertEquals( "onKeyFailed \u83b7\u53d6\u5931\u8d25", l.next() );
		client().fetchKey( "gus", key, l );
		assertTrue( l.next().matches( "onKey S\\w+" ) );
		client().fetchInfo( "gus", "wrong", l );
		assertEquals( "onInfoFailed \u83b7\u53d6\u5931\u8d25", l.next() );
		client().fetchInfo( "gus", key, l );
		assertEquals( "onInfo gus 0", l.next() );
	}

	@Test
	public void hostsFollowTheConnectionType() throws Exception
	{
		Session s = session( 1 );
		// With connection type 1 only slot 1 is live, and the test expects that index to be
		// recorded in the session.
		new ServerClient( new String[]{ DEAD, live, DEAD, DEAD } ).login( "hal", "pw", l, s );
		assertTrue( l.next().startsWith( "onLoginSuccess" ) );
		assertEquals( 1, s.getHostIndex() );
		s = session( 3 );
		new ServerClient( new String[]{ DEAD, DEAD, DEAD, live } ).login( "hal", "pw", l, s );
		assertTrue( l.next().startsWith( "onLoginSuccess" ) );
		assertEquals( 3, s.getHostIndex() );
	}

	@Test
	public void failuresNameTheirCause() throws Exception
	{
		new ServerClient( new String[]{ DEAD, DEAD, DEAD, DEAD } ).login( "ian", "pw", l, session( 0 ) );
		assertEquals( "onLoginFailed \u767b\u5f55\u5931\u8d25\uff0c\u8054\u7f51\u5931\u8d25", l.next() );
		// The extra path segment in the host string makes the request miss the server's /v4/
		// context, which gives a 404 reply.
		String wrongPath = live + "/x";
		new ServerClient( new String[]{ wrongPath, wrongPath, wrongPath, wrongPath } )
			.login( "ian", "pw", l, session( 0 ) );
		assertEquals( "onLoginFailed \u767b\u5f55\u5931\u8d25\uff0c\u9519\u8bef404", l.next() );
	}

	@Test
	public void pingUpdateAndSyncCloseTheirConnections() throws Exception
	{
		ServerSocket ss = new ServerSocket( 0, 4, InetAddress.getByName( "127.0.0.1" ) );
		String h = "127.0.0.1:" + ss.getLocalPort();
		// A two-byte length 3, the bytes of joe, then the int 7.
		byte[] update = { 0, 3, 'j', 'o', 'e', 0, 0, 0, 7 };
		new ServerClient( new String[]{ h, h, h, h } ).checkUpdate( "joe", "pw", l, session( 0 ) );
		// checkUpdate is expected to open two connections here: the first gets four zero bytes and
		// the second gets the update body.
		answerThenAwaitClose( ss, new byte[4] );
		answerThenAwaitClose( ss, update );
		assertEquals( "onUpdate joe 7", l.next() );
		Session s = session( 0 );
		// With a host index already set, syncUpdate is expected to open only one connection.
		s.setHostIndex( 0 );
		new ServerClient( new String[]{ h, h, h, h } ).syncUpdate( "joe", "pw", s );
		answerThenAwaitClose( ss, update );
		ss.close();
	}

	// answers the next request on ss with body, then reads until the client closes, or times out
	private static void answerThenAwaitClose( ServerSocket ss, byte[] body ) throws IOException
	{
		// accept has no timeout, so a connection that is never made hangs the test; setSoTimeout
		// only bounds the reads below.
		Socket c = ss.accept();
		c.setSoTimeout( 2000 );
		OutputStream out = c.getOutputStream();
		// Content-Length lets the client stop after the body while the socket stays open, so only
		// the client's close ends the read loop.
		out.write( ( "HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n" ).getBytes( "US-ASCII" ) );
		out.write( body );
		// If the client never closes, a read times out after 2 s with SocketTimeoutException and
		// the test fails.
		InputStream in = c.getInputStream();
		while ( in.read() != -1 );
		c.close();
	}

	// keeps each callback that comes as its line
	private static final class Recorder
	extends Example
	{
		private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

		String next() throws InterruptedException
		{
			// Waits at most ten seconds and returns the same no answer text that Example prints.
			String line = this.lines.poll( 10, TimeUnit.SECONDS );
			return line == null ? "no answer" : line;
		}

		protected void answer( String line )
		{
			// Queueing instead of printing and exiting keeps the test JVM running; the thread-safe
			// queue takes callbacks from any thread.
			this.lines.add( line );
		}
	}
}
