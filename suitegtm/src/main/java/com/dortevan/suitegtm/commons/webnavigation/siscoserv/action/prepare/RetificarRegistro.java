/*
 * Drives the "RET" operation over the records of a batch INI file whose type comes from the
 * context's identificador_tipo. For each record it runs an initial phase, then for every NBS item
 * it reopens the service, deletes the previous enquadramentos and adds the new ones. When
 * versaoSiscoserv is "nova" it replaces RE and DI entries per item; when it is "antiga" it
 * replaces them once per record after all items. Counters are instance fields so the helper
 * methods and obtemLinhaASerGravada can read the current record, item and entry. Errors inside one
 * record are recorded and the loop continues. Errors outside the loop are recorded and rethrown,
 * and the outer finally always clears the context.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration.ComprimeArquivosHtmlNoZip;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception.SessaoExpirouException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.ManipulaEnquadramentosHelper;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.Utils;

import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

public class RetificarRegistro extends OperacaoBasica {
	private static Logger logger = Logger.getLogger(RetificarRegistro.class);

	private final int TAMANHO_RETORNO = 11;
	/**
	 * Every counter starts at 1. contador_nbs, contador_enq, contador_re and contador_di are reset
	 * to 1 after each item. contador_registros advances after each record.
	 */
	private int contador_registros, contador_nbs, contador_enq, contador_di_re, contador_re, contador_di;

	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {

		try {

			navigationContext.setClasseEmExecucao(RetificarRegistro.class.getSimpleName());
			navigationContext.setOperacao("RET");
			// The section names use the upper-cased type, while the keys at the quant_ and qtde_
			// lookups use it as given. For example, "ras" gives sections RAS_1, RAS_1_NBS and
			// RAS_1_DI.
			navigationContext.setRegistro(navigationContext.getIdentificador_tipo().toUpperCase());

			this.nomeArquivoLote = navigationContext.getNome_arquivo_lote();

			String tipoArquivo = navigationContext.getIdentificador_tipo();

			String versaoSiscoserv = navigationContext.getVersaoSiscoserv();

			// Only "ras", in any case, maps to "di"; every other type maps to "re". The result
			// picks the qtde_ keys and the section suffix used for the old-version entries.
			String tipoREouDI = tipoArquivo.equalsIgnoreCase("ras") ? "di" : "re";

			Wini winiArquivoLote = IniUtils.loadWiniInstance("arquivo".concat(this.nomeArquivoLote));

			int qtd_registros = Integer.parseInt(winiArquivoLote.get("QUANTIDADE", "quant_".concat(tipoArquivo)));

			contador_registros = 1;
			contador_nbs = 1;
			contador_enq = 1;
			contador_di_re = 1;
			contador_re = 1;
			contador_di = 1;

			navigationContext.setNumeroTermoAditivo("0");

			while (contador_registros <= qtd_registros) {
				try {
					String globalPath = navigationContext.getGlobalHtmlFolderPath();
					String localFolderName = navigationContext.getRegistro() + "_" + contador_registros;
					String localPath = globalPath + "/" + localFolderName;
					Utils.criaDiretorio(localPath);
					navigationContext.setLocalHtmlFolderPath(localPath);
					navigationContext.setNumero_registro(contador_registros);
					int qtd_nbs = Integer.parseInt(winiArquivoLote.get(
							navigationContext.getRegistro().concat("_").concat(String.valueOf(contador_registros))
							, "qtde_nbs"));
					int qtd_di_re = 0;
					// qtd_di_re is read only for the "antiga" version and otherwise stays 0. Its
					// only use is the "antiga" block after the item loop.
					if (navigationContext.getVersaoSiscoserv().equalsIgnoreCase("antiga")) {
						qtd_di_re = Integer.parseInt(winiArquivoLote.get(
								navigationContext.getRegistro().concat("_").concat(String.valueOf(contador_registros))
								, "qtde_".concat(tipoREouDI)));
					}

					// The record's main section is active for the initial phase. The loop then
					// switches to the <REG>_n_NBS section, and it is set back before
					// FinalizarRegistro.
					navigationContext.setSectionALer(winiArquivoLote.get(navigationContext.getRegistro()
							.concat("_").concat(String.valueOf(contador_registros))));
					this.chainAction(new WebLoadRequestAction("RetificarRegistroFaseInicial"));

					navigationContext.setNumero_nbs(contador_nbs);
					
					while (contador_nbs <= qtd_nbs) {
						// Both flags are reset for each item so a value from the previous item
						// never carries over.
						navigationContext.setHaEnquadramento(false);
						navigationContext.setHaREouDI(false);
						navigationContext.setNumero_nbs(contador_nbs);

						Profile.Section sectionNbs = winiArquivoLote.get(
								navigationContext.getRegistro().concat("_").concat(String.valueOf(contador_registros)
								.concat("_").concat("NBS")));

						navigationContext.setSectionALer(sectionNbs);
						String idSiteSiscoserv = navigationContext.getSectionALer()
								.get("id_nbs_".concat(String.valueOf(contador_nbs)));

						// O arquivo numera a partir de 1; o site, a partir de 0
						idSiteSiscoserv = String.valueOf((Integer.parseInt(idSiteSiscoserv) - 1));

						navigationContext.setIdSiteSiscoserv(idSiteSiscoserv);

						this.chainAction(new WebLoadRequestAction("PrepararAlteracaoServico"));
						this.chainAction(new WebExecuteRequestAction());

						// The previous enquadramentos are removed before the new ones are added.
						// The qtde_enq_ant_k key must exist, otherwise the record fails with an
						// error.
						excluiEnquadramentos(navigationContext);
						
						int qtd_enq = Integer.valueOf(
								navigationContext.getSectionALer().get("qtde_enq_".concat(String.valueOf(contador_nbs))));

						// The enquadramento list is loaded only when there is something to add. It
						// is kept across records until the outer finally clears it.
						if (qtd_enq > 0) {
							validaListaEnquadramento(navigationContext);
							navigationContext.setHaEnquadramento(true);
						}

						// incluiEnquadramento reads contador_enq from the field to pick
						// enq_<item>_<entry>.
						while (contador_enq <= qtd_enq) {
							navigationContext.setNumero_enq(contador_enq);
							incluiEnquadramento(navigationContext);
							contador_enq++;
						}

						// In the new version, existing RE and DI entries are cleared per item.
						// Then quant_mt_re_k REs and quant_mt_di_k DIs are added; both loops
						// report their position through setNumero_di_re.
						if (versaoSiscoserv.equalsIgnoreCase("nova")) {
							excluiREeDi();
							int qtd_re = Integer
									.valueOf(navigationContext.getSectionALer().get("quant_mt_re_".concat(String.valueOf(contador_nbs))));
							int qtd_di = Integer
									.valueOf(navigationContext.getSectionALer().get("quant_mt_di_".concat(String.valueOf(contador_nbs))));
							if (qtd_re > 0 || qtd_di > 0) {
								navigationContext.setHaREouDI(true);
							}

							while (contador_re <= qtd_re) {
								navigationContext.setNumero_di_re(contador_re);
								this.chainAction(new WebLoadRequestAction("IncluirRE"));
								contador_re++;
							}

							while (contador_di <= qtd_di) {
								navigationContext.setNumero_di_re(contador_di);
								this.chainAction(new WebLoadRequestAction("IncluirDI"));
								contador_di++;
							}
						}

						// The counters are reset after AlterarServico so the next item's
						// enquadramentos, REs and DIs start again at 1.
						this.chainAction(new WebLoadRequestAction("AlterarServico"));
						contador_enq = 1;
						contador_di_re = 1;
						contador_re = 1;
						contador_di = 1;
						contador_nbs++;
					}

					// In the old version, RE or DI entries are handled once per record, after all
					// items. The <REG>_n_DI or <REG>_n_RE section becomes active, the previous
					// entries are deleted, and then qtd_di_re entries are added.
					if (versaoSiscoserv.equalsIgnoreCase("antiga")) {
						this.chainAction(new WebLoadRequestAction("FinalizarNegocio"));
						navigationContext.setSectionALer(winiArquivoLote.get(
								navigationContext.getRegistro().concat("_").concat(String.valueOf(contador_registros)
								.concat("_").concat(tipoREouDI.toUpperCase()))));

						String qtdeReDiAnterior = winiArquivoLote.get(
								navigationContext.getRegistro().concat("_").concat(String.valueOf(contador_registros))
								, "qtde_".concat(tipoREouDI).concat("_ant"));
						excluiTodosREouDI(navigationContext, qtdeReDiAnterior, tipoREouDI);
						while (contador_di_re <= qtd_di_re) {
							navigationContext.setNumero_di_re(contador_di_re);
							this.chainAction(new WebLoadRequestAction("IncluirREouDI"));
							contador_di_re++;
						}
					}
					navigationContext.setSectionALer(
							winiArquivoLote.get(navigationContext.getRegistro().concat("_").concat(String.valueOf(contador_registros))));
					this.chainAction(new WebLoadRequestAction("FinalizarRegistro"));	
					this.chainAction(new WebExecuteRequestAction());
					// This must run before the finally block increments contador_registros,
					// because obtemLinhaASerGravada reads that counter.
					gravaRegistroNoArquivoDeRetorno(navigationContext);
				} catch (Exception e) {
					logger.error(e.getMessage());
					gravaErroNoArquivoDeRetorno(navigationContext, e.getMessage());
					if (e instanceof SessaoExpirouException) {
						verificaSeParaOuContinuaExecucao(navigationContext);
					}
				} finally {
					navigationContext.setActions(null);
					contador_nbs = 1;
					contador_enq = 1;
					contador_di_re = 1;
					contador_re = 1;
					contador_di = 1;
					contador_registros++;
				}
			}
			return 0;
		} catch (Exception e) {
			logger.error(e.getMessage());
			gravaErroNoArquivoDeRetorno(navigationContext, e.getMessage());
			throw new WebNavigationException(e.getMessage());
		} finally {
			// This runs on both success and failure. Clearing the enquadramento list makes the
			// next run reload it.
			navigationContext.setActions(null);
			navigationContext.setListaEnquadramentos(null);
			if(navigationContext.isUsaHtmlLog() == true) {
				this.chainAction(new ComprimeArquivosHtmlNoZip(navigationContext.getGlobalHtmlFolderPath()));
			}
		}
	}

	/**
	 * Walks num_<x>_1, num_<x>_2, and so on until a key is missing; qtdeReDiAnterior only decides
	 * whether to start. Each value loses its first character and keeps only its digits, so "A12.3"
	 * becomes "123". Every entry except the last chains ExcluirREouDI, and the last chains
	 * ExcluirUltimoREouDI.
	 */
	public void excluiTodosREouDI(WebContext navigationContext, String qtdeReDiAnterior, String tipoREouDI) throws WebNavigationException {
		Profile.Section sectionReDi = navigationContext.getSectionALer();
		String num, id;
		if (Integer.valueOf(qtdeReDiAnterior) > 0) {

			int cont = 1;
			num = sectionReDi.get("num_".concat(tipoREouDI.concat("_").concat(String.valueOf(cont))));
			while (num != null) {
				num = num.substring(1);
				id = num.replaceAll("[^0-9]", "");
				navigationContext.setIdSiteSiscoserv((id));
				cont++;
				num = sectionReDi.get("num_".concat(tipoREouDI.concat("_").concat(String.valueOf(cont))));
				if (num == null) {
					this.chainAction(new WebLoadRequestAction("ExcluirUltimoREouDI"));
				} else {
					this.chainAction(new WebLoadRequestAction("ExcluirREouDI"));
				}
			}
		}

	}

	/**
	 * Looks up enq_<item>_<entry>, for example enq_2_3 for the third entry of the second item, in
	 * the loaded list. An unknown value aborts the record, and an inRc of "S" in any case selects
	 * EnquadramentosComRC.
	 */
	private void incluiEnquadramento(WebContext navigationContext) throws WebNavigationException {
		String valorEnquadramento = navigationContext.getSectionALer()
				.get("enq_".concat(String.valueOf(contador_nbs)).concat("_".concat(String.valueOf(contador_enq))));

		String inRC = ManipulaEnquadramentosHelper.getInRcEnquadramentoPorValor(navigationContext.getListaEnquadramentos(),
				valorEnquadramento);

		if (inRC == null) {
			throw new WebNavigationException("Enquadramento inválido.");
		}

		if (inRC.equalsIgnoreCase("S")) {
			this.chainAction(new WebLoadRequestAction("EnquadramentosComRC"));
		} else {
			this.chainAction(new WebLoadRequestAction("Enquadramentos"));
		}
	}

	/**
	 * A missing count is an error. A count of 0 skips the deletion.
	 */
	private void excluiEnquadramentos(WebContext navigationContext) throws WebNavigationException {
		String qtde_enq_ant = navigationContext.getSectionALer().get("qtde_enq_ant".concat("_").concat(String.valueOf(contador_nbs)));

		if (qtde_enq_ant == null)
			throw new WebNavigationException("Erro interno na leitura da quantidade de enquadramentos anterior.");

		if (Integer.valueOf(qtde_enq_ant) > 0) {
			this.chainAction(new ResgataIdEnquadramentosEExclui());
		}
	}

	private void validaListaEnquadramento(WebContext navigationContext) throws WebNavigationException {
		if (navigationContext.getListaEnquadramentos() == null) {
			this.chainAction(new ValidaListaEnquadramentos());
		}
	}

	private void excluiREeDi() throws WebNavigationException {
		this.chainAction(new ResgataREeDIEExclui());
	}

	@Override
	protected String pegaRetornoDoSiscoserv(Document document) {
		return document.getElementById("sucess").getElementsByTag("h2").text();
	}

	@Override
	protected String obtemLinhaASerGravada(WebContext navigationContext) throws EnvironmentConfigurationException {
		StringBuilder retornoBuilder = new StringBuilder();
		Wini wini = IniUtils.loadWiniInstance("arquivo".concat(this.nomeArquivoLote));
		String tipoRegistro = navigationContext.getRegistro();
		String idProcesso = (wini.get(tipoRegistro.concat("_").concat(String.valueOf(contador_registros)), "id") != null ? wini
				.get(tipoRegistro.concat("_").concat(String.valueOf(contador_registros)), "id") : "");

		int formatacaoEspacos = navigationContext.getTam_processo() - idProcesso.length();
		retornoBuilder.append(navigationContext.getOperacao() + "_" + navigationContext.getRegistro());
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(idProcesso);

		return retornoBuilder.toString();
	}

	@Override
	protected int tamanhoDoRetorno() {
		return this.TAMANHO_RETORNO;
	}
}
