/*
 * Registers each aditivo (ADT) record from a batch INI file by chaining web request actions,
 * walking its NBS entries and, for each NBS, its enquadramentos and, on the nova Siscoserv
 * version, its RE and DI entries. doAction drives the walk through shared counter fields and
 * context setters that the loaded actions and incluiEnquadramento read, resetting the inner
 * counters after each NBS and all of them after each aditivo. Each aditivo ends by loading and
 * executing FinalizarRegistro and reporting the outcome, while obtemLinhaASerGravada builds the
 * fixed-width return line from the ADT_n section.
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

public class IncluirAditivo extends OperacaoBasica {

	private static Logger logger = Logger.getLogger(IncluirAditivo.class);

	/**
	 * Fixed value returned by tamanhoDoRetorno; it equals the width given to id_adt in the return
	 * line.
	 */
	private final int TAMANHO_RETORNO = 3;

	/**
	 * 1-based counters for the current aditivo, NBS, enquadramento, RE and DI; incluiEnquadramento
	 * and obtemLinhaASerGravada read them as fields, so they must hold the current position when
	 * those run.
	 */
	private int contador_aditivos;
	private int contador_nbs;
	private int contador_enq;
	private int contador_re;
	private int contador_di;

	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {

		try {

			navigationContext.setClasseEmExecucao(IncluirAditivo.class.getSimpleName());

			navigationContext.setOperacao("REG");
			navigationContext.setRegistro("ADT");

			this.nomeArquivoLote = navigationContext.getNome_arquivo_lote();

			String versaoSiscoserv = navigationContext.getVersaoSiscoserv();

			Wini winiArquivoLote = IniUtils.loadWiniInstance("arquivo".concat(nomeArquivoLote));

			// A missing or non-numeric quant_adt throws here and ends the whole run through the
			// outer catch.
			int qtd_aditivos = Integer.parseInt(winiArquivoLote.get("QUANTIDADE", "quant_adt"));

			contador_aditivos = 1;
			contador_nbs = 1;
			contador_enq = 1;
			contador_re = 1;
			contador_di = 1;

			while (contador_aditivos <= qtd_aditivos) {

				try {

					String globalPath = navigationContext.getGlobalHtmlFolderPath();
					String localFolderName = new StringBuilder(String.valueOf(navigationContext.getRegistro())).append("_").append(contador_aditivos).toString();
					String localPath = new StringBuilder(String.valueOf(globalPath)).append("/").append(localFolderName).toString();
					Utils.criaDiretorio(localPath);
					navigationContext.setLocalHtmlFolderPath(localPath);

					// Both flags are cleared for each aditivo and each later NBS, then set true
					// only when that NBS has enquadramentos or, on nova, RE or DI entries.
					navigationContext.setHaEnquadramento(false);
					navigationContext.setHaREouDI(false);

					navigationContext.setNumero_registro(contador_aditivos);

					int qtd_nbs = Integer.parseInt(winiArquivoLote.get("ADT_".concat(String.valueOf(contador_aditivos)), "qtde_nbs"));

					navigationContext.setSectionALer(winiArquivoLote.get("ADT_".concat(String.valueOf(contador_aditivos))));

					this.chainAction(new WebLoadRequestAction("IncluirAditivoFaseInicial"));

					// The first NBS is always processed, even when qtde_nbs is 0; numero_nbs is
					// set after the initial load is chained and before the execute.
					navigationContext.setNumero_nbs(contador_nbs);

					this.chainAction(new WebExecuteRequestAction());

					// From here the active section is ADT_n_NBS, whose keys carry the NBS index,
					// e.g. qtde_enq_2 for the second NBS; a missing key makes Integer.valueOf
					// throw and fails the aditivo.
					navigationContext.setSectionALer(winiArquivoLote.get("ADT_".concat(String.valueOf(contador_aditivos).concat("_").concat("NBS"))));

					int qtd_enq = Integer.valueOf(navigationContext.getSectionALer().get("qtde_enq_".concat(String.valueOf(contador_nbs))));

					// The enquadramento list is requested only when this NBS needs it and only
					// while the context has none, so a loaded list serves later NBS entries and
					// aditivos until the outer finally clears it.
					if (qtd_enq > 0) {

						this.validaListaEnquadramento(navigationContext);
						navigationContext.setHaEnquadramento(true);
					}

					// numero_enq is set before each call so the chained action sees the index
					// being added.
					while (contador_enq <= qtd_enq) {

						navigationContext.setNumero_enq(contador_enq);

						this.incluiEnquadramento(navigationContext);
						contador_enq++;
					}

					// RE and DI entries are handled only on the nova version; elsewhere they are
					// skipped and haREouDI stays false.
					if (versaoSiscoserv.equalsIgnoreCase("nova")) {

						int qtd_re = Integer.valueOf(navigationContext.getSectionALer().get("quant_mt_re_".concat(String.valueOf(contador_nbs))));

						int qtd_di = Integer.valueOf(navigationContext.getSectionALer().get("quant_mt_di_".concat(String.valueOf(contador_nbs))));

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

					// Only loads are chained for enquadramentos, RE, DI and this step; the next
					// execute chained is the one for the following NBS or for FinalizarRegistro.
					this.chainAction(new WebLoadRequestAction("IncluirOutroServico"));

					// Inner counters restart at 1 so the next NBS reads its entries from the first
					// index.
					contador_nbs++;
					contador_enq = 1;
					contador_re = 1;
					contador_di = 1;

					// Remaining NBS entries, 2 to qtde_nbs, repeat the same steps but open with
					// IncluirNBS instead of the initial load; with qtde_nbs 1 this loop does not
					// run.
					while (contador_nbs <= qtd_nbs) {

						navigationContext.setHaEnquadramento(false);
						navigationContext.setHaREouDI(false);

						navigationContext.setNumero_nbs(contador_nbs);

						this.chainAction(new WebLoadRequestAction("IncluirNBS"));

						this.chainAction(new WebExecuteRequestAction());

						qtd_enq = Integer.valueOf(navigationContext.getSectionALer().get("qtde_enq_".concat(String.valueOf(contador_nbs))));

						if (qtd_enq > 0) {

							this.validaListaEnquadramento(navigationContext);
							navigationContext.setHaEnquadramento(true);
						}

						while (contador_enq <= qtd_enq) {

							navigationContext.setNumero_enq(contador_enq);

							this.incluiEnquadramento(navigationContext);
							contador_enq++;
						}

						if (versaoSiscoserv.equalsIgnoreCase("nova")) {

							int qtd_re = Integer.valueOf(navigationContext.getSectionALer().get("quant_mt_re_".concat(String.valueOf(contador_nbs))));

							int qtd_di = Integer.valueOf(navigationContext.getSectionALer().get("quant_mt_di_".concat(String.valueOf(contador_nbs))));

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

						this.chainAction(new WebLoadRequestAction("IncluirOutroServico"));

						contador_enq = 1;
						contador_re = 1;
						contador_di = 1;

						contador_nbs++;
					}

					// The aditivo section is restored because the NBS section was active during
					// the inner steps.
					navigationContext.setSectionALer(winiArquivoLote.get("ADT_".concat(String.valueOf(contador_aditivos))));

					this.chainAction(new WebLoadRequestAction("FinalizarRegistro"));

					this.chainAction(new WebExecuteRequestAction());

					this.gravaRegistroNoArquivoDeRetorno(navigationContext);

				} catch (Exception e) {

					// Any failure inside the aditivo, including an invalid enquadramento, abandons
					// it, writes an error and moves to the next aditivo; an expired session also
					// calls verificaSeParaOuContinuaExecucao.
					logger.error(e.getMessage());

					this.gravaErroNoArquivoDeRetorno(navigationContext, e.getMessage());

					if (e instanceof SessaoExpirouException) {

						this.verificaSeParaOuContinuaExecucao(navigationContext);
					}

				} finally {

					// Counters reset whether the aditivo succeeded or failed, so a partial failure
					// never shifts the indexes of the next one.
					navigationContext.setActions(null);
					contador_nbs = 1;
					contador_enq = 1;
					contador_re = 1;
					contador_di = 1;
					contador_aditivos++;
				}
			}

			return 0;
		} catch (Exception e) {

			logger.error(e.getMessage());

			this.gravaErroNoArquivoDeRetorno(navigationContext, e.getMessage());

			throw new WebNavigationException(e.getMessage());
		} finally {

			navigationContext.setActions(null);
			// The enquadramento list is cleared only when the run ends, so a later run requests it
			// again.
			navigationContext.setListaEnquadramentos(null);

			/*
			 * Comprime o arquivo de HTMls localizado na pasta de HTMLs caso esteja habilitado o HTML log
			 */
			if (navigationContext.isUsaHtmlLog()) {

				this.chainAction(new ComprimeArquivosHtmlNoZip(navigationContext.getGlobalHtmlFolderPath()));
			}

		}
	}

	private void incluiEnquadramento(WebContext navigationContext) throws WebNavigationException {
		// The key joins the NBS and enquadramento indexes, e.g. enq_2_3 for the third
		// enquadramento of the second NBS.
		String valorEnquadramento = navigationContext.getSectionALer().get("enq_".concat(String.valueOf(contador_nbs)).concat("_".concat(String.valueOf(contador_enq))));

		String inRC = ManipulaEnquadramentosHelper.getInRcEnquadramentoPorValor(navigationContext.getListaEnquadramentos(), valorEnquadramento);

		// Verifica se o inRC é válido (Diferente de Nulo)
		// Se não for, dispara exceção.
		if (inRC == null) {
			// An unknown value throws, and the per-record catch in doAction turns it into an error
			// for the aditivo.
			throw new WebNavigationException("Enquadramento inválido.");
		}

		// An inRC of S, in any case, selects the variant with RC; any other value uses the plain
		// one.
		if (inRC.equalsIgnoreCase("S")) {

			this.chainAction(new WebLoadRequestAction("EnquadramentosComRC"));

		} else {

			this.chainAction(new WebLoadRequestAction("Enquadramentos"));
		}
	}

	private void validaListaEnquadramento(WebContext navigationContext) throws WebNavigationException {

		if (navigationContext.getListaEnquadramentos() == null) {

			this.chainAction(new ValidaListaEnquadramentos());

		}

	}

	@Override
	protected String pegaRetornoDoSiscoserv(Document document) {
		// Returns the text of every b tag inside the element with id sucess; without that element
		// getElementById returns null and this line throws.
		String id_retorno = document.getElementById("sucess").getElementsByTag("b").text(); // no sucess no elemento "b" fica o id do processo
		return id_retorno;
	}

	@Override
	protected String obtemLinhaASerGravada(WebContext navigationContext) throws EnvironmentConfigurationException {

		StringBuilder retornoBuilder = new StringBuilder();

		/* trás todo o conteúdo do arquivo de lote já parseado */
		Wini wini = IniUtils.loadWiniInstance("arquivo".concat(nomeArquivoLote));
		/* trás toda a section do registro atual */
		Profile.Section section = wini.get(navigationContext.getRegistro().concat("_").concat(String.valueOf(contador_aditivos)));

		// Missing keys become empty strings so the padding below still works.
		String idProcesso = ((section.get("id") != null) ? section.get("id") : "");
		String numero_registro = ((section.get("num") != null) ? section.get("num") : "");
		String id_adt = ((section.get("id_adt") != null) ? section.get("id_adt") : "");

		// retorno formatado de acordo com layout
		int formatacaoEspacos = navigationContext.getTam_processo() - idProcesso.length();
		// Fields are right-aligned: id to tam_processo, number to 11 and id_adt to 3, so id_adt 7
		// becomes two spaces then 7; a longer value gives a negative array size and throws
		// NegativeArraySizeException.
		retornoBuilder.append(new StringBuilder(String.valueOf(navigationContext.getOperacao())).append("_").append(navigationContext.getRegistro()).toString());
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(idProcesso);
		formatacaoEspacos = 11 - numero_registro.length();
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(numero_registro);
		formatacaoEspacos = 3 - id_adt.length();
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(id_adt);

		return retornoBuilder.toString();
	}

	@Override
	protected int tamanhoDoRetorno() {
		return this.TAMANHO_RETORNO;
	}

}
