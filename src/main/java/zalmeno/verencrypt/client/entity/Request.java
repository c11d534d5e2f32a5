package zalmeno.verencrypt.client.entity;

/**
 * One recipient of an encrypted file, as ClientService posts it: serial in decimal and issuer.
 */
public class Request {

	private String sn;
	private String issuer;

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
}
