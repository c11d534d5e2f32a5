/*
 * Holder details of one recipient certificate, every field a string: serial, issuer, names, email,
 * expiry and status. There are only getters, so nothing in this class sets the fields.
 */
package zalmeno.verencrypt.client.entity;

/**
 * The holder of a recipient certificate, as the service returns it.
 */
public class Data {

	private String sn;
	private String issuer;
	private String nome;
	private String cognome;
	private String email;
	private String scadenza;
	private String stato;

	public String getSn() {
		return sn;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getNome() {
		return nome;
	}

	public String getCognome() {
		return cognome;
	}

	public String getEmail() {
		return email;
	}

	public String getScadenza() {
		return scadenza;
	}

	public String getStato() {
		return stato;
	}
}
