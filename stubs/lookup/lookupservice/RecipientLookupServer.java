/*
 * Runs a small HTTP server on the loopback address that answers a POST of a JSON array of {sn,
 * issuer} objects with one {result, data} object for each, in the same order. On every request it
 * rereads the certificate files in the folder and skips any file that does not parse as a
 * certificate. A recipient matches when its decimal serial and its issuer, as BouncyCastle's
 * X500Name prints it, both equal a certificate's. Other methods or any failure get status 400 with
 * the exception message as plain text.
 */
package lookupservice;

/*
 * Replacement, not the original: a small stand-in for the recipient lookup REST service that
 * the program posts to, which can't be had here. Written from its caller (ClientService).
 * It takes a POST of a JSON array of {sn, issuer} and answers, in the same order, one
 * {result, data} each, looking every recipient up in a folder of certificate files (PEM or DER).
 *
 * Start: java -cp "target/lib/*" stubs/lookup/lookupservice/RecipientLookupServer.java PORT FOLDER
 */

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public class RecipientLookupServer {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Servizio destinatari su http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Serves every path on the loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(int port, File certFolder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> handle(exchange, certFolder));
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File certFolder) throws IOException {
		int status = 200;
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				throw new IllegalArgumentException("Solo POST");
			}
			List<Map<String, String>> requests = MAPPER.readValue(in, new TypeReference<List<Map<String, String>>>() {});
			List<X509Certificate> certificates = readCertificates(certFolder);
			List<Map<String, Object>> responses = new ArrayList<>();
			for (Map<String, String> request : requests) {
				responses.add(lookup(request.get("sn"), request.get("issuer"), certificates));
			}
			body = MAPPER.writeValueAsBytes(responses);
		} catch (Exception e) {
			status = 400;
			body = String.valueOf(e.getMessage()).getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static List<X509Certificate> readCertificates(File certFolder) throws IOException, CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<X509Certificate> certificates = new ArrayList<>();
		File[] files = certFolder.listFiles(File::isFile);
		for (File file : files == null ? new File[0] : files) {
			try (InputStream in = new FileInputStream(file)) {
				cf.generateCertificates(in).forEach(c -> certificates.add((X509Certificate) c));
			} catch (CertificateException notACertificate) {
				// other files in the folder are passed over
			}
		}
		return certificates;
	}

	private static Map<String, Object> lookup(String sn, String issuer, List<X509Certificate> certificates) {
		Map<String, Object> result = new LinkedHashMap<>();
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("result", result);
		BigInteger serial = new BigInteger(sn);
		for (X509Certificate cert : certificates) {
			String certIssuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).toString();
			if (cert.getSerialNumber().equals(serial) && certIssuer.equals(issuer)) {
				X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
				Map<String, Object> data = new LinkedHashMap<>();
				data.put("sn", sn);
				data.put("issuer", certIssuer);
				data.put("nome", attribute(subject, BCStyle.GIVENNAME));
				data.put("cognome", attribute(subject, BCStyle.SURNAME));
				data.put("email", attribute(subject, BCStyle.EmailAddress));
				data.put("scadenza", new SimpleDateFormat("dd/MM/yyyy").format(cert.getNotAfter()));
				data.put("stato", new Date().after(cert.getNotAfter()) ? "SCADUTO" : "VALIDO");
				result.put("status", "OK");
				response.put("data", data);
				return response;
			}
		}
		result.put("status", "KO");
		result.put("message", "Certificato non trovato");
		return response;
	}

	private static String attribute(X500Name name, ASN1ObjectIdentifier type) {
		RDN[] rdns = name.getRDNs(type);
		return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}
}
