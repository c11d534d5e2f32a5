/*
 * Unchecked base error of this package, so callers need not declare it. ClientService wraps REST
 * failures in it.
 */
package zalmeno.verencrypt.exception;

public class EncryptRecipientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EncryptRecipientException(String msg) {
		super(msg);
	}

	public EncryptRecipientException(String msg, Throwable t) {
		super(msg, t);
	}
}
