/*
 * Runs one navigation pass per loaded INI configuration: setup records the version, creates an
 * html-log directory and runs a configuration action, then each Wini is placed in the shared
 * WebContext before an operation-choosing action runs. main passes command-line arguments to the
 * context and starts run.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv;

import com.dortevan.suitegtm.commons.webnavigation.AbstractWebNavigationSolution;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration.EscolheOperacaoAExecutar;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration.SelecionaArquivosWiniParaExecutar;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.Utils;

import java.util.List;

import org.ini4j.Wini;

public class WebSolution extends AbstractWebNavigationSolution<WebContext>
{

	public WebSolution(String... applicationParameters)
	{
		super("Siscoserv-java", "2.0.5 - Numlock: 19892", new WebContext(applicationParameters));
	}

	@Override
	protected void beforeNavigation(WebContext navigationContext) throws EnvironmentConfigurationException
	{
		navigationContext.setVersaoDaAplicacao("2.0.5");
		Utils.criaDiretorio("html-log");
		doConfigurationAction(new SelecionaArquivosWiniParaExecutar());
	}

	@Override
	protected void doNavigation(WebContext navigationContext) throws WebNavigationException
	{
		List<Wini> listaWini = navigationContext.getListaWiniCsWeb();
		String operacaoAnterior = "";

		for (Wini wini_cs_web : listaWini)
		{
			// The initial empty prefix matches every name, so the first file never resets login;
			// afterwards "ABC_2.ini" after "ABC_1.ini" keeps the session while "XYZ_1.ini" clears
			// it.
			if (!wini_cs_web.getFile().getName().startsWith(operacaoAnterior))
			{
				navigationContext.setLoginDone(false);
			}
			
			navigationContext.setWini_cs_web(wini_cs_web);
			doAction(new EscolheOperacaoAExecutar());
			// The prefix is the first three characters of the file name; names shorter than three
			// characters throw StringIndexOutOfBoundsException.
			operacaoAnterior = wini_cs_web.getFile().getName().substring(0,3);
		}

	}

	@Override
	protected void afterNavigation(WebContext navigationContext) throws WebNavigationException
	{
	}

	public static void main(String args[])
	{
		new WebSolution(args).run();
	}
}
