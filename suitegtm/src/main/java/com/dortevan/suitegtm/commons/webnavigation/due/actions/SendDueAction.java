/*
 * Registers a new DUE with the Portal Único from an XML file in the child workspace and records
 * the result in the child INI file. The file named by the XML_NAME parameter is transcoded from
 * ISO-8859-1 into a copy prefixed with UTF8-, which is then read back as the request body for
 * registrarDue. On success, the structured response is serialized to a file named after the
 * returned DUE number, and its fields are added to the RESPONSE section. On failure, error details
 * carried by a TrSwPortalUnicoContentError are recorded when present, and otherwise the exception
 * message is recorded. The action returns 0 on success and -1 on any failure.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.actions;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumConfig;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumParams;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumResponse;
import com.dortevan.suitegtm.commons.webnavigation.due.util.DUE;
import com.dortevan.suitegtm.commons.webnavigation.due.util.Utils;
import com.dortevan.suitegtm.commons.webnavigation.due.util.WebNavigationUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwExceptionUtils;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.crawler.util.TrSwCrawlerSerializaXmlUtils;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.core.TrSwPortalUnicoContentError;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseEnvioErro;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.response.TrSwPortaUnicoResponseRegistraDue;
import com.dortevan.suitegtm.legacy.integration.government.portalunico.service.TrSwPortalUnicoService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ini4j.Wini;

public class SendDueAction extends AbstractWebAction<WebContext> {

	private static Logger logger = Logger.getLogger(SendDueAction.class);

	@SuppressWarnings("resource")
	@Override
	protected int doAction(WebContext context) throws WebNavigationException {
		Wini wini = context.getChildWini();
		Utils utils = Utils.getInstance(wini);
		setAcceptAllHttpStatus(true);
		String xml= null;

		try {

			String xml_name = wini.get(EnumConfig.PARAMS.getTag(), EnumParams.XML_NAME.getTag());
			logger.debug("ARQUIVO XML: " + context.getChildWorkspaceFolder() + File.separator + xml_name);
			
			File source = new File(context.getChildWorkspaceFolder() + File.separator + xml_name);
			// The converted copy sits next to the source and is truncated and rewritten on each
			// run, while the source file is only read.
			File targetFinal = new File(context.getChildWorkspaceFolder() + File.separator + "UTF8-" + xml_name);
			
			

			// converte o XML de ISO-8859-1 para UTF-8
			try {
				BufferedReader br =  new BufferedReader( new InputStreamReader(new FileInputStream(source), Charsets.ISO_8859_1) );
		        BufferedWriter bw = new BufferedWriter( new OutputStreamWriter( new FileOutputStream(targetFinal), Charsets.UTF_8 ) );
		        // Copies in chunks of 16384 chars. Decoding with ISO-8859-1 cannot fail because
		        // every byte maps to one character, so each source byte becomes one char that is
		        // then re-encoded as UTF-8.
		        char[] arr = new char[16384];
		        int read = 0;
		        while( (read=br.read(arr))!= -1 ){
		            bw.write(arr,0,read);    
		        }
		        bw.close();
		        br.close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// Rethrown so the outer catch replaces it with the generic user-facing message and
				// returns -1.
				throw e;
			}
			
			xml = FileUtils.readFileToString(targetFinal, Charsets.UTF_8);
			logger.debug("CONTEUDO XML: " + xml);			
		} catch (Exception e) {
			utils.addError("Não foi possível recuperar o conteúdo do XML da " + DUE.GET_NAME
					+ " para envio ao Portal Único. Por favor, tente novamente mais tarde.");
			return -1;
		}
		
		logger.debug("Inicializando serviço do Portal Unico");
		TrSwPortalUnicoService trSwPortalUnicoService = context.getPortalUnicoService();
		
		// An empty source file yields an empty string here and goes to the not-found branch below,
		// just like a null value.
		if (!StringUtils.isEmpty(xml)) {
			try {
				TrSwCommonsWebResponse trSwCommonsWebResponse = trSwPortalUnicoService.registrarDue(xml);
				TrSwPortaUnicoResponseRegistraDue trSwPortaUnicoResponseRegistraDue = (TrSwPortaUnicoResponseRegistraDue) trSwCommonsWebResponse
						.getBody().getStrucuteredResponse();

				String xmlRetorno = TrSwCrawlerSerializaXmlUtils.objetoToXml(trSwPortaUnicoResponseRegistraDue);

				String due = trSwPortaUnicoResponseRegistraDue.getDue();
				String chaveAcesso = trSwPortaUnicoResponseRegistraDue.getChaveDeAcesso();
				String ruc = trSwPortaUnicoResponseRegistraDue.getRuc();
				String cpf = trSwPortaUnicoResponseRegistraDue.getCpf();
				String cnpj = trSwPortaUnicoResponseRegistraDue.getCnpj();
				String date = trSwPortaUnicoResponseRegistraDue.getDate();

				// A null DUE number becomes the file name null.xml through string concatenation,
				// and the same name is recorded as xml_response.
				WebNavigationUtils.writeStr2File(xmlRetorno, context.getChildWorkspaceFolder().getPath(), due + ".xml");

				wini.add(EnumConfig.RESPONSE.getTag(), "xml_response", due + ".xml");
				if (!StringUtils.isEmpty(due)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DUE.getTag(), due);
				}
				if (!StringUtils.isEmpty(ruc)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.RUC.getTag(), ruc);
				}
				// CPF takes precedence over CNPJ, and only one of them is stored under the
				// DOCUMENT key.
				if (!StringUtils.isEmpty(cpf)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DOCUMENT.getTag(), cpf);
				} else if (!StringUtils.isEmpty(cnpj)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DOCUMENT.getTag(), cnpj);
				}
				if (!StringUtils.isEmpty(date) && !StringUtils.isEmpty(date)) {
					// Reformats the portal's yyyy-MM-dd HH:mm:ss timestamp to dd/MM/yyyy HH:mm:ss.
					// A value in another format throws ParseException, which lands in the catch
					// below. By then the response file and the earlier messages are already
					// written, yet the action returns -1.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date d = sdf.parse(date);
					sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					date = sdf.format(d);
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.DATE.getTag(), date);
				}

				if (!StringUtils.isEmpty(chaveAcesso)) {
					utils.addMessage(EnumConfig.RESPONSE.getTag(), EnumResponse.CHAVE_ACESSO.getTag(), chaveAcesso);
				}
				logger.info("[SendDue] - Realizado com sucesso");
				// Reached only after every non-empty response field has been recorded.
				return 0;
			} catch (Exception e) {
				// Set as soon as any portal-specific message is recorded. If it stays false, the
				// raw exception message is recorded instead.
				boolean localizouErro = false;

				// busca o exceção associada
				Throwable trSwPortalUnicoContentError = TrSwExceptionUtils.getCauseSpecificThrowable(e,
						TrSwPortalUnicoContentError.class);
				// The helper returns null when no TrSwPortalUnicoContentError is linked to the
				// exception, and that case skips straight to the fallback.
				if (trSwPortalUnicoContentError != null) {
					// captura o conteudo de erro do portal unico
					TrSwCommonsWebResponse response = ((TrSwPortalUnicoContentError) trSwPortalUnicoContentError).getWebResponse();
					// The class is compared with equals, so only a body of exactly
					// TrSwPortaUnicoResponseEnvioErro is read. A subclass or any other response
					// type falls back to the exception message.
					if (response != null && response.getBody() != null
							&& response.getBody().getStrucuteredResponse() != null
							&& TrSwPortaUnicoResponseEnvioErro.class
									.equals(response.getBody().getStrucuteredResponse().getClass())) {
						// resultado de portal unico de erro
						TrSwPortaUnicoResponseEnvioErro retornoErro = (TrSwPortaUnicoResponseEnvioErro) response
								.getBody().getStrucuteredResponse();
						if (retornoErro.getMessage() != null && !retornoErro.getMessage().isEmpty()) {
							logger.error(retornoErro.getMessage());
							utils.addError(retornoErro.getMessage());
							localizouErro = true;
						}
						// Detail entries are added after the top-level message, so both can appear
						// together. Each entry's complete message goes to the log, while only its
						// short message is recorded as an error.
						if (retornoErro.getDetail() != null && retornoErro.getDetail().getError() != null) {
							for (TrSwPortaUnicoResponseEnvioErro erro : retornoErro.getDetail().getError()) {
								logger.error(erro.getCompleteMessage());
								utils.addError(erro.getMessage());
								localizouErro = true;
							}
						}
					}
				}
				if (!localizouErro) {
					logger.error(e.getMessage(), e);
					utils.addError(e.getMessage());
				}
				return -1;
			}
		}else {
			logger.error("O arquivo .xml não foi encontrado.");
			utils.addError("O arquivo .xml não foi encontrado.");
			return -1;
		}


	}

}
