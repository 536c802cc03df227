/*
 * Reads the batch file's query sections one by one, has the matching action fetch each record from
 * Siscoserv, and writes one return line per record to a '.ret' file. First it loads the
 * enquadramentos page and makes sure the context holds that list. Then, for CONSULTA_1 to
 * CONSULTA_n, it puts the section in the context, chains the RP/RF or RAS/RVS action, and appends
 * the number shown on the resulting page. The writer opens on first use, and a failure's message
 * is written before the exception is rethrown. Once the file is open, 'FIM' ends it whether the
 * run succeeds or fails.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.PrintUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.ini4j.Wini;

/**
 * Responsável pela consulta dos dados cadastrados no SISCOSERV e escrita no
 * arquivo de retorno com os códigos encontrados
 */
public class ConsultarDados extends AbstractWebAction<WebContext> {
	private static Logger logger = Logger.getLogger(ConsultarDados.class);
	/**
	 * One-based index of the current query section. The return-line writer also reads it to pick
	 * the matching type section.
	 */
	private int contador_registros;
	BufferedWriter bw;
	String nomeArquivoLote;

	@Override
	protected int doAction(WebContext navigationContext)throws WebNavigationException {
		try {

			//Registrando a classe em execucao
			navigationContext.setClasseEmExecucao(ConsultarDados.class.getSimpleName());

			nomeArquivoLote = navigationContext.getNome_arquivo_lote();
			//Carregar arquivo .lote
			Wini winiArquivoLote = IniUtils.loadWiniInstance("arquivo".concat(nomeArquivoLote));
			// Quantidade de consultas do arquivo
			int qtd_registros = Integer.parseInt(winiArquivoLote.get("QUANTIDADE", "quant_consulta"));
			contador_registros = 1;
			// Reset on each run so that whichever write comes first creates the return file.
			bw = null;
			chainAction(new WebLoadRequestAction("ConsultaPaginaDeEnquadramentos"));
			PrintUtils.printaAcoes(navigationContext.getActions());
			chainAction(new WebExecuteRequestAction());

			//Pega a lista de enquadramentos existente caso essa informação não exista
			validaListaEnquadramento(navigationContext);

			while (contador_registros <= qtd_registros) {
				final String consulta =  "CONSULTA_".concat(String.valueOf(contador_registros));
				final String operacaoConsulta = winiArquivoLote.get(consulta, "op_consulta");
				final String tipoConsulta = winiArquivoLote.get(consulta, "tipo_consulta");
				navigationContext.setSectionALer(winiArquivoLote.get(consulta));

				// A type other than RP, RF, RAS or RVS chains no action, but a return line is
				// still attempted from the page already in the context.
				if (tipoConsulta.equalsIgnoreCase("RP") || tipoConsulta.equalsIgnoreCase("RF")) {
					chainAction(new CriaXMLCompletoDeRP_RFAPartirDoSiscoserv(operacaoConsulta));
				}else if(tipoConsulta.equalsIgnoreCase("RAS") || tipoConsulta.equalsIgnoreCase("RVS")){
					chainAction(new CriaXMLCompletoDeRegistroEAditivoAPartirDoSiscoserv(operacaoConsulta));
				}
				gravaRegistroNoArquivoDeRetorno(navigationContext);
				contador_registros++;
			}
			return 0;
		} catch (Exception e) {
			logger.error(e.getMessage());
			gravaErroNoArquivoDeRetorno(e.getMessage());
			throw new WebNavigationException(e.getMessage());
		} finally {
			finalizaArquivoDeRetorno();
		}
	}

	/**
	 * Grava no arquivo de retorno o número devolvido pelo site para o registro atual
	 * @param navigationContext
	 * @throws WebNavigationException
	 */
	private void gravaRegistroNoArquivoDeRetorno(WebContext navigationContext) throws WebNavigationException {
		try {
			if (bw == null) {
				// Drops the last four characters of the batch name, so 'abc.txt' gives
				// 'arquivoabc.ret'. FileWriter without append replaces any earlier file with that
				// name.
				String filename = nomeArquivoLote.substring(0, nomeArquivoLote.length() - 4);
				bw = new BufferedWriter(new FileWriter(new File("arquivo" + filename + ".ret")));
			}
			final Wini wini = IniUtils.loadWiniInstance("arquivo".concat(nomeArquivoLote));
			final String tipoArquivo = navigationContext.getIdentificador_tipo();
			// The section name is the upper-cased context type plus the counter: type 'ras' with
			// counter 2 reads key id from section 'RAS_2'. The batch file is loaded again on each
			// call.
			final String idNBS = wini.get(tipoArquivo.toUpperCase().concat("_").concat(String.valueOf(contador_registros)), "id");
			final String var = navigationContext.getDocument().getElementById("sucess").getElementsByTag("h2").text();
			// Drops three characters from each end of the h2 text, so 'ab 4567 cd' yields '4567'.
			// Shorter text, or a page without the 'sucess' element, ends in the wrapped error
			// below.
			final String numero_ret = var.substring(3, var.length() - 3);
			// The prefix, id and number are written with no separator, giving 'REG_RAS', then the
			// id, then '4567' on one line.
			bw.write("REG_" + tipoArquivo.toUpperCase() + idNBS);
			bw.write(numero_ret);
			bw.newLine();
		} catch (Exception e) {
			throw new WebNavigationException("Erro ao gravar dados no arquivo de retorno.");
		}
	}

	/**
	 * Grava  mensagem de erro no arquivo de retorno
	 * @param erro
	 * @throws WebNavigationException
	 */
	private void gravaErroNoArquivoDeRetorno(String erro) throws WebNavigationException {
		try {
			if (bw == null) {
				String filename = nomeArquivoLote.substring(0, nomeArquivoLote.length() - 4);
				bw = new BufferedWriter(new FileWriter(new File("arquivo" + filename + ".ret")));
			}
			// String.valueOf writes the text 'null' when the exception had no message.
			bw.write(String.valueOf(erro));
			bw.newLine();
		} catch (IOException e) {
			throw  new WebNavigationException(e.getMessage());
		}
	}

	/**
	 * Método que define o final do arquivo, ou seja, FIM
	 * @throws WebNavigationException
	 */
	private void finalizaArquivoDeRetorno() throws WebNavigationException {
		try {
			// The file is created only on the first write, so if nothing was written there is no
			// file and no 'FIM'.
			if (bw != null) {
				bw.write("FIM");
				bw.newLine();
				bw.close();
			}
		}catch (IOException i){
			throw new WebNavigationException(i.getMessage());
		}
	}

	/**
	 * Carrega a lista de enquadramentos caso ela ainda não exista
	 * @param navigationContext
	 * @throws WebNavigationException
	 */
	private void validaListaEnquadramento(WebContext navigationContext) throws WebNavigationException {
		// The list is loaded only when the context has none, so a list from an earlier run is
		// reused.
		if(navigationContext.getListaEnquadramentos() == null){
			chainAction(new ValidaListaEnquadramentos());
		}
	}
}
