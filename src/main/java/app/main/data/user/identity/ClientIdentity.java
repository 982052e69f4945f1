package app.main.data.user.identity;

import java.util.UUID;

/**
 * The client id sent to servers: made on the first call and kept for the run.
 */
public final class ClientIdentity {
	public static final ClientIdentity INSTANCE = new ClientIdentity();
	private String clientId;

	private ClientIdentity() {
	}

	public final synchronized String getClientId() {
		if (clientId == null) clientId = UUID.randomUUID().toString();
		return this.clientId;
	}
}
