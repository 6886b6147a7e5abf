package de.dravozo.command;

/**
 * A &lt;Status&gt; message from the server: 1 init, 2 data loss, 3 heartbeat, 4 bye (0 unknown).
 */
public class Status {
	private final int status;

	public Status(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
