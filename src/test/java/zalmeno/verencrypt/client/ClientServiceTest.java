/*
 * Checks that ClientService.invoke turns both an HTTP 500 answer and a connection with nothing
 * listening into EncryptRecipientException with the same message, using a local server that
 * answers 500 to every request.
 */
package zalmeno.verencrypt.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import zalmeno.verencrypt.TestPki;
import zalmeno.verencrypt.client.entity.Request;
import zalmeno.verencrypt.exception.EncryptRecipientException;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientServiceTest {

	@Test
	void aStatusOtherThan200OrNothingListeningFailsTheInvocation() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Length -1 sends the 500 with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/destinatari";
		Request request = new Request();
		request.setSn("1001");
		request.setIssuer(TestPki.CA_ISSUER);
		List<Request> requests = List.of(request);
		try {
			EncryptRecipientException e = assertThrows(EncryptRecipientException.class, () -> new ClientService(url).invoke(requests));
			assertEquals("Errore nell'invocazione del servizio REST", e.getMessage());
		} finally {
			server.stop(0);
		}
		// The server is stopped by now, so the same URL finds nothing listening on that port,
		// which covers the second failure case.
		EncryptRecipientException e = assertThrows(EncryptRecipientException.class, () -> new ClientService(url).invoke(requests));
		assertEquals("Errore nell'invocazione del servizio REST", e.getMessage());
	}
}
