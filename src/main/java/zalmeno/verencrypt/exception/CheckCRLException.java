/*
 * Unchecked error for CRL checks. Since it extends EncryptRecipientException, handlers of that
 * type also catch it.
 */
package zalmeno.verencrypt.exception;

public class CheckCRLException extends EncryptRecipientException {

	private static final long serialVersionUID = 1L;

	public CheckCRLException(String msg) {
		super(msg);
	}

	public CheckCRLException(String msg, Throwable t) {
		super(msg, t);
	}
}
