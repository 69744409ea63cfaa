/*
 * Receives the result of each ServerClient request, with one success and one failure method per
 * operation; onUpdate instead hands over the raw answer stream and may throw while reading it.
 */
package peltevel;

import java.io.DataInputStream;
import java.io.IOException;

public interface Callback
{
	void onLoginSuccess( int available, String key1 );

	void onLoginFailed( String message );

	void onBuySuccess( int token );

	void onBuyFailed( String message );

	void onRecharged( String key1, String key2 );

	void onRechargeFailed( String message );

	void onStatus( int amount, int balance, int pending, String key1 );

	void onStatusPending();

	void onUpdate( DataInputStream dis ) throws IOException;

	void onUpdateFailed();

	void onKey( String key );

	void onKeyFailed( String message );

	void onInfo( String info );

	void onInfoFailed( String message );
}
