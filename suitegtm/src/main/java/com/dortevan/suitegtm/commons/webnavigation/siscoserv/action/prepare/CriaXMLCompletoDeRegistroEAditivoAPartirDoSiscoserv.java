/*
 * Builds one XML file of full registration pages by chaining request actions over the shared
 * WebContext. List mode runs ConsultarRegistro once per index up to quant_lista. CNPJ mode first
 * runs a CNPJ query and collects registration numbers from every result page. It stores them in
 * the section as num_1, num_2 and so on, then runs ConsultarRegistro for each. Each fetched page
 * goes to a GeradorXMLDoSiscoserv, which is saved once at the end.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.AbstractAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.GeradorXMLDoSiscoserv;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.PrintUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CriaXMLCompletoDeRegistroEAditivoAPartirDoSiscoserv extends AbstractWebAction<WebContext>{

    private static Logger logger = Logger.getLogger(CriaXMLCompletoDeRegistroEAditivoAPartirDoSiscoserv.class);
    
    private String operacaoConsulta;
    /**
     * Filled only in CNPJ mode and replaced on each such run.
     */
    private List<String> listaDeRegistrosAConsultar;
    
    public CriaXMLCompletoDeRegistroEAditivoAPartirDoSiscoserv(String operacaoConsulta){
        this.operacaoConsulta = operacaoConsulta;
    }
    
    @Override
    protected int doAction(WebContext navigationContext) throws WebNavigationException {

        try{
            // Same derivation as the RP/RF action: "/lote1.txt" yields "lote1.xml".
            String nomeArqLote = navigationContext.getNome_arquivo_lote().substring(1);
            nomeArqLote = nomeArqLote.substring(0, nomeArqLote.length()-4);
            String path = nomeArqLote+".xml";
            
            GeradorXMLDoSiscoserv geradorXML = new GeradorXMLDoSiscoserv(navigationContext);
            Profile.Section section = navigationContext.getSectionALer();
            
            if(operacaoConsulta.equalsIgnoreCase("POR_LISTA")){
                // A missing or non-numeric quant_lista throws and is rethrown as
                // WebNavigationException; a value of zero or less fetches nothing but still writes
                // the XML.
                int quantidadeLista = Integer.valueOf(section.get("quant_lista"));
            
                for(int contador_lista = 1; contador_lista <= quantidadeLista; contador_lista++){
                    navigationContext.setNumero_registro(contador_lista);

                    chainAction(new WebLoadRequestAction("ConsultarRegistro"));

                    PrintUtils.printaAcoes(navigationContext.getActions());
                    chainAction(new WebExecuteRequestAction());

                    Document document = navigationContext.getDocument();
                    geradorXML.adicionaPaginaComInfosCompletas(document);
                }
            }else if(operacaoConsulta.equalsIgnoreCase("POR_CNPJ")){
                
                // The CNPJ query must run first, because retornaListaDeRegistrosAConsultarPorCNPJ
                // reads its result table from the context's current document.
                chainAction(new WebLoadRequestAction("ConsultarRegistroPorCNPJ"));
                PrintUtils.printaAcoes(navigationContext.getActions());
                chainAction(new WebExecuteRequestAction());
                listaDeRegistrosAConsultar = retornaListaDeRegistrosAConsultarPorCNPJ(navigationContext);
                
                int contador_registro = 1;
                for(String registro : listaDeRegistrosAConsultar){
                    // contador_registro is post-incremented on the next line, so the section key
                    // and the context index match: with numbers [A, B], num_1=A goes with index 1,
                    // then num_2=B with index 2.
                    section.put("num_" + contador_registro, registro);
                    navigationContext.setNumero_registro(contador_registro++);
                    chainAction(new WebLoadRequestAction("ConsultarRegistro"));

                    PrintUtils.printaAcoes(navigationContext.getActions());
                    chainAction(new WebExecuteRequestAction());

                    Document document = navigationContext.getDocument();
                    geradorXML.adicionaPaginaComInfosCompletas(document);
                }
            }
            
            // An unrecognised mode skips both branches and writes an XML with no pages added by
            // this action.
            geradorXML.gravaXML(path);
            logger.info("Arquivo completo XML a partir do Siscoserv salvo com sucesso!");
            
        }catch(Exception e){
            logger.error("Não foi possível gerar o XML completo a partir do Siscoserv: " + e.toString());
            throw new WebNavigationException(e.toString());
        }
        
        return 0;
    }
    
    /**
     * Collects the first-cell text of each data row of the table tabelaPesquisaRegistro, following
     * the pager when present; rows stay in page order and duplicates are kept.
     */
    private List<String> retornaListaDeRegistrosAConsultarPorCNPJ(WebContext navigationContext) throws WebNavigationException{
        Document document = navigationContext.getDocument();
        List<String> lista = new ArrayList<String>();
        
        // A missing table or tbody throws, as does a tbody without rows when the first row is
        // skipped below; each failure surfaces as a WebNavigationException in doAction.
        Elements linhas = document.getElementById("tabelaPesquisaRegistro").getElementsByTag("tbody").get(0).getElementsByTag("tr");
        Iterator<Element> it = linhas.iterator();
        it.next();

        while(it.hasNext()){
            Element temp = it.next();
            // getAllElements includes the row itself at index 0, so index 1 is the row's first
            // descendant element, whose text is taken as the registration number.
            String key = temp.getAllElements().get(1).text();
            lista.add(key);
        }
        
        Elements haMaisPaginas = document.getElementsByClass("nomeCampo");
        
        if(!haMaisPaginas.isEmpty()){
            String texto = haMaisPaginas.text();
            // The regex removes everything up to the last non-digit and keeps the trailing digits,
            // so "1 of 3" gives 3; text ending in a non-digit leaves an empty string and throws
            // NumberFormatException.
            int nrPaginas = Integer.valueOf(texto.trim().replaceAll("^.*\\D", ""));
            
            // Page 1 was already read above, so fetching starts at page 2; a count of 1 or less
            // fetches nothing more.
            for(int contador_paginas = 2; contador_paginas <= nrPaginas; contador_paginas++){
                navigationContext.setNumeroPagina(String.valueOf(contador_paginas));
                
                chainAction(new WebLoadRequestAction("ProximaPaginaRegistro"));
                List<AbstractAction> actions = navigationContext.getActions();
                PrintUtils.printaAcoes(actions);
                chainAction(new WebExecuteRequestAction());
                
                document = navigationContext.getDocument();
                linhas = document.getElementById("tabelaPesquisaRegistro").getElementsByTag("tbody").get(0).getElementsByTag("tr");
                it = linhas.iterator();
                it.next();

                while(it.hasNext()){
                    Element temp = it.next();
                    String key = temp.getAllElements().get(1).text();
                    lista.add(key);
                }
            }
        }else{
            return lista;
        }
        return lista;
    }
}
