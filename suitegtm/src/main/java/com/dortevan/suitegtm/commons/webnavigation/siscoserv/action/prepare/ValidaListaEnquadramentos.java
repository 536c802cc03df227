/*
 * Builds the context's enquadramento list from the current page. Each option of the
 * idSelectEnquadramento select gives a value and a description, and its RC indicator is taken by
 * position from a delimited list embedded in the visaoServico HTML. Any failure, including an
 * empty body, is logged and rethrown as a WebNavigationException.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.model.Enquadramento;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ValidaListaEnquadramentos extends AbstractWebAction<WebContext> {

	private static Logger logger = Logger.getLogger(ValidaListaEnquadramentos.class);

	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException {
		try {
			Document document = navigationContext.getDocument();

			if (!document.body().hasText()) {
				throw new WebNavigationException("Erro de conexão com o servidor");
			}

			// Extrai do HTML da visão de serviço o trecho entre a primeira aspa simples e o primeiro ';',
			// que contém os indicadores de RC de cada enquadramento separados por um delimitador
			Element elementoVisaoServico = document.getElementById("visaoServico");
			String htmlVisaoServico = elementoVisaoServico.toString();
			String trecho = htmlVisaoServico.substring(htmlVisaoServico.indexOf(39), htmlVisaoServico.indexOf(59));

			// The delimiter is cut from trecho itself before the quotes are removed: it starts at
			// one character and ends just past another. split then treats that delimiter as a
			// regular expression.
			String pattern = trecho.substring(trecho.indexOf(44), trecho.indexOf(9) + 1);
			trecho = trecho.replace("'", "");
			String array[] = trecho.split(pattern);

			Element opcoes = document.getElementById("idSelectEnquadramento");

			Elements opcoesEnquadramento = opcoes.getElementsByTag("option");

			List<Enquadramento> lista = new ArrayList<Enquadramento>();

			int ind = 0;

			for (Element enquadramento : opcoesEnquadramento) {
				Enquadramento enq = new Enquadramento();
				enq.setValor(enquadramento.val());
				// Indicators are matched to options only by position, so the n-th option gets the
				// n-th split piece. An index past the end of the array is caught below and
				// reported as a validation error.
				enq.setInRc(array[ind]);
				enq.setDescricao(enquadramento.text());

				lista.add(enq);
				ind++;
			}
			navigationContext.setListaEnquadramentos(lista);

			return 0;
		} catch (Exception e) {
			logger.error("Erro na validação da lista de enquadramento: " + e.toString());
			throw new WebNavigationException("Erro na validação da lista de enquadramento: " + e.toString());
		}
	}
}
