/*
 * Posts a list of Request objects as JSON to one REST url through a Jersey client and reads the
 * reply back as a list of Response objects. The url comes from the constructor or from setUrl.
 * Each invoke builds its own client and destroys it when done. Any failure, including a non-200
 * status, is logged and rethrown as EncryptRecipientException.
 */
package zalmeno.verencrypt.client;

import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import zalmeno.verencrypt.client.entity.Request;
import zalmeno.verencrypt.client.entity.Response;
import zalmeno.verencrypt.exception.EncryptRecipientException;

import it.arubapec.ca.utils.logging.ArubaSignLogger;

import java.util.List;

import javax.ws.rs.core.MediaType;

public class ClientService {

	private String url;

	ClientService(String url){
		this.url = url;
	}

	public List<Response> invoke(List<Request> serviceRequest) {

		Client client = null;
		try {

			ClientConfig cfg = new DefaultClientConfig();
			// Registering the Jackson provider lets Jersey write the request list as JSON and read
			// the reply into Response objects.
			cfg.getClasses().add(JacksonJaxbJsonProvider.class);
			client = Client.create(cfg);

			WebResource webResource = client.resource(url);

			ClientResponse response = webResource.accept(MediaType.APPLICATION_JSON)
					.entity(serviceRequest, MediaType.APPLICATION_JSON).post(ClientResponse.class);

			// Only 200 counts as success, so a 201 or 204 also fails here. The Exception thrown is
			// caught just below and wrapped.
			if (response.getStatus() != 200) {
				response.close();
				throw new Exception("La chiamata al servizio REST non è andata a buon fine. Codice HTTP: " + response.getStatus());
			}

			// The anonymous subclass keeps the List<Response> element type at runtime, so Jersey
			// knows what to read each JSON item into.
			GenericType<List<Response>> gtype = new GenericType<List<Response>>(){};
			return response.getEntity(gtype);

		}catch (Exception e) {
			ArubaSignLogger.get().error("Errore nell'invocazione del servizio REST: "+e.getMessage(), e);
			throw new EncryptRecipientException("Errore nell'invocazione del servizio REST", e);
		} finally {
			// Runs on success and on failure. client is still null only if the config or the
			// create call threw.
			if (client != null)
				client.destroy();
		}
	}

	public String getUrl() {
		return url;
	}

	public ClientService setUrl(String url) {
		this.url = url;
		return this;
	}
}
