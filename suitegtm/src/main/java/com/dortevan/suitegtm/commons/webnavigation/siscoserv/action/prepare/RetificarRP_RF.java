/*
 * Drives the "RET" operation over the FAT_n sections of a batch INI file. For each section it
 * chains web request actions and reads operation ids from the returned page. It maps each id_nbs_k
 * entry to one of those ids and chains an item action for it, then finishes the section and writes
 * a return line. contador_fatura and contador_nbs are instance fields because
 * obtemLinhaASerGravada finds the current section through contador_fatura. A failure in one
 * section is logged and recorded, and the loop moves on to the next section.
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
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RetificarRP_RF extends OperacaoBasica {
	private static Logger logger = Logger.getLogger(RetificarRP_RF.class);

	/**
	 * Copied from the context's tam_processo when doAction starts and returned by
	 * tamanhoDoRetorno, so it holds 0 until doAction has run.
	 */
	private int TAMANHO_RETORNO;

	private int contador_fatura, contador_nbs;

	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {

		navigationContext.setClasseEmExecucao(RetificarRP_RF.class.getSimpleName());
		navigationContext.setOperacao("RET");
		navigationContext.setRegistro("FAT");
		
		TAMANHO_RETORNO = navigationContext.getTam_processo();

		this.nomeArquivoLote = navigationContext.getNome_arquivo_lote();
		Wini winiArquivoLote = IniUtils.loadWiniInstance("arquivo".concat(this.nomeArquivoLote));
		int qtd_fatura;
		// The count comes from quant_fat in the QUANTIDADE section. This parse is outside the
		// per-section try, so a missing or non-numeric value ends doAction with an exception
		// before any section is processed.
		qtd_fatura = Integer.parseInt(winiArquivoLote.get("QUANTIDADE", "quant_fat"));
		contador_fatura = 1;
		contador_nbs = 1;

		// Sections are numbered from 1, so the loop visits FAT_1 through FAT_qtd_fatura. A count
		// of 0 skips straight to the optional compression.
		while (contador_fatura <= qtd_fatura) {

			try {
				String globalPath = navigationContext.getGlobalHtmlFolderPath();
				// For the third section this gives the folder "FAT_3" under the global HTML
				// folder, and the HTML of that record goes there.
				String localFolderName = navigationContext.getRegistro() + "_" + contador_fatura;
				String localPath = globalPath + "/" + localFolderName;
				Utils.criaDiretorio(localPath);
				navigationContext.setLocalHtmlFolderPath(localPath);
				navigationContext.setNumero_registro(contador_fatura);

				Profile.Section sectionFat =
						winiArquivoLote.get("FAT_".concat(String.valueOf(contador_fatura)));
				int qtd_nbs;

				// If the FAT_n section is missing, sectionFat is null and the exception is caught
				// below and recorded as this section's error.
				qtd_nbs = Integer.parseInt(sectionFat.get("quant_nbs"));
				
				navigationContext.setSectionALer(sectionFat);
				
				// The order matters: the initial phase runs first, then the id map is loaded if
				// absent, then the record is selected. The page left by SelecionarFatura is the
				// one retornaListaDeIdDasOperacoesDaPagina parses.
				this.chainAction(new WebLoadRequestAction("RetificarRP_RFFaseInicial"));
				this.chainAction(new WebExecuteRequestAction());
				validaMapaDeIdDeFatura(navigationContext);
				this.chainAction(new WebLoadRequestAction("SelecionarFatura"));
				this.chainAction(new WebExecuteRequestAction());
				List<String> listaDeIdDasOperacoes = retornaListaDeIdDasOperacoesDaPagina(navigationContext);		

				while (contador_nbs <= qtd_nbs) {
					navigationContext.setNumero_nbs(contador_nbs);
					String indiceDaOperacao = navigationContext.getSectionALer().get("id_nbs_".concat(String.valueOf(contador_nbs)));
					// The file's index is used directly because the list has a placeholder at
					// position 0. For example, id_nbs_2 = "3" picks the third operation id scraped
					// from the page.
					String id = listaDeIdDasOperacoes.get(Integer.parseInt(indiceDaOperacao));
					navigationContext.setIdSiteSiscoserv(id);
					this.chainAction(new WebLoadRequestAction("RetificarItemFatura"));
					contador_nbs++;
				}

				this.chainAction(new WebLoadRequestAction("FinalizaRetificacaoDeRP_RF"));
				this.chainAction(new WebExecuteRequestAction());
				// This must run before the finally block increments contador_fatura, because
				// obtemLinhaASerGravada uses that counter to pick the section.
				gravaRegistroNoArquivoDeRetorno(navigationContext);
			} catch (Exception e) {
				logger.error(e.getMessage());
				gravaErroNoArquivoDeRetorno(navigationContext, e.getMessage());
				// Only a session-expiry error reaches verificaSeParaOuContinuaExecucao; any other
				// error just lets the loop continue with the next section.
				if (e instanceof SessaoExpirouException) {
					verificaSeParaOuContinuaExecucao(navigationContext);
				}
			} finally {
				navigationContext.setActions(null);
				// Resetting contador_nbs makes the next section start at its first item. Nulling
				// the id map forces validaMapaDeIdDeFatura to reload it for the next section.
				contador_nbs = 1;
				contador_fatura++;
				navigationContext.setMapaDeIdDeFatura(null);
			}
		}
		navigationContext.setActions(null);	
		// The HTML log is zipped once, after all sections, and only when HTML logging is enabled.
		if(navigationContext.isUsaHtmlLog() == true) {
			this.chainAction(new ComprimeArquivosHtmlNoZip(navigationContext.getGlobalHtmlFolderPath()));
		}
		
		return 0;
	}
	
	/**
	 * Starts from the fourth fieldset of the current page and walks its following siblings until
	 * one whose text begins with "Valor", ignoring case. From each sibling it takes the onclick of
	 * the first child of its first div. Any exception here propagates to doAction's per-section
	 * catch.
	 */
	private List<String> retornaListaDeIdDasOperacoesDaPagina(WebContext navigationContext) {
		Document document = navigationContext.getDocument();
		Elements elementosFildset = document.getElementsByTag("fieldset");
		Element elementosRP_RF = elementosFildset.get(3);
		List<String> listaDeIdDasOperacoes = new ArrayList<String>();
		// Posição 0 vazia para que os índices do arquivo (a partir de 1) correspondam à lista
		listaDeIdDasOperacoes.add("");
		while (!(elementosRP_RF.text().substring(0, 5).equalsIgnoreCase("Valor"))) {
			String guardaString = elementosRP_RF.getElementsByTag("div").first().child(0).attr("onclick");
			// The id runs from two characters after the first comma up to the first ')'. For
			// example, an onclick of "abrir(7, 42)" yields "42".
			String id = guardaString.substring(guardaString.indexOf(",") + 2, guardaString.indexOf(")"));
			listaDeIdDasOperacoes.add(id);
			elementosRP_RF = elementosRP_RF.nextElementSibling();
		}		
		return listaDeIdDasOperacoes;
	}
	
    protected void validaMapaDeIdDeFatura(WebContext navigationContext)
		    throws WebNavigationException {
    		// The map is loaded only when absent. Since doAction nulls it after every section, it
    		// is loaded once per section.
    		if(navigationContext.getMapaDeIdDeFatura() == null) {
    			this.chainAction(new ValidaMapaDeIdDeFatura());
    		}
    }

	@Override
	protected String pegaRetornoDoSiscoserv(Document document) {
		// Reads the text of the h2 headings inside the element with id "sucess".
		return document.getElementById("sucess").getElementsByTag("h2").text();
	}

	@Override
	protected String obtemLinhaASerGravada(WebContext navigationContext) throws EnvironmentConfigurationException {
		StringBuilder retornoBuilder = new StringBuilder();
		// Builds a fixed-width line from the FAT_n section selected by contador_fatura; missing
		// keys become empty strings. It starts with "RET_FAT", then right-aligns id_<tipo> to
		// tam_processo, num_<tipo> to 11, id_fat to tam_processo and cod_fat to tam_fatura. For
		// example, tam_processo 10 and an id of "123" gives seven spaces followed by "123".
		Wini wini = IniUtils.loadWiniInstance("arquivo".concat(this.nomeArquivoLote));
		Profile.Section section = wini.get(navigationContext.getRegistro().concat("_").concat(
				String.valueOf(this.contador_fatura)));
		String tipoArquivo = navigationContext.getIdentificador_tipo();
		String idProcesso = (section.get("id_".concat(tipoArquivo)) != null ? section.get("id_".concat(tipoArquivo)) : "");
		String num_registro =  (section.get("num_".concat(tipoArquivo)) != null ? section.get("num_".concat(tipoArquivo)) : "");
		String id_fat = (section.get("id_fat") != null ? section.get("id_fat") : "");
		String cod_fat = (section.get("cod_fat") != null ? section.get("cod_fat") : "");

		int formatacaoEspacos = navigationContext.getTam_processo() - idProcesso.length();
		retornoBuilder.append(navigationContext.getOperacao() + "_" + navigationContext.getRegistro());
		// A new char array is filled with '\0'. Replacing each '\0' with a space yields exactly
		// formatacaoEspacos spaces.
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(idProcesso);
		
		formatacaoEspacos = 11 - num_registro.length();
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(num_registro);
		
		formatacaoEspacos = navigationContext.getTam_processo() - id_fat.length();
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(id_fat);
		
		formatacaoEspacos = navigationContext.getTam_fatura() - cod_fat.length();
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(cod_fat);
		
		return retornoBuilder.toString();
	}

	@Override
	protected int tamanhoDoRetorno() {
		return this.TAMANHO_RETORNO;
	}
}
