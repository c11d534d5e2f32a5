/*
 * Hands out one shared ClientService. The first makeService call creates it with its url, and
 * later calls return that same object and ignore their url argument.
 */
package zalmeno.verencrypt.client;

public class ClientServiceFactory {

	private ClientService clientService;

	private static ClientServiceFactory clientServiceFactory;

	private ClientServiceFactory() {
	}

	public static ClientServiceFactory getInstance(){
		if(clientServiceFactory == null){
			clientServiceFactory = new ClientServiceFactory();
		}
		return clientServiceFactory;
	}

	public ClientService makeService(String url){
		if(clientService == null){
			clientService = new ClientService(url);
		}
		return clientService;
	}
}
