/*
 * Builds one XML file of RP/RF pages by chaining request actions over the shared WebContext. For
 * each list index it loads and runs a query request and chains ValidaMapaDeIdDeFatura. Then, for
 * every value in the context's id map, it loads and runs an access request and passes the
 * resulting page to a GeradorXMLDoSiscoserv. The XML is written once, after all loops, to a path
 * derived from the batch file name.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.GeradorXMLDoSiscoserv;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.PrintUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.ini4j.Profile;
import org.jsoup.nodes.Document;

public class CriaXMLCompletoDeRP_RFAPartirDoSiscoserv extends AbstractWebAction<WebContext>{

    private static Logger logger = Logger.getLogger(CriaXMLCompletoDeRegistroEAditivoAPartirDoSiscoserv.class);
    
    private String operacaoConsulta;
    
    /**
     * operacaoConsulta selects the mode; only "POR_LISTA" and "POR_CNPJ" are recognised, ignoring
     * case, and any other value processes no indices but still writes the XML file.
     */
    public CriaXMLCompletoDeRP_RFAPartirDoSiscoserv(String operacaoConsulta){
        this.operacaoConsulta = operacaoConsulta;
    }
    
    @Override
    protected int doAction(WebContext navigationContext) throws WebNavigationException {

        try{
            // Drops the first character and the last four, so "/lote1.txt" becomes "lote1" and the
            // output path "lote1.xml"; a name shorter than five characters throws, which is
            // reported as a WebNavigationException.
            String nomeArqLote = navigationContext.getNome_arquivo_lote().substring(1);
            nomeArqLote = nomeArqLote.substring(0, nomeArqLote.length()-4);
            String path = nomeArqLote+".xml";
            
            GeradorXMLDoSiscoserv geradorXML = new GeradorXMLDoSiscoserv(navigationContext);
            Profile.Section section = navigationContext.getSectionALer();
            int quantidadeLista = 0;
            
            if(operacaoConsulta.equalsIgnoreCase("POR_LISTA")){
                // A missing or non-numeric quant_lista throws here, ending the action with a
                // WebNavigationException.
                quantidadeLista = Integer.valueOf(section.get("quant_lista"));
            }else if(operacaoConsulta.equalsIgnoreCase("POR_CNPJ")){
                quantidadeLista = 1;
            }
            
            for(int contador_lista = 1; contador_lista <= quantidadeLista; contador_lista++){
                navigationContext.setNumero_registro(contador_lista);
                
                if(operacaoConsulta.equalsIgnoreCase("POR_LISTA")){
                    chainAction(new WebLoadRequestAction("ConsultarRP_RF"));
                }else if(operacaoConsulta.equalsIgnoreCase("POR_CNPJ")){
                    chainAction(new WebLoadRequestAction("ConsultarRP_RFPorCNPJ"));
                }
                
                PrintUtils.printaAcoes(navigationContext.getActions());
                chainAction(new WebExecuteRequestAction());
                
                chainAction(new ValidaMapaDeIdDeFatura());
                // Only the map's values are used as site ids and the keys are ignored; an empty
                // map adds no page for this index.
                Map<String,String> map = navigationContext.getMapaDeIdDeFatura();
                
                for(Map.Entry<String, String> entry : map.entrySet()){
                    navigationContext.setIdSiteSiscoserv(entry.getValue());
                    navigationContext.setNumero_registro(contador_lista);
                    
                    if(operacaoConsulta.equalsIgnoreCase("POR_LISTA")){
                        chainAction(new WebLoadRequestAction("AcessarRP_RF"));
                    }else if(operacaoConsulta.equalsIgnoreCase("POR_CNPJ")){
                        chainAction(new WebLoadRequestAction("AcessarRP_RFPorCNPJ"));
                    }

                    PrintUtils.printaAcoes(navigationContext.getActions());
                    chainAction(new WebExecuteRequestAction()); 
                    
                    // The page read here is the one the context holds after the access request
                    // just executed.
                    Document document = navigationContext.getDocument();
                    geradorXML.adicionaPaginaComInfosCompletasDeRP_RF(document);
                }
            }
            
            geradorXML.gravaXML(path);
            logger.info("Arquivo completo XML de RP/RF do Siscoserv salvo com sucesso!");
        }catch(Exception e){
            logger.error("Não foi possível gerar o XML completo de RP/RF a partir do Siscoserv: " + e.toString());
            throw new WebNavigationException("Erro na criação do XML de RP/RF: "+e.toString());
        }
        
        // Returns 0 whenever the action completes without an exception.
        return 0;
    }
}
