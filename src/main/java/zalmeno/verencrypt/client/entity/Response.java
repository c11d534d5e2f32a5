package zalmeno.verencrypt.client.entity;

/**
 * The service's answer for one request: the outcome and, when found, the holder's data.
 */
public class Response {

	private Result result;
	private Data data;

	public Result getResult() {
		return result;
	}

	public Data getData() {
		return data;
	}
}
