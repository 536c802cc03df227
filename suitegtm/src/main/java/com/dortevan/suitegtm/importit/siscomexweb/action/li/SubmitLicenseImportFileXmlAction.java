/*
 * Submits an LI batch XML file to the batch transmission service and starts the query of the
 * resulting batch. It opens the transmission menu page, reads the XML file name from the LI
 * section of the child INI, and re-encodes the file from ISO-8859-1 to UTF-8 in two passes. The
 * first pass writes a TEMP- copy, and the second writes a UTF8- copy that also declares UTF-8. The
 * UTF8- file is posted as multipart data. The batch number is read from the first cell of the
 * reply table. If it holds "RLI", it is stored in the context and the consult action is chained;
 * otherwise the action records an error and returns -1.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.li;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

public class SubmitLicenseImportFileXmlAction extends AbstractWebAction<SiscomexWebContext> {

    private Logger logger = null;
    /**
     * Shared helper used below to pull text out of the parsed reply page.
     */
    private SiscomexWebElement element = SiscomexWebElement.getInstance();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction#doAction(
	 * com.dortevan.suitegtm.commons.webnavigation.WebNavigationContext)
	 */
	@Override
	protected int doAction(final SiscomexWebContext navigationContext) throws WebNavigationException {
		logger = LogManager.getLogger(Thread.currentThread().getName());

		setAcceptAllHttpStatus(true);
		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, "REGISTRO");


		/* RECUPERA DADOS */
		Wini wini = navigationContext.getChildWini();

		get(WebSolution.MAIN_URL+"li_web-7/liweb_menu_li_transmitir_lote.do");

		logger.info("INFO SFW - Realizando o envio da LI via estrutura própria.");
		
		/* RECUPERA O NOME DO ARQUIVO ATRAVÉS DO INI */
		String xmlName = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue())
								.get("ARQUIVO_ENVIO_LI");

		// All three files sit in the child workspace folder, and the TEMP- and UTF8- prefixes keep
		// the original untouched.
		File source    = new File(navigationContext.getChildWorkspaceFolder()+"/"+xmlName);
		File targetTemp  = new File(navigationContext.getChildWorkspaceFolder()+"/TEMP-"+xmlName);
		File targetFinal  = new File(navigationContext.getChildWorkspaceFolder()+"/UTF8-"+xmlName);

		/* Primeiro passo - Abre o arquivo original (ISO-8859-1) e salva em UTF-8 */
		try {
			// ISO-8859-1 maps every byte to one character, so any input decodes without error
			// before being re-encoded as UTF-8.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(source), Charsets.ISO_8859_1));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetTemp),Charsets.UTF_8));
			
			char[] buffer = new char[16384];
			int read;
			// Only the `read` characters filled on each pass are written, so the last, shorter
			// chunk is not padded with stale buffer data.
			while ((read = br.read(buffer)) != -1)
			bw.write(buffer, 0, read);
			
			// Closing the writer flushes its buffer; the second pass reads this file, so it must
			// be closed first.
			bw.close();	
			br.close();

		} catch (Exception e) {
			String message = "INFO SFW - Falha ao converter o arquivo de envio da LI para UTF-8.";
			logger.error(message, e);
			util.addError(message);
			return -1;
		}
		/* Segundo passo - Abre o arquivo em UTF-8, troca a declaração de encoding para UTF-8, e salva em UTF-8 */
		try {
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(targetTemp), Charsets.UTF_8));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFinal),Charsets.UTF_8));

		String line;
		while ((line=br.readLine())!= null) {
			// Every occurrence on a line is replaced, e.g. encoding="ISO-8859-1" in the XML
			// declaration becomes encoding="UTF-8" to match the bytes now in the file.
			if(line.contains("ISO-8859-1")){
				line = line.replace("ISO-8859-1", "UTF-8");
			}
			// Line endings come out as "\n", and the last line gains one even if the source ended
			// without one.
			bw.write(line + "\n");
		}
		bw.close();	
		br.close();
		
		} catch (Exception e) {
			String message = "INFO SFW - Falha ao gravar o arquivo final de envio da LI em UTF-8.";
			logger.error(message, e);
			util.addError(message);
			return -1;
		} 

		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

		/* INCLUI O ARQUIVO */
		multipartEntityBuilder.addBinaryBody(Property.SEND_LI_FILE_INPUT_NAME.getValue(),
				targetFinal, ContentType.create("text/xml"), targetFinal.getName());
		// The boundary is the decimal count of usable bytes on the file's partition, e.g. 52428800
		// gives the boundary "52428800".
		multipartEntityBuilder.setBoundary(String.valueOf(targetFinal.getUsableSpace()));
		HttpEntity entity = multipartEntityBuilder.build();
		
		
		post(WebSolution.MAIN_URL + "li_web-7/liweb_transmitir_lote_li.do", entity);

		Document document = getResponseDocument();

		/* RECUPERAR MENSAGEM E PEGAR O NÚMERO DO LOTE */
		String messagePart = element.getValueByAttribute(document, "select", "table[class=table-simples] tbody tr td");
		String numberPart  = "";
		// Takes the second space-separated word of the cell text, e.g. "Lote RLI0001 recebido"
		// gives "RLI0001"; a null cell or a single word throws, and numberPart stays empty.
		try {
			numberPart = messagePart.split(" ")[1];
		} catch (Exception e) {}

		if (StringUtils.isEmpty(numberPart)) {
			String message = "INFO SFW - Falha ao tentar recuperar o número do lote.";
			util.addError(message);
			return -1;	
		}
		else if(!numberPart.contains("RLI")){		
			String message = "INFO SFW - Falha ao tentar recuperar o número do lote no padrão correto (RLI...)";
			util.addError(message);
			return -1;
		}

		// Describes a single part, the new batch, with an empty identification list; the method is
		// set to "REGISTRO", matching the util created above, before the consult action is
		// chained.
		navigationContext.setJsonParts("{'parts' : [{'numPart' : '"+numberPart+"', 'identifications' : []}]}");
		navigationContext.setMethod("REGISTRO");
		
		util.addMessage("NUM_LOTE", numberPart);
    	String message  = "INFO SFW - Realizando a consulta da LI com o número de lote: "+numberPart;
    	logger.info(message);

	    // Runs the batch query next, after the context values above have been set.
	    chainAction(new ConsultLicenseImportPartAction());
	    return 0;
	}
}
