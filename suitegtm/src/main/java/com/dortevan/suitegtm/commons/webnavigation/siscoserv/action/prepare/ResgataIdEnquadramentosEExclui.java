/*
 * Deletes every enquadramento listed on the current page. Each element with id "idImagemExcluir"
 * yields an id and an RC value parsed from its HTML; both are stored in the context before an
 * ExcluirEnquadramento request is chained. The enquadramento flag is then cleared, and any failure
 * is logged and rethrown as WebNavigationException.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ResgataIdEnquadramentosEExclui extends AbstractWebAction<WebContext> {

    private static Logger logger = Logger.getLogger( ResgataIdEnquadramentosEExclui.class );

    @Override
    protected int doAction(WebContext navigationContext) throws WebNavigationException {

        try {
            Document document = navigationContext.getDocument();

            Element imagemExcluir = document.getElementById( "idImagemExcluir");
            while(imagemExcluir != null ) {
                String html = imagemExcluir.toString();
                // Takes the text from after "(" up to two characters before ")"; for "(12,'3')"
                // that is "12,'3", which gives id "12" and, after the first quote, RC "3".
                String conteudo = html.substring( html.indexOf( '(') + 1, html.indexOf( ')') - 1 );
                String id = conteudo.substring( 0, conteudo.indexOf( ',' ) );
                String rc = conteudo.substring( conteudo.indexOf( '\'') + 1 );

                navigationContext.setIdSiteSiscoserv( id );
                navigationContext.setRcEnquadramentoAExcluir( rc );
                // The loop rescans the document fetched at the start, so removing the handled
                // element is what advances it to the next one.
                document.getElementById( "idImagemExcluir" ).remove();
                chainAction( new WebLoadRequestAction( "ExcluirEnquadramento" ) );
                imagemExcluir = document.getElementById( "idImagemExcluir");
            }
            navigationContext.setHaEnquadramento( false );
        } catch (Exception e) {
            logger.error( "Erro ao resgatar e excluir os enquadramentos: " + e.toString());
            throw new WebNavigationException( e.toString() );
        }
        return 0;
    }
}
