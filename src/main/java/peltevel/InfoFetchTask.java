package peltevel;

// KeyFetchTask's request to /v4/getinfo.jsp, answered through onInfo and onInfoFailed
final class InfoFetchTask
extends KeyFetchTask
{
	InfoFetchTask( ServerClient client, String key, String account, Callback l )
	{
		super( client, key, account, l, "/v4/getinfo.jsp" );
	}

	final void onAnswer( String answer )
	{
		this.listener.onInfo( answer );
	}

	final void onFailed( String message )
	{
		this.listener.onInfoFailed( message );
	}
}
