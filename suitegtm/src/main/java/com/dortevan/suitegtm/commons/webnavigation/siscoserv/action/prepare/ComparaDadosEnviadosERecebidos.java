/*
 * Checks that the data Siscoserv holds matches the data that was sent, by exporting both sides to
 * XML and comparing the two trees. The class name stored in the context picks the branch. Each
 * branch chains load and execute actions to open the registration, addendum or RP/RF page.
 * GeradorXMLDoSiscoserv then writes the page's data to one file, and GeradorXMLDoIni writes the
 * batch file's data to another. Both files are then parsed and walked side by side. The first
 * difference raises XMLSaoDiferentesException naming the record code and the field; a walk with no
 * difference logs success and returns 0.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception.XMLSaoDiferentesException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.GeradorXMLDoIni;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.GeradorXMLDoSiscoserv;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.PrintUtils;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ComparaDadosEnviadosERecebidos extends AbstractWebAction<WebContext> {
    private static Logger logger = Logger.getLogger(WebLoadRequestAction.class);
    /**
     * Upper-cased record type, set at the start of each run. It is used to find the code element
     * during the walk and appears in every difference message.
     */
    private String tipoArquivoUpperCase;
    /**
     * Text of the most recently visited element named 'Codigo' plus the type, so that later errors
     * can name the record. It keeps its value between runs and is null on a new instance, so an
     * error found before any such element cites the previous value.
     */
    private String CodRegistroAtual;

    @Override
    protected int doAction(WebContext navigationContext) throws WebNavigationException {
        tipoArquivoUpperCase = navigationContext.getIdentificador_tipo().toUpperCase();
        Document document;
        // Both paths are relative, so they resolve against the working directory; each side is
        // written to, and then read back from, these same two names.
        String pathXMLSiscoserv = "dados_basicos_siscoserv.xml";
        String pathXMLIni = "dados_basicos_ini.xml";

        try {
            // If the name matches none of the three branches, nothing is written and the
            // comparison reads whatever files already exist at these paths. A missing file ends in
            // the generic WebNavigationException below.
            if (navigationContext.getClasseEmExecucao().equalsIgnoreCase("RetificarRegistro")) {

                //Preparando a lista de acoes a serem executadas
                chainAction(new WebLoadRequestAction("ConsultarRegistro"));
                PrintUtils.printaAcoes(navigationContext.getActions());

                //executando as acoes carregadas anteriormente
                chainAction(new WebExecuteRequestAction());

                // Read only after the execute step, so it reflects the page that step loaded.
                document = navigationContext.getDocument();
                //  Montando XML a partir do HTML Completo do SISCOSERV
                GeradorXMLDoSiscoserv geradorXMLSiscoserv = new GeradorXMLDoSiscoserv(navigationContext);
                geradorXMLSiscoserv.adicionaPaginaComInfosBasicasParaRegistro(document);
                //Gravando no arquivo
                geradorXMLSiscoserv.gravaXML(pathXMLSiscoserv);

                //  Montando XML a partir da alteração
                GeradorXMLDoIni geradorXMLIni = new GeradorXMLDoIni(navigationContext);
                geradorXMLIni.adicionaRegistroDoIni(navigationContext.getNome_arquivo_lote());
                geradorXMLIni.gravaXML(pathXMLIni);
            }else if(navigationContext.getClasseEmExecucao().equalsIgnoreCase("RetificarAditivo")){
                //Preparando a lista de acoes a serem executadas
                chainAction(new WebLoadRequestAction("ConsultarRegistro"));
                PrintUtils.printaAcoes(navigationContext.getActions());

                //executando as acoes carregadas anteriormente
                chainAction(new WebExecuteRequestAction());

                document = navigationContext.getDocument();
                //  Montando XML a partir do HTML Completo do SISCOSERV
                GeradorXMLDoSiscoserv geradorXMLSiscoserv = new GeradorXMLDoSiscoserv(navigationContext);
                geradorXMLSiscoserv.adicionaPaginaComInfosBasicasParaAditivo(document);
                //Gravando no arquivo
                geradorXMLSiscoserv.gravaXML(pathXMLSiscoserv);

                //  Montando XML a partir da alteração
                GeradorXMLDoIni geradorXMLIni = new GeradorXMLDoIni(navigationContext);
                geradorXMLIni.adicionaAditivoDoIni(navigationContext.getNome_arquivo_lote());
                geradorXMLIni.gravaXML(pathXMLIni);
            }
            else if(navigationContext.getClasseEmExecucao().equalsIgnoreCase("RetificarRP_RF")){
                //Pegando o numero que identifica o RP/RF no site e colocando no navigation context
                String id = navigationContext.getSectionALer().get("cod_fat_sisc");
                // Keeps the part after the first slash, then strips leading zeros: 'AB/000123'
                // gives '000123' and then '123'. With no slash, indexOf returns -1, so the whole
                // value is kept. An all-zero value such as '000' stays unchanged, because no
                // non-zero character breaks the loop.
                id = id.substring(id.indexOf("/") + 1);
                for(int i = 0; i < id.length(); i++){
                    if (id.charAt(i) != '0'){
                        id = id.substring(i);
                        break;
                    }
                }
                navigationContext.setIdSiteSiscoserv(id);

                //Carregando as acoes necessarias para consultar o RP_RF na tela do site
                chainAction(new WebLoadRequestAction("AcessarRP_RF"));
                PrintUtils.printaAcoes(navigationContext.getActions());

                //executando as acoes carregadas anteriormente
                chainAction(new WebExecuteRequestAction());

                document = navigationContext.getDocument();
                //  Montando XML a partir do HTML Completo do SISCOSERV
                GeradorXMLDoSiscoserv geradorXMLSiscoserv = new GeradorXMLDoSiscoserv(navigationContext);
                geradorXMLSiscoserv.adicionaPaginaComInfosBasicasDeRP_RF(document);
                //Gravando no arquivo
                geradorXMLSiscoserv.gravaXML(pathXMLSiscoserv);

                //  Montando XML a partir da alteração
                GeradorXMLDoIni geradorXMLIni = new GeradorXMLDoIni(navigationContext);
                geradorXMLIni.adicionaRP_RFDoIni(navigationContext.getNome_arquivo_lote());
                geradorXMLIni.gravaXML(pathXMLIni);
            }

            //  Lendo dos arquivos XMLs para fazer a comparacao
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName return element names in compareNodes.
            // Coalescing folds CDATA into the adjacent text, so each text run is compared as a
            // single node.
            dbf.setNamespaceAware(true);
            dbf.setCoalescing(true);
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setIgnoringComments(true);
            // Impede o acesso a DTDs e schemas externos
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            // Instancia do parser que vamos utilizar
            DocumentBuilder db = dbf.newDocumentBuilder();
            //Fazendo o parse do arquivo xml do siscoserv
            org.w3c.dom.Document doc1 = db.parse(new File(pathXMLSiscoserv));
            // Normalizing merges adjacent text nodes, so both trees split text the same way before
            // their children are counted.
            doc1.normalizeDocument();
            // Fazendo o parse do arquivo xml do ini
            org.w3c.dom.Document doc2 = db.parse(new File(pathXMLIni));
            doc2.normalizeDocument();

            // Fazendo comparação entre os arquivos
            compareNodes(doc1, doc2);

            logger.info("Os dados foram enviados e registrados com sucesso no Siscoserv!");
            return 0;
        } catch (XMLSaoDiferentesException e) {
            logger.error(e.getMessage());
            throw new XMLSaoDiferentesException(e.getMessage());
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new WebNavigationException("Erro na criação dos XMLs de comparação.");
        }
    }

    /**
     * Walks both trees in parallel, depth first, and throws on the first mismatch, so a normal
     * return means every compared node agreed. Nodes that are not a document, an element or a text
     * node are compared only by type.
     */
    private void compareNodes(Node n1, Node n2) throws Exception {

        if (n1.getNodeType() != n2.getNodeType()) {
            throw new XMLSaoDiferentesException(
                    "Different types of nodes: " + n1 + " " + n2);
        }

        // The node types were just found equal, so casting n2 to the same interface as n1 cannot
        // fail in any branch.
        if (n1 instanceof org.w3c.dom.Document) {

            org.w3c.dom.Document doc1 = (org.w3c.dom.Document) n1;
            org.w3c.dom.Document doc2 = (org.w3c.dom.Document) n2;

            compareNodes(doc1.getDocumentElement(), doc2.getDocumentElement());
        } else if (n1 instanceof Element) {
            Element e1 = (Element) n1;
            Element e2 = (Element) n2;
            // With type 'ras', this matches an element named 'CodigoRAS' in any letter case. Its
            // whole text content, including the text of descendants, becomes the code cited by
            // later errors.
            if(e1.getNodeName().equalsIgnoreCase("Codigo".concat(tipoArquivoUpperCase))){
                this.CodRegistroAtual = e1.getTextContent();
            }

            //Comparando os nomes das tags de dois nodes
            if (!e1.getLocalName().equals(e2.getLocalName())) {
                throw new XMLSaoDiferentesException("ERRO INTERNO -> NOMES DE TAG DIFERENTES: "
                        + e1.getLocalName() + " != " + e2.getLocalName());
            }

            //Comparando o namespace do xml, se existir
            String ns1 = e1.getNamespaceURI();
            String ns2 = e2.getNamespaceURI();

            // The names differ when only one side has a namespace or when the two namespaces are
            // not equal; both null counts as a match.
            if ((ns1 == null && ns2 != null) || (ns1 != null && !ns1.equals(ns2))) {
                throw new XMLSaoDiferentesException(
                        "Element namespaces names do not match: " + ns1 + " " + ns2);
            }

            //Comparando os atributos
            String n = "{" + e1.getNamespaceURI() + "}" + e2.getLocalName();
            NamedNodeMap attrs1 = e1.getAttributes();
            NamedNodeMap attrs2 = e2.getAttributes();
            // Only the attributes of the Siscoserv element are looked up on the other side, so
            // extra attributes on the .ini element never count as a difference. Namespace
            // declarations are skipped.
            for (int i = 0; i < attrs1.getLength(); i++) {
                Attr a1 = (Attr) attrs1.item(i);
                if (a1.getName().startsWith("xmlns")) {
                    continue; // ignore namespace declaration
                }
                Attr a2 = null;
                // An attribute with no namespace is found by its qualified name; any other is
                // found by namespace and local name.
                if (a1.getNamespaceURI() == null) {
                    a2 = (Attr) attrs2.getNamedItem(a1.getName());
                } else {
                    a2 = (Attr) attrs2.getNamedItemNS(a1.getNamespaceURI(), a1.getLocalName());
                }
                if (a2 == null) {
                    throw new XMLSaoDiferentesException(n + ": No attribute found:" + a1);
                }
                if (!a1.getValue().equals(a2.getValue())) {
                    throw new XMLSaoDiferentesException(n + ": Attribute values do not match: " +
                            a1.getValue() + " " + a2.getValue());
                }
            }
            //Comparando as tags filhas
            NodeList children1 = e1.getChildNodes();
            NodeList children2 = e2.getChildNodes();

            // Children are paired by position, so the counts must match first, and whitespace-only
            // text nodes count too. The message reports only whether each side has children, not
            // how many.
            if (children1.getLength() != children2.getLength()) {
                    throw new XMLSaoDiferentesException(
                            "Diferenca entre os dados do " + tipoArquivoUpperCase + " " + CodRegistroAtual + " " + " -> Problema no campo " + n1.getNodeName() + ": valor siscoserv = " + e1.hasChildNodes() + ", valor .ini = " + e2.hasChildNodes());
            }
            // Order matters: the i-th child on one side is compared with the i-th child on the
            // other.
            for (int i = 0; i < children1.getLength(); i++) {
                Node child1 = children1.item(i);
                Node child2 = children2.item(i);
                compareNodes(child1, child2);
            }
        } else if (n1 instanceof Text) {
            // CDATA sections are Text too. Both values are trimmed before comparing, so leading or
            // trailing whitespace never counts as a difference, while the message shows the
            // untrimmed values.
            String n1Data = ((Text) n1).getData().trim();
            String n2Data = ((Text) n2).getData().trim();
            if (!n1Data.equals(n2Data)) {
                // The field named in the message is the parent element of the differing text.
                throw new XMLSaoDiferentesException("Diferenca entre os dados do " + tipoArquivoUpperCase + " " + CodRegistroAtual + " " + " -> Problema no campo " + n1.getParentNode().getNodeName() + ": valor siscoserv = " + n1.getNodeValue() + ", valor .ini = " + n2.getNodeValue());
            }
        }
    }
}
