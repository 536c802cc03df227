/*
 * Builds a basic XML of registrations scraped from Siscoserv pages, with one child element per
 * registration listed in the batch INI file. doAction reads the record count and each record's
 * section from that INI file. For each record it runs a ConsultarRegistro request and stores the
 * resulting page in the document field. The three adiciona* helpers then read that page and append
 * header, NBS and RE/DI data under a new element named after the file type. The shared xml, raiz
 * and document fields are only valid inside that loop, and the finished tree is written to the
 * path given to the constructor.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.model.Enquadramento;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.AbstractAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception.XMLNaoCriadoException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.ManipulaEnquadramentosHelper;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.PrintUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.XmlGeneratorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;

public class CriaXMLBasicoDeRegistroAPartirDoSiscoserv extends AbstractWebAction<WebContext>{

    /**
     * Class-level logger used to report whether the XML was saved or failed.
     */
    private static Logger logger = Logger.getLogger(CriaXMLBasicoDeRegistroAPartirDoSiscoserv.class);
    
    /**
     * These fields are set by doAction and shared with the helpers. The document field is replaced
     * for every record, so the helpers must only run after the execute step of the current
     * iteration.
     */
    private XmlGeneratorUtils xml;
    private Element raiz;
    private Document document;
    private String tipoArquivoUpperCase;
    private String path;
    private List<Enquadramento> listaEnquadramentos;

    /**
     * The path is where xml.store writes the finished XML once all records are processed.
     */
    public CriaXMLBasicoDeRegistroAPartirDoSiscoserv(String path){
        this.path = path;
    }
    
    @Override
    protected int doAction(WebContext navigationContext) throws WebNavigationException {
        // The type is upper-cased so that element names, INI section names and the "RAS"
        // comparisons all use one form.
        tipoArquivoUpperCase = navigationContext.getIdentificador_tipo().toUpperCase();
        listaEnquadramentos = navigationContext.getListaEnquadramentos();
        
        try{
            xml = XmlGeneratorUtils.getInstance(true, true);
            raiz = xml.put("Retorno");
            
            // The INI file name is "arquivo" followed by the batch file name taken from the
            // context.
            Wini wini = IniUtils.loadWiniInstance("arquivo"+navigationContext.getNome_arquivo_lote());
            // The key is "quant_" plus the lower-cased type, so type "ras" reads
            // QUANTIDADE/quant_ras. A missing or non-numeric value makes Integer.valueOf throw.
            // The catch below turns that into XMLNaoCriadoException.
            int qtd_registros = Integer.valueOf(wini.get("QUANTIDADE", "quant_"+tipoArquivoUpperCase.toLowerCase()));
            
            // Records are numbered from 1. With a count of 0 no request is made, and the stored
            // XML holds only the Retorno root.
            for(int contador_registros = 1; contador_registros <= qtd_registros; contador_registros++){
                // Selects the section named TYPE_n, for example RAS_1 and then RAS_2, as the input
                // for the next request.
                navigationContext.setSectionALer(wini.get(tipoArquivoUpperCase+"_"+contador_registros));

                // The request is loaded before it is executed. The page is read from the context
                // only after the execute action has run.
                chainAction(new WebLoadRequestAction("ConsultarRegistro"));
                List<AbstractAction> actions = navigationContext.getActions();
                PrintUtils.printaAcoes(actions);
                chainAction(new WebExecuteRequestAction());
                document = navigationContext.getDocument();
                
                Element registro = xml.put(raiz, tipoArquivoUpperCase);
                adicionaInformacoesBase(registro);
                Element nbs = xml.put(registro, "RelacaoNBS");
                adicionaInformacoesNbs(nbs);
                // RAS records get a RelacaoDI element, and every other type gets RelacaoRE.
                // adicionaREouDI uses the same rule to name its children.
                Element re_di = tipoArquivoUpperCase.equalsIgnoreCase("RAS") ? xml.put(registro, "RelacaoDI") : xml.put(registro, "RelacaoRE");
                adicionaREouDI(re_di);
            }
            
            xml.store(path);
            logger.info("Arquivo basico XML a partir do Siscoserv salvo com sucesso!");
            
        }catch(Exception e){
            logger.error("Não foi possível gerar o XML de verificação de registro a partir do Siscoserv: " + e.toString());
            throw new XMLNaoCriadoException(e.toString());
        }
        
        return 0;
    }
    
    private void adicionaInformacoesBase(Element element){
        Elements elements = document.getElementById("cabecaRegistro").getElementsByTag("tr");
        // getAllElements includes the row itself at index 0, so the fixed indexes here count the
        // tr and all its nested tags.
        Elements lista = elements.get(1).getAllElements();
        String CPFAdquirente = lista.get(4).text();
        lista = elements.get(3).getAllElements();
        String numeroRegistro = lista.get(2).text();
        String moeda = lista.get(4).text();
        // Keeps only the text before the first space. If the text has no space, indexOf returns -1
        // and substring throws.
        moeda = moeda.substring(0, moeda.indexOf(' '));
        
        // Left-pads the code to three digits, so "7 ..." becomes "007" and "12 ..." becomes "012".
        // Codes of three or more digits are left as they are.
        if(moeda.length() == 1){
            moeda = "00".concat(moeda);
        }else if(moeda.length() == 2){
            moeda = "0".concat(moeda);
        }
        
        // The seller data comes from the fourth element with class "tabela". In that table, rows 0
        // to 3 hold name, address, country and NIF at element index 3.
        elements = document.getElementsByClass("tabela").get(3).getElementsByTag("tr");
        
        String nomeVendedor = elements.get(0).getAllElements().get(3).text();
        String enderecoVendedor = elements.get(1).getAllElements().get(3).text();
        String paisVendedor = elements.get(2).getAllElements().get(3).text();
        paisVendedor = paisVendedor.substring(0, paisVendedor.indexOf(' '));
        String NIFVendedor = elements.get(3).getAllElements().get(3).text();
        
        // Uses the second element whose own text contains "Informações Complementares". The value
        // is element index 2 of its parent's subtree.
        elements = document.getElementsContainingOwnText("Informações Complementares").get(1).parent().getAllElements();
        String textComplemento = elements.get(2).text();
        // The page's placeholder text for no complementary information is written out as an empty
        // value.
        if(textComplemento.equalsIgnoreCase("Nenhuma informação complementar")){
            textComplemento = "";
        }
        
        // Children are appended in this fixed order. The first one is named "Codigo" plus the
        // type, for example CodigoRAS.
        xml.addValueToElement(element, xml.put("Codigo".concat(tipoArquivoUpperCase), numeroRegistro));
        xml.addValueToElement(element, xml.put("CPFAdquirente", CPFAdquirente));
        xml.addValueToElement(element, xml.put("NomeVendedor", nomeVendedor));
        xml.addValueToElement(element, xml.put("EnderecoVendedor", enderecoVendedor));
        xml.addValueToElement(element, xml.put("PaisVendedor", paisVendedor));
        xml.addValueToElement(element, xml.put("Moeda", moeda));
        xml.addValueToElement(element, xml.put("NIF", NIFVendedor));
        xml.addValueToElement(element, xml.put("TextoComplemento", textComplemento));
    }
    
    
    private void adicionaInformacoesNbs(Element element){
        // If the type text never appears, the record gets an empty RelacaoNBS.
        Elements elements = document.getElementsContainingOwnText(tipoArquivoUpperCase);
        if(elements.isEmpty()){
            return;
        }
        // The sixth element containing the type text is used as an anchor. The sibling after its
        // parent is the first NBS block.
        org.jsoup.nodes.Element x = elements.get(5).parents().get(0).nextElementSibling();
        
        // Walks the sibling blocks until one of three things happens: there are no more siblings,
        // a block's text is "1- Aditivo ao TYPE", or a block of 32 or more characters starts with
        // the 31-character "Vinculação à Importação de Bens".
        while(x != null && !x.text().equalsIgnoreCase("1- Aditivo ao ".concat(tipoArquivoUpperCase)) && (x.text().length() < 32 || !x.text().substring(0, 31).equalsIgnoreCase("Vinculação à Importação de Bens"))){
            Element nbsAtual = xml.put(element, "NBS");
            
            elements = x.getElementsByTag("tr").get(1).children();
            String codigoNbs = elements.get(0).text();
            String dataInicio = elements.get(1).text();
            String dataConclusao = elements.get(2).text();
            //Informa código e nome do país
            String paisDestino = elements.get(3).text();
            paisDestino = paisDestino.substring(0, paisDestino.indexOf(' '));
            String modo = elements.get(4).text();
            // Keeps the text after the first space. With no space, indexOf gives -1, so the whole
            // text is kept.
            modo = modo.substring(modo.indexOf(' ')+1);
            
            elements = x.getElementsByClass("tabela").last().getElementsByTag("td");
            String valor = elements.get(1).text();
            // Char 160 is the non-breaking space. The amount is the text after the first one, and
            // if there is none the full text is kept.
            valor = valor.substring(valor.indexOf(160)+1);

            xml.addValueToElement(nbsAtual, xml.put("CodigoNbs", codigoNbs));
            xml.addValueToElement(nbsAtual, xml.put("DataInicio", dataInicio));
            xml.addValueToElement(nbsAtual, xml.put("DataConclusao", dataConclusao));
            xml.addValueToElement(nbsAtual, xml.put("PaisDestino", paisDestino));
            xml.addValueToElement(nbsAtual, xml.put("Modo", modo));
            xml.addValueToElement(nbsAtual, xml.put("Valor", valor));
            
            adicionaEnquadramentos(nbsAtual, x);

            x = x.nextElementSibling();
        }
    }
    
    private void adicionaEnquadramentos(Element nbsAtual, org.jsoup.nodes.Element x){
        // getElementsMatchingOwnText treats its argument as a regular expression. Only the first
        // match is used.
        Elements elements = x.getElementsMatchingOwnText("Enquadramentos");
        
        if(elements.isEmpty()){
            return;
        }
        
        Element enquadramentos = xml.put(nbsAtual, "Enquadramentos");
        // Cells are read in pairs, and only the even indexes 0, 2, 4 and so on are taken as
        // descriptions.
        elements = elements.get(0).nextElementSibling().getElementsByTag("tbody").get(0).getElementsByTag("td");
        int cont = 0;
        List<String> list = new ArrayList<String>();
        
        // The loop ends at the first exception, either an index past the last cell or a failure in
        // the lookup helper. Values collected so far are still written.
        while(true){
            String descricaoEnq;
            String valorEnq;
            
            try{
                descricaoEnq = elements.get(cont).text();
                valorEnq = ManipulaEnquadramentosHelper.getValorEnquadramentoPorDescricao(listaEnquadramentos, descricaoEnq);
                list.add(valorEnq);
            }catch(Exception e){

                // This is a plain string sort, so "10" comes before "9".
                Collections.sort(list);
                
                for(String valor : list){
                    xml.addValueToElement(enquadramentos, xml.put("Enq", valor));
                }
                
                break;
            }
            cont = cont + 2;
        }
    }
    
    
    private void adicionaREouDI(Element element){
        // This uses the same RAS rule as doAction, so the child names (DI or RE) match the parent
        // RelacaoDI or RelacaoRE.
        String tipo = (tipoArquivoUpperCase.equalsIgnoreCase("RAS")) ? "DI" : "RE";
        Elements elements = document.getElementsMatchingOwnText("Vinculação à Importação de Bens");
        
        if(elements.isEmpty()){
            return;
        }
        
        // Takes the second match, because the first occurrence of the heading is not the one used
        // here. If there is only one match, get(1) throws and doAction aborts. Values are the odd
        // cells 1, 3, 5 and so on of the next sibling.
        elements = elements.get(1).nextElementSibling().getElementsByTag("td");
        int cont = 1;
        List<String> list = new ArrayList<String>();

        // The loop runs until get throws past the last cell. The collected values are then sorted
        // as strings and appended.
        while(true){
            String descricaoEnq;
            
            try{
                descricaoEnq = elements.get(cont).text();
                list.add(descricaoEnq);
            }catch(Exception e){
                
                Collections.sort(list);
                
                for(String valor : list){
                    xml.addValueToElement(element, xml.put(tipo, valor));
                }
               
                break;
            }
            cont = cont + 2;
        }
    }
}
