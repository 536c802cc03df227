package com.dortevan.suitegtm.legacy.crawler.response;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;

/**
 * Resposta de uma execução do crawler: status HTTP, cabeçalhos e corpo.
 */
public class TrSwCommonsWebResponse {

	private int status;
	private Header[] headers;
	private TrSwCommonsWebResponseBody body;
	
	/**
	 * Guarda o status da resposta (a resposta é fechada na próxima requisição).
	 */
	public void setResponse(CloseableHttpResponse response) {
		this.status = (response != null && response.getStatusLine() != null) ? response.getStatusLine().getStatusCode() : 0;
	}
	
	/**
	 * @return status HTTP da última resposta, ou 0 se nenhuma requisição foi executada
	 */
	public int getStatus() {
		return status;
	}
	
	public void setHeaders(Header[] headers) {
		this.headers = headers;
	}
	
	/**
	 * @return valor do primeiro cabeçalho com o nome informado (sem diferenciar maiúsculas), ou nulo
	 */
	public String getHeaderValue(String name) {
		if (headers != null) {
			for (Header header : headers) {
				if (header.getName().equalsIgnoreCase(name)) {
					return header.getValue();
				}
			}
		}
		return null;
	}
	
	public TrSwCommonsWebResponseBody getBody() {
		return body;
	}
	
	public void setBody(TrSwCommonsWebResponseBody body) {
		this.body = body;
	}
	
}
