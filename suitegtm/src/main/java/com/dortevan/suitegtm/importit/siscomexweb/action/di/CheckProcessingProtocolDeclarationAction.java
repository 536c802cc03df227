/*
 * Checks whether a DI transmission is still being processed on the Siscomex web service, and
 * re-queues work accordingly. The flow decrements the shared running-process count for the child
 * workspace and stops with -1 if the global too-many-access flag is set. It then chains web client
 * setup from the child ini and a login, posts the transmission number to the diagnosis page and
 * validates the HTTP status. If the page reports "Protocolo Em Processamento", it queues a fresh
 * copy of itself. Otherwise it queues SendToRegisterDeclarationAction with the parsed page. Both
 * queueing paths add the count back; the -1 returns leave it decremented.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.di;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.SetupWebClientFromIniAction;
import com.dortevan.suitegtm.importit.siscomexweb.action.login.LoginAction;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebActionThread;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebElement;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

public class CheckProcessingProtocolDeclarationAction extends AbstractWebAction<SiscomexWebContext> {
    private Logger logger = null;
	private SiscomexWebElement element = SiscomexWebElement.getInstance();

    /**
     * Neither flag is read here; both are passed unchanged to the retry and to the register
     * action.
     */
    private boolean downloadResponse = false;
    private boolean sendToRegister = false;

    public CheckProcessingProtocolDeclarationAction(boolean sendToRegister, boolean downloadResponse) {
        this.downloadResponse = downloadResponse;
        this.sendToRegister = sendToRegister;
    }

	@Override
	protected int doAction(SiscomexWebContext navigationContext) throws WebNavigationException {

		logger = LogManager.getLogger( Thread.currentThread().getName() );
		
		// Balanced by the add calls before each putRequest below, so a re-queued check is counted
		// only while it is pending.
		SiscomexWebContext.subtractQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());
		
		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, "REGISTRO");
		
		 this.setAcceptAllHttpStatus(true);
		Wini wini = navigationContext.getChildWini();
        if(WebSolution.b_erro){
			logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess, vai gravar no ini e ir para o próximo." );
			util.addError("Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
			WebSolution.b_erro=true;
			return -1;
		}

		int valida = 0;
		
		// The random suffix ranges from 0 to 999999, giving each run its own web client instance
		// name.
		this.setWebClientInstanceName("CheckProcessingProtocolDeclarationAction-" + (int) (Math.random() * 1000000));

		this.chainAction(new SetupWebClientFromIniAction(wini.getFile().getPath(), null));

		this.chainAction(new LoginAction());

		// The transmission number is read from the send-declaration section, so that section must
		// already hold it before this action runs.
		String transmissionNumber = wini.get( Property.SEND_DECLARATION_FILE_INI_SESSION_PARAM.getValue(),
				Property.NUM_TRANSMISSAO_INI_KEY.getValue() );


		
		boolean exibeDialog = ExibeDialog.getExibeDialog();

		if (exibeDialog) {
			DialogThreads.setMessage(navigationContext.getThreadNumber(),
					"Consultando transmissão " + transmissionNumber + " da DI ...");
		}

		List<NameValuePair> formParameters = new ArrayList<NameValuePair>();

		formParameters.add(new BasicNameValuePair("nrTransmissao", transmissionNumber));

		this.post(WebSolution.MAIN_URL + "importacaoweb-7/ConsultarDiagnostico.do", util.getBuilder(formParameters));

		new SiscomexWebGetPost(this.getResponse().getStatusLine().getStatusCode(), navigationContext, "REGISTRO");

		// valida() reads the outcome of the SiscomexWebGetPost built on the line above, so the two
		// calls must stay in this order.
		valida = SiscomexWebGetPost.valida();
		if(valida==-1){
			return -1;
		}
		Document document = this.getResponseDocument();
		try {
			// The DI number is optional: a missing element or any parsing exception leaves the ini
			// untouched and processing continues.
			String numberDi=element.getValueByAttribute(document, "select", "#registrarDiagnostico > table > tbody > tr:nth-child(1) > td > label > b" );
			if(!StringUtils.isEmpty(numberDi)){
				// Separators are stripped, so "12/3456789-0" is stored as "1234567890".
				numberDi=numberDi.replaceAll("/", "");
				numberDi=numberDi.replaceAll("-", "");
				util.addMessage(Property.NUM_DI_INI_KEY.getValue(), numberDi);
			}
		} catch (Exception e) {
		}	
		boolean hasProtocolProcessing = element.getValueByAttribute(document, "select", "#registrarDiagnostico > table:nth-child(6) > tbody > tr:nth-child(1) > td > h1" )
		            	.contains("Protocolo Em Processamento");
		if (hasProtocolProcessing) {
			
			SiscomexWebContext.addQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());
			
			// still processing: check again later
			WebSolution.putRequest(new SiscomexWebActionThread(
										new CheckProcessingProtocolDeclarationAction(sendToRegister, downloadResponse), 
										navigationContext, 15000
									      ));
			return 0;
		}
		
		SiscomexWebContext.addQuantidadeProcessosEmExecucao(navigationContext.getChildWorkspaceFolder());

		// The already-fetched document is handed over, so the register action works from this
		// response.
		WebSolution.putRequest(new SiscomexWebActionThread(
				new SendToRegisterDeclarationAction(document, sendToRegister, downloadResponse),
				navigationContext ));

		return 0;
	}

	
}
