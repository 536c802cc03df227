/*
 * Logs in to the portal through a crawler and keeps the session state that results. autenticar
 * sends the chosen profile as the Role-Type parameter, runs the crawler's "autenticar" step into a
 * fresh response object, and casts the parsed body. validaResponse then sets the flag from the
 * HTTP status and copies the token headers into fields, which callers read afterwards through the
 * getters. Any failure clears the flag and is rethrown as TrSwPortalUnicoContentError.
 */
package com.dortevan.suitegtm.legacy.integration.government.portalunico.service;

import com.dortevan.suitegtm.legacy.crawler.TrSwCrawler;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.core.TrSwPortalUnicoContentError;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseAutentica;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.service.impl.TrSwICctAutentica;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.util.TrSwPortalUnicoHeadersAutentica;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.util.TrSwPortalUnicoPerfilEnum;

import org.apache.log4j.Logger;

public class TrSwPortalUnicoAutentica implements TrSwICctAutentica {

	/**
	 * Login flag that autenticar and validaResponse overwrite on each attempt.
	 */
	private boolean autenticado = false;
	private String token;
	private String csrfToken;
	private String csrfTokenExpiration;

	private TrSwPortalUnicoPerfilEnum perfil;

	private static Logger logger = Logger.getLogger(TrSwPortalUnicoAutentica.class);

	public TrSwPortalUnicoAutentica(final TrSwPortalUnicoPerfilEnum perfil) {
		this.perfil = perfil;
	}

	@Override
	public TrSwCommonsWebResponse autenticar(final TrSwCrawler crawler) throws TrSwPortalUnicoContentError {
		TrSwCommonsWebResponse responseAllCommons;
		TrSwPortaUnicoResponseAutentica responseAutenticar;
		try {
			// Sends the profile constant's name, for example IMPEXP, as the Role-Type parameter.
			crawler.setParam(TrSwPortalUnicoHeadersAutentica.ROLE_TYPE.getValor(), this.perfil.toString());
			logger.debug("ROLE_TYPE = " + this.perfil.toString());
			responseAllCommons = null;
			responseAutenticar = null;
		} catch (final Exception e) {
			setAutenticado(false);
			throw new TrSwPortalUnicoContentError(e, "Erro ao setar configurações!", "TR0002");
		}
		try {
			responseAllCommons = crawler.run("autenticar", new TrSwPortaUnicoResponseAutentica());
			responseAutenticar = (TrSwPortaUnicoResponseAutentica) responseAllCommons.getBody()
					.getStrucuteredResponse();
			// Provisional value only, because validaResponse below replaces it based on the status
			// code.
			setAutenticado(true);
		} catch (Exception e) {
			setAutenticado(false);
			throw new TrSwPortalUnicoContentError(e);
		}

		// A status other than 200, for example 401, clears the flag and leads to the error below,
		// which carries the body's message and code.
		validaResponse(responseAllCommons);
		if (!isAutenticado()) {
			final TrSwPortalUnicoContentError trSwContentError = new TrSwPortalUnicoContentError(
					responseAutenticar.getMessage());
			trSwContentError.setWebResponse(responseAllCommons);
			trSwContentError.setMensagemReduzida("Falha ao Logar");
			trSwContentError.setCodigoErro(responseAutenticar.getCode());
			throw trSwContentError;
		}

		return responseAllCommons;
	}

	/**
	 * Only a 200 status copies the headers into the fields. On any other status only the flag is
	 * cleared, so tokens from an earlier successful login stay in place.
	 */
	protected void validaResponse(final TrSwCommonsWebResponse response) {
		if (response.getStatus() == 200) {
			setAutenticado(true);
			setToken(response.getHeaderValue(TrSwPortalUnicoHeadersAutentica.TOKEN.getValor()));
			setCsrfToken(response.getHeaderValue(TrSwPortalUnicoHeadersAutentica.X_CSRF_TOKEN.getValor()));
			setCsrfTokenExpiration(response.getHeaderValue(TrSwPortalUnicoHeadersAutentica.CSRF_EXPIRATION.getValor()));

		} else {
			setAutenticado(false);
		}

	}

	public boolean isAutenticado() {
		return autenticado;
	}

	public void setAutenticado(boolean autenticado) {
		this.autenticado = autenticado;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getCsrfToken() {
		return csrfToken;
	}

	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}

	public String getCsrfTokenExpiration() {
		return csrfTokenExpiration;
	}

	public void setCsrfTokenExpiration(String csrfTokenExpiration) {
		this.csrfTokenExpiration = csrfTokenExpiration;
	}

}
