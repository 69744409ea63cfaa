/*
 * Runnable that pings one host slot of a ServerClient and writes the outcome into a shared array:
 * 1 for true, 2 for false.
 */
package peltevel;

final class HostPingTask
implements Runnable
{
	private final ServerClient client;
	private final int[] results;
	private final int target;

	HostPingTask( ServerClient client, int[] results, int target )
	{
		super();
		this.client = client;
		this.results = results;
		this.target = target;
	}

	public final void run()
	{
		this.results[this.target] = ServerClient.ping( this.client, this.target ) ? 1 : 2;
	}
}
