/*
 * Looks up the diagnosis of an import licence on the Siscomex web site and writes the outcome back
 * into the child workspace's ini file. doAction reads a transmission number from the ini, or an
 * identification if there is no number, and posts the matching diagnosis form. It saves every
 * fetched page as HTML in the workspace folder and reads result cells from the returned page by
 * CSS path. When the identification search yields no number, it takes one from the request line
 * and chains a fresh run; if that also fails, it requeues itself after 15 seconds, counted per
 * workspace folder in a static map, up to MAX_TENTATIVAS times. On success it chains
 * ConsultLicenseImportAction; otherwise it copies the page's error lines into a LISTA_ERRO
 * section.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.li;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebActionThread;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;
import com.dortevan.suitegtm.legacy.commons.utils.TrSwFileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

public class ConsultLicenseImportDiagnosisAction extends AbstractWebAction<SiscomexWebContext> {

	/**
	 * Sent as the value of form fields that this action posts but leaves blank.
	 */
	private static final String EMPTY = "";
	/**
	 * Assigned at the start of each doAction call from the current thread's name, so log lines go
	 * to that thread's logger.
	 */
	private Logger logger = null;
	private SiscomexWebElement element = SiscomexWebElement.getInstance();
	// retry counter per workspace folder
	private static HashMap<String,Integer> controleDeTentativas = new HashMap<String,Integer>();
	/**
	 * Upper bound on scheduled retries per workspace folder: podeTentarNovamente allows counts 1
	 * to 10 and refuses the 11th.
	 */
	private static int MAX_TENTATIVAS = 10;
	
	/**
	 * Read once when each instance is built, so a chained or requeued run, which always uses a new
	 * instance, reads the setting again.
	 */
	boolean exibeDialog = ExibeDialog.getExibeDialog();

	/**
	 * Returns 0 when the diagnosis was read or another run was chained or queued, and -1 after
	 * recording an error through util.
	 */
	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {
		//diminui a quantidade de processos em execucao
		SiscomexWebContext.subtractQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());
		
		// recuperando a thread correta
		logger = LogManager.getLogger(Thread.currentThread().getName());

		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, true);

		setAcceptAllHttpStatus(true);
		Wini wini = navigationContext.getChildWini();
		// Without the ini there is nowhere to read the keys from or write results to, so the
		// action stops with -1.
		if (wini == null) {
			String message = "Não foi possível recuperar o arquivo.ini";
			util.addError(message);
			logger.error("[LI-DIAGNOSTICO] Não foi possível recuperar o arquivo.ini");

			return -1;
		}

		logger.debug("[DIAGNOSTICO] Path do zip: " + navigationContext.getChildWini());

		String numberTransmission = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(),
				Property.NUM_TRANSMISSAO_INI_KEY.getValue());
		String identificationLi = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(),
				"IDENTIFICACAO_LI");
		logger.debug("Número da identificação: " + identificationLi);

		Document document = null;
		String retNumberTransmission = null;
		List<NameValuePair> formParameters = new ArrayList<>();

		// A stored transmission number lets the site be queried directly with formType 0;
		// otherwise the identification list search with formType 1 is used.
		if (StringUtils.isNotEmpty(numberTransmission)) {

			if(exibeDialog)
				DialogThreads.setMessage(navigationContext.getThreadNumber(),
						"Consultando diagnóstico LI " + numberTransmission + " (transmissão)");

			logger.debug("[DIAGNOSTICO] Acessando tela de consulta de diagnóstico. Número de transmissão: "
					+ numberTransmission);
			get(WebSolution.MAIN_URL + "li_web-7/liweb_menu_diagnostico_li.do");
			// The menu page is fetched and saved before the form is posted; saved file names are
			// the current time in milliseconds plus .html.
			String nomeArquivoHTML = String.valueOf(new Date().getTime()) + ".html";
			logger.debug("[DIAGNOSTICO] Salvando resultado em " + nomeArquivoHTML);
			TrSwFileUtils.writeStr2File(getResponseContent(),
					navigationContext.getChildWorkspaceFolder().getAbsolutePath(), nomeArquivoHTML);

			logger.debug("[DIAGNOSTICO] Realizando consulta de diagnóstico. Número de transmissão: " + numberTransmission);

			formParameters.add(new BasicNameValuePair("numeroTransmissaoDiagnosticoExterno", numberTransmission));
			formParameters.add(new BasicNameValuePair("idLI", EMPTY));
			formParameters.add(new BasicNameValuePair("formType", "0"));

			post(WebSolution.MAIN_URL + "li_web-7/liweb_diagnostico_li.do", util.getBuilder(formParameters));

			document = getResponseDocument();
			nomeArquivoHTML = String.valueOf(new Date().getTime()) + ".html";
			logger.debug("[DIAGNOSTICO] Salvando resultado em " + nomeArquivoHTML);
			TrSwFileUtils.writeStr2File(getResponseContent(),
					navigationContext.getChildWorkspaceFolder().getAbsolutePath(), nomeArquivoHTML);

			logger.debug("[DIAGNOSTICO] Verificando se a busca está ok...");
			logger.debug("Buscando Numero de Transmissao em: #box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(1) > th:nth-child(2)");
			// Row 1, column 2 of the result table; if this is empty, the check further down ends
			// the action with -1.
			retNumberTransmission = element.getValueByCssPath(document,
					"#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(1) > th:nth-child(2)");

		} else {

			if(exibeDialog)
				DialogThreads.setMessage(navigationContext.getThreadNumber(),
						"Consultando diagnóstico LI " + identificationLi + " (identificação)");

			get(WebSolution.MAIN_URL + "li_web-7/liweb_menu_diagnostico_li.do");
			String nomeArquivoHTML = String.valueOf(new Date().getTime()) + ".html";
			logger.debug("[DIAGNOSTICO] Salvando resultado em " + nomeArquivoHTML);
			TrSwFileUtils.writeStr2File(getResponseContent(),
					navigationContext.getChildWorkspaceFolder().getAbsolutePath(), nomeArquivoHTML);

			identificationLi = util.removeFormatting(identificationLi);

			formParameters.add(new BasicNameValuePair("idDeclaracao", identificationLi));
			formParameters.add(new BasicNameValuePair("cnpjImportador", EMPTY));
			formParameters.add(new BasicNameValuePair("cpfImportador", EMPTY));
			formParameters.add(new BasicNameValuePair("cpfUsuario", EMPTY));
			formParameters.add(new BasicNameValuePair("dataInicial", EMPTY));
			formParameters.add(new BasicNameValuePair("dataFinal", EMPTY));
			formParameters.add(new BasicNameValuePair("formType", "1"));

			post(WebSolution.MAIN_URL + "li_web-7/liweb_lista_diagnostico_li.do", util.getBuilder(formParameters),true);

			document = getResponseDocument();
			nomeArquivoHTML = String.valueOf(new Date().getTime()) + ".html";
			logger.debug("[DIAGNOSTICO] Salvando resultado em " + nomeArquivoHTML);
			TrSwFileUtils.writeStr2File(getResponseContent(),
					navigationContext.getChildWorkspaceFolder().getAbsolutePath(), nomeArquivoHTML);

			retNumberTransmission = element.getValueByCssPath(document,
					"#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(1) > th:nth-child(2)");
			
			// The list search may not fill this cell; the number is then looked for in the request
			// line of the last request.
			if(StringUtils.isEmpty(retNumberTransmission))
			{
				// Any exception in this block, from reading the request line, substring, store or
				// chaining, is dropped, and control goes on to the empty check below with whatever
				// retNumberTransmission holds at that point.
				try
				{
					String location = getRequest().getRequestLine().toString();

					// the transmission number may come in the redirected request line
					if(location.indexOf("numeroProtocolo")>0){
						 // Skips the 15 characters of numeroProtocolo and the one after it, then
						 // takes exactly 10 characters; e.g. with numeroProtocolo at index 20, the
						 // value is characters 36 to 45.
						 int indexOf = location.indexOf("numeroProtocolo") + 16;
						 retNumberTransmission = location.substring(indexOf, indexOf + 10);

						// Saving the number under the LI section means a run that reads this ini
						// afterwards goes through the transmission-number branch.
						wini.add(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(),
								Property.NUM_TRANSMISSAO_INI_KEY.getValue(), retNumberTransmission);
						wini.store();

						// Each parameter section that is present gets the new number, has NUM_LI
						// and DATA_REGISTRO cleared and its status set to 01, and is stored at
						// once.
						if (wini.containsKey(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue())) {
							wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(),
									"NUM_TRANSMISSAO", retNumberTransmission);
							wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), "NUM_LI", null);
							wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), "DATA_REGISTRO", null);
							wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), Property.STATUS_INI_KEY.getValue(), "01");
							wini.store();
						}

						if (wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())) {
							wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(),
									"NUM_TRANSMISSAO", retNumberTransmission);
							wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), "NUM_LI", null);
							wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), "DATA_REGISTRO", null);
							wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.STATUS_INI_KEY.getValue(), "01");
							wini.store();
						}				
						
				        // Chains a new instance to read the diagnosis by the number just saved;
				        // this run then ends with 0.
				        chainAction(new ConsultLicenseImportDiagnosisAction());  // vai buscar o status
						return 0;
						
					}
					else
					{
						logger.info("[DIAGNOSTICO] - Não foi possivel localizar o Número de Transmissão na resposta do Diagnóstico da LI (aguardando 15 segundos antes de consultar novamente).");
						// podeTentarNovamente counts this attempt for the workspace folder path
						// before comparing the total with MAX_TENTATIVAS.
						if(podeTentarNovamente(navigationContext.getChildWorkspaceFolder().getAbsolutePath()))
						{
							// Adds back the process count taken at entry, since the queued run
							// subtracts it again when it starts.
							SiscomexWebContext.addQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder()); // coloado em espera			
							// Queues a fresh instance with the same context and a delay of 15000,
							// matching the 15 seconds in the log line.
							WebSolution.putRequest(new SiscomexWebActionThread(new ConsultLicenseImportDiagnosisAction(), navigationContext, 15000));
							return 0;
						}
						else
						{
							logger.info("[DIAGNOSTICO] - Já foram feitas " + MAX_TENTATIVAS + " tentativas de recuperação do Número de Transmissão. Tentativas encerradas.");
							util.addError("Foram feitas " + MAX_TENTATIVAS +" tentativas de recuperação do Número de Transmissão da LI sem sucesso ao consultar o diagnóstico pela identificação " + identificationLi + ".");
							return -1;
						}
					}
					
				}catch (Exception e) {
				}
				
			}
			
		}

		// Reached with an empty number from the transmission branch, or when the block above
		// failed before setting one.
		if (StringUtils.isEmpty(retNumberTransmission)) {
			logger.debug("Numero de Transmissao nao localizado");

			String message = "Não foi possível realizar a busca do diagnostico da LI, número de transmissão não encontrado.";
			util.addError(message);
			return -1;
		}

		logger.debug("[DIAGNOSTICO] Busca OK...");

		logger.debug("[DIAGNOSTICO] Recuperando dados do site...");

		if(exibeDialog)
			DialogThreads.setMessage(navigationContext.getThreadNumber(), "Recuperando dados do site");

		// Reads the same cell again with dashes removed, e.g. 12345-6789 becomes 123456789.
		retNumberTransmission = element.getValueByCssPath(document,
				"#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(1) > th:nth-child(2)");
		retNumberTransmission = retNumberTransmission.replaceAll("-", "");
		logger.debug("Número da transmissão recuperada do site: " + retNumberTransmission);
		
		String retIdentificationRequestLi = element.getValueByCssPath(document,
				"#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(2) > th:nth-child(2)");
		logger.debug("[DIAGNOSTICO] Identificação da LI recuperada do site: : " + retIdentificationRequestLi);
		
		String numberLi = element.getValueByCssPath(document,
				"#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(3) > th:nth-child(2) > b");
		// Slashes and dashes are dropped, so 12/3456789-0 becomes 1234567890.
		numberLi = numberLi.replaceAll("/", "");
		numberLi = numberLi.replaceAll("-", "");
		logger.debug("[DIAGNOSTICO] Número da LI recuperada do site: : " + numberLi);

		String registerDate = element.getValueByCssPath(document,
				"#box > div > fieldset:nth-child(2) > table > tbody > tr:nth-child(4) > th:nth-child(2)");
		logger.debug("[DIAGNOSTICO] Data de registro recuperada do site: : " + registerDate);

		// Wini is a map of sections, so containsKey tests whether that section exists; results go
		// only into sections already present, and status 01 is written here before the success
		// check, which may overwrite it.
		if (wini.containsKey(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue())) {
			wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), "NUM_TRANSMISSAO",
					retNumberTransmission);
			wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), "NUM_LI", numberLi);
			wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), "DATA_REGISTRO",
					registerDate);
			wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), Property.STATUS_INI_KEY.getValue(),
					"01");
		}

		if (wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())) {
			wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), "NUM_TRANSMISSAO",
					retNumberTransmission);
			wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), "NUM_LI", numberLi);
			wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), "DATA_REGISTRO",
					registerDate);
			wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.STATUS_INI_KEY.getValue(),
					"01");
		}

		final String MESSAGE_SUCCESS = "LI registrada com sucesso";

		String message = element.getValueByCssPath(document,
				"#box > div > fieldset:nth-child(3) > table > tbody > tr > td > b");

		// Compared ignoring case with the text in fieldset 3; any other text, an empty cell
		// included, takes the error branch.
		if (MESSAGE_SUCCESS.equalsIgnoreCase(message)) {

			// NUM_LI is set in the LI section only around chainAction and removed before the final
			// store, so the file written at the end of this run does not keep it.
			wini.put(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.NUM_LI_INI_KEY.getValue(), numberLi);

			chainAction(ConsultLicenseImportAction.class);

			wini.remove(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(), Property.NUM_LI_INI_KEY.getValue());

		} else {

			String prefix = "LINHA";
			String cssPath = "#box > div > fieldset.errodiagborda > table > tbody > tr > td";
			// Collects the error cells, keyed with the LINHA prefix, into a map that the loop
			// below copies entry by entry into a new LISTA_ERRO section.
			HashMap<String, String> errors = element.getValueByCssPath(document, cssPath, prefix);

			Profile.Section section = wini.add("LISTA_ERRO");

			for (Iterator<Map.Entry<String, String>> it = errors.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> error = it.next();
				section.add(error.getKey().toString(), error.getValue());
			}

			// On failure only the status changes to -1; the number, LI number and date written
			// above stay in the section.
			if (wini.containsKey(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue())) {
				wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), Property.STATUS_INI_KEY.getValue(),
						"-1");
			}

			if (wini.containsKey(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue())) {
				wini.put(Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(), Property.STATUS_INI_KEY.getValue(),
						"-1");
			}
		}

		// Writes every change made in this run; a failure here is reported as a
		// WebNavigationException rather than a return code.
		try {
			wini.store();
		} catch (Exception e) {
			throw new WebNavigationException("[DIAGNOSTICO] Erro ao tentar gravar retorno da consulta de LI");
		}

		return 0;
	}

	/**
	 * Counts one attempt for the given key, the workspace folder path, and returns true while the
	 * count is at most MAX_TENTATIVAS; a new key starts at 0 and becomes 1. The map is static, so
	 * counts are shared by all instances and outlive each run.
	 */
	private boolean podeTentarNovamente(String text)
	{
		if(!controleDeTentativas.containsKey(text))
		{
			controleDeTentativas.put(text,0);
		}
		
		controleDeTentativas.put(text,controleDeTentativas.get(text)+1);
		
		return controleDeTentativas.get(text) <= MAX_TENTATIVAS;
		
	}
	
}
