/*
 * Reads the MODULO section of the context's batch ini and rejects the file unless its versao
 * matches the application version. It then copies the remaining settings into the WebContext,
 * filling in defaults for missing keys, and loads the bundled navigation and URL ini resources.
 * Any failure, including the version rejections, leaves through the catch block as an
 * EnvironmentConfigurationException whose message carries the load-error prefix.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.Utils;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.ini4j.Wini;

public class CarregaArquivosNoContextoAtual extends AbstractWebConfigurationAction<WebContext> {

	private static Logger logger = Logger.getLogger(CarregaArquivosNoContextoAtual.class);

	@Override
	protected int doConfigurationAction(WebContext navigationContext)
			throws EnvironmentConfigurationException {
		try {
			Wini wini_cs_web = navigationContext.getWini_cs_web();
			String versaoDaAplicacao = navigationContext.getVersaoDaAplicacao();
			// A missing versao key is rejected as an incompatible file: the user first sees a
			// modal dialog titled with the ini's file name, and the exception is thrown once it is
			// dismissed.
			String versaoDoIni = wini_cs_web.get("MODULO", "versao");
			
			if(versaoDoIni == null)
			{
				JOptionPane.showMessageDialog(null, "Versão incompatível!\nFavor gerar o arquivo novamente.", wini_cs_web.getFile().getName(),
					    JOptionPane.INFORMATION_MESSAGE);
				throw new EnvironmentConfigurationException("Versão do ini não compatível com a aplicação: o parâmetro \"versão\" não foi encontrado.");
			}
			
			// Only an exact match (zero) passes. A negative result is reported as an ini newer
			// than the application, and a positive one as an ini older than it.
			int comparacaoDeVersoes = Utils.comparaVersao(versaoDaAplicacao, versaoDoIni);
			
			if (comparacaoDeVersoes < 0)
			{
				JOptionPane.showMessageDialog(null, "A versão do arquivo gerado é mais atual que a do programa de transmissão!\nFavor atualizar o programa de transmissão.", wini_cs_web.getFile().getName(),
					    JOptionPane.INFORMATION_MESSAGE);
				throw new EnvironmentConfigurationException("Versão do ini não compatível com a aplicação: versão da aplicação: " + versaoDaAplicacao + ", versão do ini: " + versaoDoIni + ".");
			}
			
			if (comparacaoDeVersoes > 0)
			{
				JOptionPane.showMessageDialog(null, "A versão do arquivo gerado é anterior a do programa de transmissão!", wini_cs_web.getFile().getName(),
					    JOptionPane.INFORMATION_MESSAGE);
				throw new EnvironmentConfigurationException("Versão do ini não compatível com a aplicação: versão da aplicação: " + versaoDaAplicacao + ", versão do ini: " + versaoDoIni + ".");
			}
			
			navigationContext.setAmbiente(wini_cs_web.get("MODULO", "tipo"));
			//url do Siscoserv (padrão é a do ini de URLs, conforme o tipo)
			navigationContext.setUrlSiscoserv(wini_cs_web.get("MODULO", "url"));
			// The first three characters of the ini file name select the file type, e.g.
			// ras_lote.ini gives ras. A name shorter than three characters throws, and the catch
			// block reports it.
			String tipoArquivo = wini_cs_web.getFile().getName().substring(0,3); 
			navigationContext.setIdentificador_tipo(tipoArquivo);
			
			//Tamanho do processo (padrão é 100)
			String tam_processo = wini_cs_web.get("MODULO", "tam_processo");
			// A missing size defaults to 100. A non-numeric value makes Integer.valueOf throw, and
			// the catch block turns that into a configuration error.
			if(tam_processo == null)
			{
				navigationContext.setTam_processo(100);
			}
			else
			{
				navigationContext.setTam_processo(Integer.valueOf(tam_processo));
			}
			
			//Tamanho da fatura (padrão é 100)
			String tam_fatura = wini_cs_web.get("MODULO", "tam_fatura");
			if(tam_fatura == null)
			{
				navigationContext.setTam_fatura(100);
			}
			else
			{
				navigationContext.setTam_fatura(Integer.valueOf(tam_fatura));
			}
			
			//versão do siscoserv (padrão é a 'nova')
			String versao_siscoserv = wini_cs_web.get("MODULO", "versao_siscoserv");
			if(versao_siscoserv == null)
			{
				navigationContext.setVersaoSiscoserv("nova");
			}
			else
			{
				navigationContext.setVersaoSiscoserv(versao_siscoserv);
			}
			
			String usaHtmlLog = wini_cs_web.get("MODULO", "html_log");
			// An absent html_log, or S in any case, enables HTML logging. Any other value leaves
			// the context's current setting untouched.
			if(usaHtmlLog == null)
			{
				navigationContext.setUsaHtmlLog(true);
			}
			else if(usaHtmlLog.equalsIgnoreCase("S"))
			{
				navigationContext.setUsaHtmlLog(true);
			}
			
			navigationContext.setIniConfig(new Wini(getClass().getResourceAsStream("/resources/WebNavigationConfig.ini")));
			// Type ras loads the RAS URL table, and every other prefix falls back to the RVS
			// table.
			if(tipoArquivo.equalsIgnoreCase("ras"))
			{
				 navigationContext.setIniUrls(new Wini(getClass().getResourceAsStream("/resources/WebNavigationUrlRAS.ini")));
			}
			else
			{
				navigationContext.setIniUrls(new Wini(getClass().getResourceAsStream("/resources/WebNavigationUrlRVS.ini")));
			}
			
			return 0;

		} catch (Exception e) {
			// The version exceptions thrown above are also caught here and rewrapped, so callers
			// only see them with the load-error prefix.
			logger.error("Erro ao carregar arquivos de configuração");
			throw new EnvironmentConfigurationException(
					"Erro ao carregar arquivos de configuração: "
							+ e.getMessage());
		}
	}
}
