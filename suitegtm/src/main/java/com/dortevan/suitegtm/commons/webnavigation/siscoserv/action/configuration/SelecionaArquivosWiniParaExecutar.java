/*
 * Repeats the file selection window until the user picks at least one file and none of the picked
 * INI files already has a return, then stores that final list in the context. Each round chains a
 * new ExibeTelaDeEscolhaDosArquivos, which writes its list into the context, and reads it back
 * from there. Files that already have a return are named in a message and the window is shown
 * again, unless some application parameter was passed, in which case the run ends.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.ini4j.Profile;
import org.ini4j.Wini;

public class SelecionaArquivosWiniParaExecutar extends AbstractWebConfigurationAction<WebContext> {

	@Override
	protected int doConfigurationAction(WebContext navigationContext) throws EnvironmentConfigurationException {
		List<Wini> listaWini = null;
		List<Wini> listaWinisComRetorno = null;
		boolean stop = false;
		while (stop != true) {
			// A new instance is needed each round because the chosen action's isDone flag is never
			// reset.
			chainConfigurationAction(new ExibeTelaDeEscolhaDosArquivos());
			listaWini = navigationContext.getListaWiniCsWeb();

			//verifica se pelo menos um arquivo foi selecionado
			if (listaWini.isEmpty()) {
				JOptionPane.showMessageDialog(null, "Selecione ao menos um arquivo.");
			} else {
				listaWinisComRetorno = retornaInisQuePossuemRetorno(listaWini);
				if (listaWinisComRetorno.isEmpty()) {
					stop = true;
				} else {
					String mensagem = "Os seguintes arquivos já possuem retorno: ";
					for (Wini arquivo : listaWinisComRetorno) {
						mensagem = mensagem.concat("\n" + arquivo.getFile().getName());
					}
					JOptionPane.showMessageDialog(null, mensagem);
					// Any application parameter at all triggers the exit, not only "NoChooseFile".
					if (navigationContext.getApplicationParametersCount() > 0) {
						JOptionPane.showMessageDialog(null, "O parâmetro NoChooseFile está ligado e o único arquivo já possui retorno. A Execução foi suspendida.");
						System.exit(0);
					}
				}
			}
		}
		navigationContext.setListaWiniCsWeb(listaWini);
		return 0;
	}

	/**
	 * Takes the non-empty ARQUIVO values not ending in ".ret" and swaps their last four characters
	 * for ".ret", e.g. "abc.txt" gives "arquivoabc.ret". Returns false if any such file exists or
	 * if no values qualify.
	 */
	private boolean verificaValidez(Wini wini) {
		Profile.Section section = wini.get("ARQUIVO");
		List<String> listaDeAcoes = new ArrayList<String>();
		for (String string : section.values()) {
			if ((!string.isEmpty()) && (!string.endsWith(".ret"))){
				listaDeAcoes.add(string);
			}
		}
		for (String acao : listaDeAcoes) {
			String nomeArquivo = acao.substring(0,acao.length() - 4);
			nomeArquivo = nomeArquivo.concat(".ret");
			File file = new File("arquivo" + nomeArquivo);
			if (file.exists())
				return false;
		}
		if (listaDeAcoes.isEmpty()) {
			return false;
		}
		return true;
	}

	private boolean jaPossuiRetorno(Wini wini) {
		String tipoOperacao = wini.getFile().getName().substring(0, 3);
		String arquivoRet = wini.get("ARQUIVO", tipoOperacao.concat("_retorno"));
		// A missing key (null) and an empty value both count as already having a return.
		if (arquivoRet == null || arquivoRet.isEmpty()) {
			return true;
		}
		File file = new File("arquivo" + arquivoRet);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Keeps the input order, so the message lists files in the order they were chosen.
	 */
	private List<Wini> retornaInisQuePossuemRetorno(List<Wini> listaWini) {
		List<Wini> listaRetorno = new ArrayList<Wini>();
		for (Wini arquivoWini : listaWini) {
			if (jaPossuiRetorno(arquivoWini)) {
				listaRetorno.add(arquivoWini);
			}
		}
		return listaRetorno;
	}
}
