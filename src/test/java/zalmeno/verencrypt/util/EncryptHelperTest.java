/*
 * Checks that buildRequest reads the recipients of a CMS enveloped file in order and rejects bytes
 * that are not CMS. It also checks that checkCRL answers for an issuer with no properties entry
 * but throws when the listed CRL cannot be read.
 */
package zalmeno.verencrypt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import zalmeno.verencrypt.TestPki;
import zalmeno.verencrypt.client.entity.Request;
import zalmeno.verencrypt.exception.EncryptRecipientException;
import zalmeno.verencrypt.gui.VerEncryptUI;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class EncryptHelperTest {

	@Test
	void buildRequestGivesDecimalSerialAndIssuerOfEachRecipient() throws Exception {
		File p7e = TestPki.encrypted(new File(TestPki.DIR, "req/due.p7e"), TestPki.MARIO, TestPki.ANNA);
		try (FileInputStream in = new FileInputStream(p7e)) {
			List<Request> requests = EncryptHelper.buildRequest(in);
			assertEquals(2, requests.size());
			assertEquals("1001", requests.get(0).getSn());
			// Serials come back as decimal strings, in the order the recipients were given to
			// encrypted.
			assertEquals("1003", requests.get(1).getSn());
			assertEquals(TestPki.CA_ISSUER, requests.get(0).getIssuer());
		}
	}

	@Test
	void buildRequestRefusesAFileThatIsNotCms() throws Exception {
		File plain = new File(TestPki.DIR, "plain.p7e");
		Files.write(plain.toPath(), "non cifrato".getBytes());
		try (FileInputStream in = new FileInputStream(plain)) {
			EncryptRecipientException e = assertThrows(EncryptRecipientException.class, () -> EncryptHelper.buildRequest(in));
			assertEquals("Il file selezionato non è un file cifrato", e.getMessage());
		}
	}

	@Test
	void checkCRLCannotVerifyAnUnlistedIssuerAndFailsOnAnUnreadableCrl() {
		// No property holds this issuer, so the answer is a status string rather than an
		// exception.
		assertEquals("CERTIFICATO NON VERIFICABILE", EncryptHelper.checkCRL("1001", "C=IT,O=Altro,CN=Altra CA"));
		// This value is unquoted, unlike the PROVA entry in ManagersTest. The lower-case issuer
		// below is still expected to match it and reach the CRL step.
		VerEncryptUI.prop.setProperty("ROTTA", "C=IT,O=Rotta,CN=Rotta CA");
		// manca.crl is never created, so reading this URL fails.
		VerEncryptUI.prop.setProperty("ROTTA_CRL", new File(TestPki.DIR, "manca.crl").toURI().toString());
		EncryptRecipientException e = assertThrows(EncryptRecipientException.class,
				() -> EncryptHelper.checkCRL("1001", "c=it,o=rotta,cn=rotta ca"));
		assertEquals("Errore nella verifica della CRL", e.getMessage());
	}
}
