/*
 * Cancels each invoice (FAT) record listed in a batch INI file by chaining web request actions,
 * one record at a time. doAction reads the record count from the QUANTIDADE section and walks
 * FAT_1 to FAT_n. For each record it loads and executes the initial request, ensures the
 * invoice-id map, then loads and executes the finalizing request, and reports success or error
 * through the inherited return-file methods. obtemLinhaASerGravada builds the fixed-width return
 * line from the FAT_n section, using the counter field that doAction advances.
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

import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

public class ExcluirRP_RF extends OperacaoBasica {

	private static Logger logger = Logger.getLogger(ExcluirRP_RF.class);
	/**
	 * Copied from the context's tam_processo when doAction starts, and returned by
	 * tamanhoDoRetorno; it stays 0 until then.
	 */
	private int TAMANHO_RETORNO;
	/**
	 * 1-based index of the current invoice; obtemLinhaASerGravada reads it to pick the FAT_n
	 * section, so it must not be advanced before the return line is built.
	 */
	private int contador_fatura;

	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {
		try {

			navigationContext.setClasseEmExecucao(ExcluirRP_RF.class.getSimpleName());

			// These codes name the local folders (FAT_n), select the INI section in
			// obtemLinhaASerGravada and form the CAN_FAT prefix of each return line.
			navigationContext.setOperacao("CAN");
			navigationContext.setRegistro("FAT");

			TAMANHO_RETORNO = navigationContext.getTam_processo();

			this.nomeArquivoLote = navigationContext.getNome_arquivo_lote();

			Wini winiArquivoLote = IniUtils.loadWiniInstance("arquivo".concat(nomeArquivoLote));

			// A missing or non-numeric quant_fat throws here, which ends the whole run through the
			// outer catch rather than failing one record.
			int qtd_fatura = Integer.parseInt(winiArquivoLote.get("QUANTIDADE", "quant_fat"));

			contador_fatura = 1;

			while (contador_fatura <= qtd_fatura) {

				try {

					String globalPath = navigationContext.getGlobalHtmlFolderPath();
					// Each record gets its own HTML folder under the global one, e.g. FAT_3 for
					// the third invoice.
					String localFolderName = new StringBuilder(String.valueOf(navigationContext.getRegistro())).append("_").append(contador_fatura).toString();
					String localPath = new StringBuilder(String.valueOf(globalPath)).append("/").append(localFolderName).toString();
					Utils.criaDiretorio(localPath);
					navigationContext.setLocalHtmlFolderPath(localPath);

					navigationContext.setNumero_registro(contador_fatura);

					navigationContext.setSectionALer(winiArquivoLote.get("FAT_".concat(String.valueOf(contador_fatura))));

					this.chainAction(new WebLoadRequestAction("ExcluirRP_RFFaseInicial"));

					this.chainAction(new WebExecuteRequestAction());

					// Sits between the two execute steps; it chains validation only while the
					// invoice-id map is null, and the finally block nulls that map after every
					// record.
					this.validaMapaDeIdDeFatura(navigationContext);

					this.chainAction(new WebLoadRequestAction("FinalizarExcluirRP_RF"));

					this.chainAction(new WebExecuteRequestAction());

					this.gravaRegistroNoArquivoDeRetorno(navigationContext);

				} catch (Exception e) {

					// A per-record failure is logged and written as an error, and the loop
					// continues with the next invoice; an expired session also calls
					// verificaSeParaOuContinuaExecucao.
					logger.error(e.getMessage());

					this.gravaErroNoArquivoDeRetorno(navigationContext, e.getMessage());

					if (e instanceof SessaoExpirouException) {

						this.verificaSeParaOuContinuaExecucao(navigationContext);

					}

				} finally {

					// Runs on success and failure alike, so chained actions and the map never
					// carry over and the counter always advances past a failing record.
					navigationContext.setActions(null);
					contador_fatura++;
					navigationContext.setMapaDeIdDeFatura(null);
				}
			}
			return 0;
		} catch (Exception e) {

			logger.error(e.getMessage());

			this.gravaErroNoArquivoDeRetorno(navigationContext, e.getMessage());

			// Errors outside the per-record handling, such as an unreadable batch file, are
			// written once and rethrown wrapped.
			throw new WebNavigationException(e.getMessage());

		} finally {
			navigationContext.setActions(null);
			/*
			 * Comprime o arquivo de HTMls localizado na pasta de HTMLs caso esteja habilitado o HTML log
			 */
			if (navigationContext.isUsaHtmlLog()) {

				this.chainAction(new ComprimeArquivosHtmlNoZip(navigationContext.getGlobalHtmlFolderPath()));
			}
		}

	}

	protected void validaMapaDeIdDeFatura(WebContext navigationContext) throws WebNavigationException {

		if (navigationContext.getMapaDeIdDeFatura() == null) {
			this.chainAction(new ValidaMapaDeIdDeFatura());
		}
	}

	@Override
	protected String pegaRetornoDoSiscoserv(Document document) {
		// jsoup's getElementById returns null when no element has id sucess, making this line
		// throw; otherwise the text of its h2 tags is returned.
		String numero_ret = document.getElementById("sucess").getElementsByTag("h2").text(); // o id da fatura fica exatamente aqui
		return numero_ret;
	}

	@Override
	protected String obtemLinhaASerGravada(WebContext navigationContext) throws EnvironmentConfigurationException {
		StringBuilder retornoBuilder = new StringBuilder();
		/* trás todo o conteúdo do arquivo de lote já parseado */
		Wini wini = IniUtils.loadWiniInstance("arquivo".concat(nomeArquivoLote));
		/* trás toda a section do registro atual */
		Profile.Section section = wini.get(navigationContext.getRegistro().concat("_").concat(String.valueOf(contador_fatura)));
		String tipoArquivo = navigationContext.getIdentificador_tipo();

		// Missing keys become empty strings so the padding still works; the id and number keys are
		// suffixed with identificador_tipo.
		String idProcesso = ((section.get("id_".concat(tipoArquivo)) != null) ? section.get("id_".concat(tipoArquivo)) : "");
		String num_registro = ((section.get("num_".concat(tipoArquivo)) != null) ? section.get("num_".concat(tipoArquivo)) : "");
		String id_fat = ((section.get("id_fat") != null) ? section.get("id_fat") : "");
		String cod_fat_cambio = ((section.get("cod_fat_cambio") != null) ? section.get("cod_fat_cambio") : "");

		// retorno formatado de acordo com layout
		int formatacaoEspacos = navigationContext.getTam_processo() - idProcesso.length();
		// Fields are right-aligned by left-padding with spaces; with tam_processo 10 and id 12345,
		// five spaces precede it. A value longer than its width gives a negative array size and
		// throws NegativeArraySizeException.
		retornoBuilder.append(new StringBuilder(String.valueOf(navigationContext.getOperacao())).append("_").append(navigationContext.getRegistro()).toString());
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(idProcesso);
		formatacaoEspacos = 11 - num_registro.length();
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(num_registro);
		formatacaoEspacos = navigationContext.getTam_processo() - id_fat.length();
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(id_fat);
		formatacaoEspacos = navigationContext.getTam_fatura() - cod_fat_cambio.length();
		retornoBuilder.append(new String(new char[formatacaoEspacos]).replace("\0", " "));
		retornoBuilder.append(cod_fat_cambio);

		return retornoBuilder.toString();
	}

	@Override
	protected int tamanhoDoRetorno() {
		return this.TAMANHO_RETORNO;
	}

}
