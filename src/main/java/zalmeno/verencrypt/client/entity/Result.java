package zalmeno.verencrypt.client.entity;

/**
 * Outcome of one lookup: status "OK" when the certificate was found, else a message.
 */
public class Result {

	private String status;
	private String message;

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
