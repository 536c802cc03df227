/*
 * After confirming the page shows "Dados Do Negócio", deletes every DI listed in the second
 * "tabela" table and then every RE in the third. For each row it stores the row's id in the
 * context and chains an ExcluirDI or ExcluirRE request. The RE/DI flag is cleared when both tables
 * are done; any error, including a missing table or header row, is logged and rethrown as
 * WebNavigationException.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ResgataREeDIEExclui extends AbstractWebAction<WebContext> {

    private  static Logger logger = Logger.getLogger( ResgataREeDIEExclui.class );

    @Override
    protected int doAction( WebContext navigationContext ) throws WebNavigationException {

        try {
            Document document = navigationContext.getDocument();
            if ( !estaNaPaginaEsperada( document )) {
                throw new WebNavigationException( "Erro ao retornar a página esperada." );
            }
            // Tables are picked by position, index 1 holding DIs and index 2 holding REs; fewer
            // than three tables throws and ends in the catch below.
            Elements elements = document.getElementsByClass( "tabela" );
            Element di = elements.get( 1 );
            Elements tagsDI = di.getElementsByTag( "tr" );
            Iterator<Element> iteratorDI = tagsDI.iterator();
            // pula as duas primeiras linhas da tabela
            iteratorDI.next();
            iteratorDI.next();
            while (iteratorDI.hasNext()) {
                Element trDI = iteratorDI.next();
                // The id is the text between the first "(" and ")" of the onClick on the row's
                // last element; an onClick of "x(57)" gives "57".
                String id = trDI.getAllElements().last().attr( "onClick" );
                id = id.substring( id.indexOf( "(" )+1, id.indexOf( ")" ) );
                navigationContext.setIdSiteSiscoserv( id );
                chainAction( new WebLoadRequestAction( "ExcluirDI" ) );
            }


            Element re = elements.get( 2 );
            Elements tagsRE = re.getElementsByTag( "tr" );
            Iterator<Element> iteratorRE = tagsRE.iterator();
            String id = null;
            // Skips the same two header rows as in the DI table; a table with fewer rows throws
            // here.
            iteratorRE.next();
            iteratorRE.next();

            while (iteratorRE.hasNext()) {
                Element trRE = iteratorRE.next();
                id = trRE.getAllElements().last().attr( "onClick" );
                id = id.substring( id.indexOf( "(" )+1, id.indexOf( ")" ) );
                navigationContext.setIdSiteSiscoserv( id );
                chainAction( new WebLoadRequestAction( "ExcluirRE" ) );
            }

            navigationContext.setHaREouDI( false );

        } catch (Exception e) {
            logger.error( "Erro excluindo os REs e DIs: " + e.toString() );
            throw new WebNavigationException( "Erro excluindo os REs e DIs: " + e.toString() );
        }
        return 0;
    }

    /**
     * True only when at least one element's own text contains "Dados Do Negócio".
     */
    private boolean estaNaPaginaEsperada( Document document ) {
        if ( document.getElementsContainingOwnText( "Dados Do Negócio" ) == null ) {
            return false;
        }
        if ( document.getElementsContainingOwnText( "Dados Do Negócio" )
            .isEmpty() ) {
            return false;
        }
        return true;
    }
}
