/*
 * Builds the list of HTTP request actions for one navigation step, named by the constructor
 * argument, from two INI files held by the context. The URL INI section of that name holds
 * numbered keys such as "Step.1", "Step.2", each holding a JSON object with action, method and
 * log. For each key, the config INI supplies numbered parameter JSONs, resolved as onPage (read
 * from the current page), fixed (taken from the INI) or dynamic (taken from the batch-file section
 * or context fields). Each key becomes a Post with parameters or a Get. When the numbering runs
 * out, the list is merged into the context's actions and 0 is returned.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.AbstractAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.AbstractParam;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.Dynamic;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.Fixed;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.Get;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.OnPage;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.Post;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.enumeration.EnumWebNavigationUrl;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class WebLoadRequestAction extends AbstractWebAction<WebContext> {

	private static Logger logger = Logger.getLogger(WebLoadRequestAction.class);
	/**
	 * Step name: the section name in both INI files, the key prefix, and the switch selector for
	 * dynamic values.
	 */
	private String method;

	public WebLoadRequestAction(String method) {
		this.method = method;
	}

	/**
	 * Returns 0 only after the first missing URL key; every failure inside, including null
	 * sections and JSON errors, leaves as a WebNavigationException.
	 */
	@Override
	/**
	 * Monta a lista de requisicoes a partir das definicoes do ini de URLs
	 * e preenche os parametros de cada requisicao (onPage, fixed e dynamic).
	 */
	protected int doAction(WebContext navigationContext) throws WebNavigationException {

		setAcceptAllHttpStatus(true);

		try {
			Wini winiUrls = navigationContext.getIniUrls();
			String url = "";

			// Base URL precedence: an explicit context URL wins, else an environment of "prod"
			// (any case) picks section url-production, else url-training.
			if (navigationContext.getUrlSiscoserv() != null) {
				url = navigationContext.getUrlSiscoserv();
			} else if (navigationContext.getAmbiente().equalsIgnoreCase("prod")) {
				url = winiUrls.get("url-production", "url");
			} else {
				url = winiUrls.get("url-training", "url");
			}

			List<AbstractAction> actions = new ArrayList<AbstractAction>();

			int indexUrl = 1;
	
			// Each pass adds exactly one action. For example, with keys Step.1 and Step.2 present
			// and Step.3 absent, two actions are built and the third pass returns.
			while (true) {

				// A missing section gives null here, so the get on the next line throws and ends
				// up in the catch below.
				Profile.Section sectionsUrls = winiUrls.get(method);
				String sectionKey = method.concat(".".concat(String.valueOf(indexUrl)));

				String jsonToExecute = sectionsUrls.get(sectionKey);

				if (jsonToExecute == null) {

					// adicionar na lista de acoes existente...
					List<AbstractAction> acoesAnteriores = navigationContext.getActions();

					// A new list is stored as is, otherwise appended. ArrayList.addAll returns
					// false when nothing was added, so zero built actions on top of an existing
					// list throw.
					if (acoesAnteriores == null) {

						navigationContext.setActions(actions);

					} else {

						boolean adicionado = acoesAnteriores.addAll(actions);

						if (adicionado) {

							navigationContext.setActions(acoesAnteriores);

						} else {
							throw new WebNavigationException("Erro ao adicionar lista de acoes");
						}
					}

					return 0;
				}
			

				JSONObject o = new JSONObject(jsonToExecute);

				String action = o.isNull("action") ? null : o.getString("action");

				// StringBuilder appends the text "null" when action is absent from the JSON.
				String uri = new StringBuilder(String.valueOf(url)).append(action).toString();
				
				
				// na primeira url do login por certificado digital, remove o caractere da posicao 11
				if(method.equalsIgnoreCase(EnumWebNavigationUrl.LOGIN_CERTIFICATE_DIGITAL.getMethod()) && indexUrl ==1) {
					
					// Drops the character at index 11: for a joined URI "abcdefghijkXyz", comeco
					// is "abcdefghijk", fim is "yz", and the result is "abcdefghijkyz". A URI
					// shorter than 12 characters throws here.
					String comeco = uri.substring(0, 11);
					String fim = uri.substring(12);		
					
					uri = comeco.concat(fim);
					
				}
				
				

				// This local shadows the field: from here on, method is the HTTP verb, and
				// this.method is the step name.
				String method = o.isNull("method") ? null : o.getString("method");
				String log = o.isNull("log") ? null : o.getString("log");

				Wini winiConfig = navigationContext.getIniConfig();

				// Without a config section for the step, the request is built with no parameters.
				Profile.Section paramsConfig = winiConfig.get(this.method);
				List<AbstractParam> params = new ArrayList<AbstractParam>();

				if (paramsConfig != null) {
					int indexParam = 1;

					while (true) {
						
						// The key joins step, URL index and parameter index, e.g. "Step.2.3" for
						// the third parameter of the second URL. Reading stops at the first key
						// that is missing or empty.
						String param = this.method.concat(".".concat(String.valueOf(indexUrl))).concat(".".concat(String.valueOf(indexParam)));
						String jsonParamUrl = paramsConfig.get(param);
																	
						if (StringUtils.isEmpty(jsonParamUrl)) {
							break;
						}

						o = new JSONObject(jsonParamUrl);
						String key = o.isNull("key") ? null : o.getString("key");
						String value = o.isNull("value") ? null : o.getString("value");
						String type = o.isNull("type") ? null : o.getString("type");
						String contentType = o.isNull("contentType") ? null : o.getString("contentType");

						// recuperar o value do campo hidden da pagina anterior
						if ("onPage".equalsIgnoreCase(type)) {
							Document document = navigationContext.getDocument();
							String onPageValue = "";

							// The page is searched by element id first. A missing element throws
							// inside this try and is swallowed, leaving the value empty so that
							// the name lookup below runs.
							try {
								// tentar obter pelo id
								onPageValue = document != null ? document.getElementById(key).attr("value") : "";
							} catch (Exception e) {
							}

							try {
								if (StringUtils.isEmpty(onPageValue)) {

									// tentar obter pelo name
									String select = new StringBuilder("input[name=").append(key).append("]").toString();
									onPageValue = document != null ? document.select(select).attr("value") : "";
								}
							} catch (Exception e) {
							}

							logger.info("Recuperando parâmetro hidden da página com id ".concat(key.concat(" retornando valor ".concat(onPageValue))));
							// The page value is added even when neither lookup found anything and
							// it is empty.
							params.add(new OnPage("onPage", key, onPageValue, contentType));

						}

						// preencher com conteudo fixo e ja predefinido no ini
						if ("fixed".equalsIgnoreCase(type)){
							// The INI value is used unchanged.
							params.add(new Fixed("fixed", key, value, contentType));
						}
							

						// preencher com conteudo dinamico dos dados do arquivo lote ou criado em tempo de execucao
						if ("dynamic".equalsIgnoreCase(type)) {
							
							// For dynamic parameters, value is a placeholder whose text is
							// replaced inside the raw JSON by the resolved value. The JSON is then
							// parsed again.
							String valueApplication = "";
							
							Profile.Section sectionArquivoLote = navigationContext.getSectionALer();
							
							// Context counters become text suffixes for batch field names. For
							// example, value "x" with nbs number 2 looks up "x2".
							String numero_registro = String.valueOf(navigationContext.getNumero_registro());
							String numero_nbs = String.valueOf(navigationContext.getNumero_nbs());
							String numero_enq = String.valueOf(navigationContext.getNumero_enq()); 
							String numero_di_re = String.valueOf(navigationContext.getNumero_di_re());
							
							
							// Without a batch section, no replacement happens, and the placeholder
							// text itself is parsed below as the value.
							if(sectionArquivoLote != null) {

								// Keys named "id" mostly take the site id from the context. Other
								// keys read a batch field whose name is the placeholder plus a
								// counter suffix.
								switch (this.method) {

									case "AcessarRP_RF":

										if (key.equalsIgnoreCase("id")) {
											valueApplication = navigationContext.getIdSiteSiscoserv();
										
										} else {
											if (navigationContext.getClasseEmExecucao().equalsIgnoreCase("RetificarRP_RF")) {
												 // In the rectify flow, the suffix is the type
												 // identifier, not the record number.
												 valueApplication = sectionArquivoLote.get(value.concat("_").concat(navigationContext.getIdentificador_tipo()));
											} else {
												 valueApplication = sectionArquivoLote.get(value.concat("_").concat(numero_registro));
											}
										}

										break;

									case "AcessarRP_RFPorCNPJ":

										if (key.equalsIgnoreCase("id")) { 
											valueApplication = navigationContext.getIdSiteSiscoserv();
										} else {
											 valueApplication = sectionArquivoLote.get(value);
										}

										break;

									case "PrepararInclusaoRP_RF":
										valueApplication = navigationContext.getIdSiteSiscoserv();
										break;

									case "IncluirRP_RF":

										if (value.equalsIgnoreCase("data_fat")) {
											 valueApplication = sectionArquivoLote.get(value);
										} else {
											 valueApplication = sectionArquivoLote.get(value.concat(numero_nbs));
										}

										break;

									case "PrepararAlteracaoServico":

										if (key.equalsIgnoreCase("id")) {
											valueApplication = navigationContext.getIdSiteSiscoserv();
										} else if (key.equalsIgnoreCase("numeroTermoAditivo")) {
											valueApplication = navigationContext.getNumeroTermoAditivo();
										} 

										break;

									case "IncluirPrimeiroServico":
									case "IncluirOutroServico":
									case "AlterarServicoAditivo":
									case "AlterarServico":

										if (key.equalsIgnoreCase("codigoMoeda")) {
											 // The currency is read from a separate INI loaded by
											 // batch file name. For type "rp" and record 3, this
											 // reads key cod_moeda in section "RP_3".
											 Wini winiArquivoLote = IniUtils.loadWiniInstance("arquivo".concat(navigationContext.getNome_arquivo_lote()));
											 valueApplication = winiArquivoLote.get(navigationContext.getIdentificador_tipo().toUpperCase().concat("_").concat(numero_registro), "cod_moeda");
										} else if (key.equalsIgnoreCase("haEnquadramento")) {
											// Boolean context flags become the literal strings
											// "true" or "false".
											valueApplication = navigationContext.getHaEnquadramento() ? "true" : "false";
										} else if (key.equalsIgnoreCase("haVinculacaoRadio")) {
											valueApplication = navigationContext.getHaREouDI() ? "true" : "false";
										} else {
											valueApplication = sectionArquivoLote.get(value.concat(numero_nbs));
										}

										break;

									case "ExcluirDI":
										
										valueApplication = navigationContext.getIdSiteSiscoserv();
										break;

									case "ExcluirRE":

										valueApplication = navigationContext.getIdSiteSiscoserv();
										break;

									case "IncluirDI":

										// The suffix is the nbs number, an underscore, then the
										// DI/RE number. With nbs 1 and DI/RE 2, "x" reads "x1_2".
										valueApplication = sectionArquivoLote.get(value.concat(numero_nbs).concat("_" + String.valueOf(numero_di_re)));
										break;

									case "IncluirRE":

										valueApplication = sectionArquivoLote.get(value.concat(numero_nbs).concat("_" + String.valueOf(numero_di_re)));
										break;

									case "IncluirREouDI":

										valueApplication = sectionArquivoLote.get(value.concat(numero_di_re)) != null ? sectionArquivoLote.get(value.concat(numero_di_re)) : "";
										break;

									case "ExcluirREouDI":
										valueApplication = navigationContext.getIdSiteSiscoserv();
										break;

									case "ExcluirUltimoREouDI":
										valueApplication = navigationContext.getIdSiteSiscoserv();
										break;

									case "Enquadramentos":

										// Same pattern, using the enquadramento counter in place
										// of the DI/RE number.
										valueApplication = sectionArquivoLote.get(value.concat(numero_nbs).concat("_".concat(numero_enq)));
										break;

									case "EnquadramentosComRC":

										valueApplication = sectionArquivoLote.get(value.concat(numero_nbs).concat("_".concat(numero_enq)));
										break;

									case "ExcluirEnquadramento":

										 if (key.equalsIgnoreCase("id")) {
											valueApplication= navigationContext.getIdSiteSiscoserv(); 
										} else if (key.equalsIgnoreCase("numeroRC")) {
											 valueApplication = navigationContext.getRcEnquadramentoAExcluir();
										} 

										break;

									case "IncluirRP_RFFaseInicial":
									case "RetificarRP_RFFaseInicial":
									case "ExcluirRP_RFFaseInicial":

										valueApplication = sectionArquivoLote.get(value.concat(navigationContext.getIdentificador_tipo()));
										break;

									case "ProximaPaginaRegistro":

										valueApplication = navigationContext.getNumeroPagina();
										break;

									case "FinalizarExcluirRP_RF":

										// The invoice code from the batch file is mapped to a site
										// id. A code with no entry gives null, which becomes ""
										// below.
										String numeroRP_RF = sectionArquivoLote.get("cod_fat_sisc");
										valueApplication = navigationContext.getMapaDeIdDeFatura().get(numeroRP_RF);
										break;

									case "SelecionarFatura":

										numeroRP_RF = sectionArquivoLote.get("cod_fat_sisc");
										valueApplication = navigationContext.getMapaDeIdDeFatura().get(numeroRP_RF);
										break;

									case "IncluirRegistroFaseInicialB": 
									case "RetificarRegistroFaseInicial": 
									case "registroVO.temVinculacao":

										// "1" when tipo_vinc is present and non-empty, otherwise
										// "0".
										if (key.equalsIgnoreCase("registroVO.temVinculacao")) {
											
											 String tipoVinculacao = sectionArquivoLote.get("tipo_vinc") != null ?  sectionArquivoLote.get("tipo_vinc") : "";

											if (tipoVinculacao.isEmpty()) {
											 valueApplication = "0";
											} else {
											 valueApplication = "1";
											}

										} else {
											valueApplication =  sectionArquivoLote.get(value) != null ?  sectionArquivoLote.get(value) : "";
										}

										break;

									case "ProximaPaginaRP_PF":
										valueApplication = navigationContext.getNumeroPagina();
										break;

									case "ConsultarRP_RF":
									case "ConsultarRegistro":

										String classeEmExecucao = navigationContext.getClasseEmExecucao();

										// Only the ConsultarDados flow with key numeroRegistro
										// uses a per-record suffix.
										if (classeEmExecucao.equalsIgnoreCase("ConsultarDados") && key.equalsIgnoreCase("numeroRegistro")) {
											valueApplication = sectionArquivoLote.get(value.concat("_").concat(numero_registro));
										} else {
											valueApplication = sectionArquivoLote.get(value);
										}

										break;

									case "RetificarItemFatura":

										if (key.equalsIgnoreCase("id")) {
											valueApplication = navigationContext.getIdSiteSiscoserv();
										} else if (key.equalsIgnoreCase("dataFaturaServico")) {
											valueApplication = sectionArquivoLote.get(value);
										} else {
											valueApplication = sectionArquivoLote.get(value.concat(numero_nbs));
										}

										break;

									default:
										valueApplication =  sectionArquivoLote.get(value) != null ?  sectionArquivoLote.get(value) : "";
										break;
									}
								
							// Null is turned into "" because String.replace throws on a null
							// replacement.
							if(valueApplication == null) {
								valueApplication = "";
							}
							
							// escapar aspas para manter o JSON valido apos a substituicao
							if(valueApplication.contains("\"")) {
								valueApplication = valueApplication.replace("\"", "\\\"");
							}
							
							// This replaces every occurrence of the placeholder in the whole JSON
							// text, including any in the key.
							jsonParamUrl = jsonParamUrl.replace(value, valueApplication);
							
							// Undoes the first replacement when the placeholder is "num".
							// {"key":"num","value":"num"} with "12" becomes
							// {"key":"12","value":"12"}, then {"key":"num","value":"12"}.
							// replaceFirst reads valueApplication as a regex.
							if(value.equalsIgnoreCase("num")) {
								jsonParamUrl = jsonParamUrl.replaceFirst(valueApplication, "num");
							}
							
							}
						
							o = new JSONObject(jsonParamUrl);
							key = o.isNull("key") ? null : o.getString("key");
							value = o.isNull("value") ? null : o.getString("value");
							
							// An empty resolved value is dropped, except for
							// registroVO.nrIdentificacaoFiscal, which is always sent.
							if(!value.isEmpty()) {
								params.add(new Dynamic("dynamic", key, value, contentType));
							} else if(key.equals("registroVO.nrIdentificacaoFiscal")) {
								params.add(new Dynamic("dynamic", key, value, contentType));
							}						
						
						}
							

						indexParam++; // next param

					}

				}

				// Only the exact verb "POST" carries the parameters. Any other verb builds a Get,
				// and the resolved parameters are not used.
				if ("POST".equals(method)) {
					actions.add(new Post(uri, method, log, params));

				} else {
					actions.add(new Get(uri, method, log));
				}

				indexUrl++; // next url

			}

		} catch (Exception e) {
			// Here method is the field again, so the log names the step. Every failure is rethrown
			// with the same message.
			logger.error("Erro ao carregar parâmetros para a lista de ações (".concat(String.valueOf(method)).concat("): ").concat(e.toString()));
			throw new WebNavigationException("Erro ao adicionar lista de acoes");
		}

	}

}
