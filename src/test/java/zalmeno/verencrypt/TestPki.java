/*
 * Builds a throwaway PKI once per JVM in the static initializer and starts RecipientLookupServer
 * on a free loopback port, so every test using this class talks to the same server and folder. The
 * CA signer and the shared user key pair are created before the three certificates, because user()
 * needs both. Only MARIO and LUIGI are written to the certs folder, so a lookup of ANNA's serial
 * comes back not found. Tests then call encrypted and crl to write their inputs under DIR.
 */
package zalmeno.verencrypt;

import it.arubapec.ca.utils.logging.ArubaSignLogger;
import lookupservice.RecipientLookupServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test data made fresh on each run: a CA, its users, .p7e files and a CRL, and the recipient
 * lookup replacement serving the certificates of MARIO and LUIGI (not ANNA).
 */
public class TestPki {

	/**
	 * Tests compare the issuers returned by buildRequest and by the lookup against this exact
	 * string, so its spelling and attribute order matter.
	 */
	public static final String CA_ISSUER = "C=IT,O=Prova,CN=Prova CA";
	public static final X509Certificate MARIO, LUIGI, ANNA;
	public static final File DIR;
	public static final String URL;

	private static final ContentSigner CA_SIGNER;
	private static final KeyPair USER_KEYS;

	static {
		try {
			// Only the first initialization adds a file handler; a logger already set up earlier
			// in the same JVM is reused as is.
			if (ArubaSignLogger.get() == null) {
				ArubaSignLogger.initLogger("test-logs/test.log", "test", false);
			}
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			// Only the CA's private key is kept, as the signer for certificates and CRLs; no CA
			// certificate is produced.
			CA_SIGNER = new JcaContentSignerBuilder("SHA256withRSA").build(kpg.generateKeyPair().getPrivate());
			// All three users share this key pair and differ only in serial and subject.
			USER_KEYS = kpg.generateKeyPair();
			MARIO = user(1001, "Mario", "Rossi");
			LUIGI = user(1002, "Luigi", "Bianchi");
			ANNA = user(1003, "Anna", "Verdi");
			DIR = Files.createTempDirectory("verencrypt").toFile();
			File certs = new File(DIR, "certs");
			certs.mkdir();
			// ANNA's certificate is not written here, which is what makes her serial unknown to
			// the lookup.
			Files.write(new File(certs, "mario.cer").toPath(), MARIO.getEncoded());
			Files.write(new File(certs, "luigi.cer").toPath(), LUIGI.getEncoded());
			// Port 0 lets the server pick a free port; the server answers on every path, so
			// /destinatari only has to be a valid URL path.
			URL = "http://127.0.0.1:" + RecipientLookupServer.start(0, certs).getAddress().getPort() + "/destinatari";
		} catch (Exception e) {
			// Any failure here fails the first use of TestPki with this error and every later use
			// with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static X509Certificate user(long serial, String nome, String cognome) throws Exception {
		X500Name subject = new X500Name("C=IT,CN=" + nome + " " + cognome + ",GIVENNAME=" + nome + ",SURNAME=" + cognome
				+ ",E=" + nome.toLowerCase() + "@example.it");
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(CA_ISSUER),
				BigInteger.valueOf(serial), new Date(now - 86400000L), new Date(now + 365 * 86400000L), subject,
				USER_KEYS.getPublic()).build(CA_SIGNER));
	}

	/** Writes a .p7e encrypted for the given recipients. */
	public static File encrypted(File file, X509Certificate... recipients) throws Exception {
		// One key-transport recipient is added per certificate in argument order, and the tests
		// expect buildRequest to return the recipients in that same order.
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		for (X509Certificate recipient : recipients) {
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient));
		}
		// Creates nested folders as needed, such as sotto for sotto/b.p7e.
		file.getParentFile().mkdirs();
		// The encrypted content is always the bytes of "ciao" under AES-128-CBC; only the
		// recipients vary.
		Files.write(file.toPath(), gen.generate(new CMSProcessableByteArray("ciao".getBytes()),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
		return file;
	}

	/** Writes the CA's CRL revoking the given certificate. */
	public static File crl(File file, X509Certificate revoked) throws Exception {
		// The CRL carries one entry, dated now with reason keyCompromise, and is signed by the
		// same CA key, so its issuer matches CA_ISSUER.
		X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name(CA_ISSUER), new Date());
		builder.addCRLEntry(revoked.getSerialNumber(), new Date(), CRLReason.keyCompromise);
		Files.write(file.toPath(), builder.build(CA_SIGNER).getEncoded());
		return file;
	}
}
