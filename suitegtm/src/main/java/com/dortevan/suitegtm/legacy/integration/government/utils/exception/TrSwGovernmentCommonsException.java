package com.dortevan.suitegtm.legacy.integration.government.utils.exception;

import com.dortevan.suitegtm.commons.webnavigation.exception.CertificateChoosingException;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.enumeration.TrSwSeverityType;
import com.dortevan.suitegtm.legacy.exception.TrSwException;

import java.net.ConnectException;

/**
 * Esta exceção representa exceções genéricas relacionadas a integração com os
 * órgãos federais do governo
 *
 */
public class TrSwGovernmentCommonsException extends TrSwException {

	/**
	 * Default error code for every constructor that is not given one; the no-argument constructor
	 * leaves the code null.
	 */
	private static final String TR0001 = "TR0001";
	private static final long serialVersionUID = 1L;

	private String codigoErro;

	// campo que pode ser preenchido no formato obtido do orgão federal
	private String mensagemReduzida;

	// campo que pode ser preenchido quando a mensagem de erro for proveniente da
	// web
	private TrSwCommonsWebResponse trSwCommonsWebResponse;

	private String token;
	private String sign;
	private String signerDN;

	/**
	 * Essa exceção representa o encapsulamento de uma exceção recebida
	 *
	 * @param exception - Excessão de origem
	 */
	public TrSwGovernmentCommonsException(Exception exception, String token, String sign, String signerDN) {
		super(exception);
		this.mensagemReduzida = exception.getMessage();
		this.codigoErro = TR0001;
		this.token = token;
		this.sign = sign;
		this.signerDN = signerDN;
		// Runs last so the cause is already set when it is inspected.
		this.classifySeverity();
	}

	/**
	 * Essa exceção representa uma criação de exceção com numa mensagem específica
	 *
	 * @param exception - mensagem do erro
	 */
	public TrSwGovernmentCommonsException(String exception, String token, String sign, String signerDN) {
		super(exception);
		this.mensagemReduzida = exception;
		this.codigoErro = TR0001;
		this.token = token;
		this.sign = sign;
		this.signerDN = signerDN;
		this.classifySeverity();
	}

	/**
	 * With no cause, classifySeverity changes nothing, and codigoErro and mensagemReduzida stay
	 * null.
	 */
	public TrSwGovernmentCommonsException() {
		this.classifySeverity();
	}

	public TrSwGovernmentCommonsException(String messsage) {
		super(messsage);
		this.mensagemReduzida = messsage;
		this.codigoErro = TR0001;
		this.classifySeverity();
	}

	public TrSwGovernmentCommonsException(Exception exception) {
		super(exception);
		this.mensagemReduzida = exception.getMessage();
		// Same value as TR0001, written as a literal.
		this.codigoErro = "TR0001";
		this.classifySeverity();
	}

	/**
	 * Construtor da exceção de serviço, contendo não só a exceção root, mas também
	 * a mensagem do erro.
	 *
	 * @param exception   - uma exceção
	 */
	public TrSwGovernmentCommonsException(Exception exception, String messsage, String codigoErro) {
		// The message joins both texts, e.g. "Falha no envio" and "timeout" give "Falha no envio.
		// timeout"; mensagemReduzida keeps only the first part.
		super(messsage + ". " + exception.getLocalizedMessage(), exception);
		this.mensagemReduzida = messsage;
		this.codigoErro = codigoErro;
		this.classifySeverity();
	}

	public TrSwGovernmentCommonsException(Exception exception, String messsage, String codigoErro,
			TrSwSeverityType severity) {
		super(messsage + ". " + exception.getLocalizedMessage(), exception);
		this.mensagemReduzida = messsage;
		this.codigoErro = codigoErro;
		// The given severity stands unless the cause is one of the types in classifySeverity,
		// which then forces ERROR.
		setSeverity(severity);
		this.classifySeverity();
	}

	public boolean isTechinalError() {
		// True whenever a cause was passed, so the String-only constructors always report false.
		return getCause() != null;
	}

	public String getCodigoErro() {
		return codigoErro;
	}

	public void setCodigoErro(String codigoErro) {
		this.codigoErro = codigoErro;
	}

	/**
	 * Em algumas situações, apenas uma mensagem reduzida do erro é utilizada. Em
	 * caso de ausencia dessa mensagem, utilizar-se-á a mensagem "normal" do erro.
	 */
	public String getMensagemReduzida() {
		// Null only when no short message was set or the wrapped exception had a null message.
		if (this.mensagemReduzida == null) {
			return this.getMessage();
		} else {
			return this.mensagemReduzida;
		}
	}

	public void setMensagemReduzida(String mensagemReduzida) {
		this.mensagemReduzida = mensagemReduzida;
	}

	/**
	 * Método que retorna o obejto de resposta web, caso este exista.
	 */
	public TrSwCommonsWebResponse getWebResponse() {
		return this.trSwCommonsWebResponse;
	}

	public void setWebResponse(TrSwCommonsWebResponse trSwCommonsWebResponse) {
		this.trSwCommonsWebResponse = trSwCommonsWebResponse;
	}

	/**
	 * Gets the exception which generated the declare exception.
	 */
	public Exception getException() {
		// Returns null when there is no cause.
		return (Exception) getCause();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() {
		StringBuilder retorno = new StringBuilder();
		boolean enter = false;
		// The layout is "[Código X] ", then a newline, then "Erro: ...", with the newline only
		// when the code was printed.
		if (this.getCodigoErro() != null) {
			enter = true;
			retorno.append("[Código " + this.getCodigoErro() + "] ");
		}
		if (this.getMessage() != null) {
			if (enter) {
				retorno.append("\n");
			}
			retorno.append("Erro: " + this.getMessage());
		}

		// The signing data is appended only when all three values are present, even if there is no
		// message.
		if ((token != null) && (sign != null) && (signerDN != null)) {
			retorno.append(" Token:").append(token).append(" sign: ").append(sign).append(" signerDN: ")
					.append(signerDN);
		}

		// Reached only when the code, the message and the signing data are all missing.
		if (retorno.toString().isEmpty()) {
			return super.toString();
		}

		return retorno.toString();
	}

	private void classifySeverity() {

		// Only these two cause types raise severity to ERROR; other causes keep whatever severity
		// was set.
		if ((getCause() instanceof CertificateChoosingException) || (getCause() instanceof ConnectException)) {
			setSeverity(TrSwSeverityType.ERROR);
		}
	}

	public String getToken() {
		return this.token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getSign() {
		return this.sign;
	}

	public void setSign(String signId) {
		this.sign = signId;
	}

	public String getSignerDN() {
		return this.signerDN;
	}

	public void setSignerDN(String signerDN) {
		this.signerDN = signerDN;
	}

}
