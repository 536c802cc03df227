/*
 * Fetches the diagnosis of a DI transmission through the Siscomex import service and records its
 * status in the child ini file. The transmission number comes from the SISCOMEXWEB ini section,
 * and results go to the send-diagnosis section. If the global too-many-access flag is set, it
 * writes a retry message and returns -1 without calling the service. On success it validates the
 * response status, stores the login certificate in the context, writes the diagnosis status and
 * returns 0. Service errors are split: technical ones go under ERRO_CON and return -1, others go
 * under the error key and are rethrown as WebNavigationException.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.di;

import com.dortevan.suitegtm.commons.webnavigation.DialogThreads;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.i18n.I18nUtils;
import com.dortevan.suitegtm.commons.webnavigation.i18n.MessageKey;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.action.configuration.ExibeDialog;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebGetPost;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.response.TrSwSiscomexImpResponseDIDiagnostic;
import com.dortevan.suitegtm.legacy.integration.government.siscomex.imp.service.TrSwSiscomexImpService;
import com.dortevan.suitegtm.legacy.integration.government.utils.exception.TrSwGovernmentCommonsException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;

public class ConsultDeclarationDiagnosisAction extends AbstractWebAction<SiscomexWebContext> {
    private Logger logger = null;

    @Override
	protected int doAction( SiscomexWebContext navigationContext ) throws WebNavigationException {
		this.setAcceptAllHttpStatus(true);
    	logger = LogManager.getLogger( Thread.currentThread().getName() );

		
		logger.info( I18nUtils.getMessage( MessageKey.SW_SISCOMEX_WEB_ACTION_RETRIEVE_DIAGNOSIS_START ) );
		
		boolean isDebugEnabled = logger.isDebugEnabled();
		
		String nrTransmissao = "";

		Wini wini = navigationContext.getChildWini();

		// If the key is absent, String.valueOf turns the null into the text "null", which is then
		// sent as the transmission number.
		nrTransmissao = String.valueOf( wini.get( Property.SISCOMEXWEB_INI_SESSION.getValue(), Property.NUM_TRANSMISSAO_INI_KEY.getValue() ) );

		boolean exibeDialog = ExibeDialog.getExibeDialog();

		if ( exibeDialog ) {
			DialogThreads.setMessage( navigationContext.getThreadNumber(), "Consultando diagnostico da transmissão " + nrTransmissao + " ..." );
		}
		
		if( WebSolution.b_erro ) {
			logger.error("[TR2021] - Esse zip está no ciclo de toomanyaccess, vai gravar no ini e ir para o próximo.");
			try {
				wini.put(Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), Property.ERROR_INI_KEY.getValue(), "Foram identificados muitos acessos a partir do seu IP. Tente novamente em aproximadamente 30 minutos.");
				wini.store();
			} catch (IOException e1) {
				WebSolution.b_erro=true;
				return -1;
			}
			WebSolution.b_erro=true;
			return -1;
		}

		int valida = 0;

		TrSwCommonsWebResponse response = null;
		TrSwSiscomexImpResponseDIDiagnostic responseDIDiagnostic = null;
		TrSwSiscomexImpService trSwSiscomexImpService = navigationContext.getSiscomexImpService();

		try {

			if ( isDebugEnabled ) {
				logger.debug( "Executando consulta do diagnostico da transmissão " + nrTransmissao );
			}

			response = trSwSiscomexImpService.getDIDiagnostic( nrTransmissao );

			// The status checked is this action's own HTTP response, not the service response
			// obtained just above.
			new SiscomexWebGetPost(this.getResponse().getStatusLine().getStatusCode(), navigationContext, Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue());

			// valida() reports the result of the SiscomexWebGetPost created on the line before, so
			// the two calls must stay in this order.
			valida = SiscomexWebGetPost.valida();
			if(valida==-1){
				return -1;
			}

			// Assumes the service returns a DI diagnostic as its structured body; any other type
			// fails this cast.
			responseDIDiagnostic = (TrSwSiscomexImpResponseDIDiagnostic) response.getBody().getStrucuteredResponse();

			// Stores the certificate the service used to log in on the shared context.
			navigationContext.setCertificateDocument( trSwSiscomexImpService.getCertificateUsedInLogin() );

			try {
				wini.put( Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), Property.DIAGNOSTICO_INI_KEY.getValue() , responseDIDiagnostic.getStatus() );
				wini.store();
				// A success returns only after the status has been written to disk.
				return 0;
			} catch ( IOException e ) {
				throw new WebNavigationException( I18nUtils.getMessage( MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName() ), e );
			}

		} catch ( TrSwGovernmentCommonsException e ) {

			logger.error( "Falha ao diagnostico da transmissão" );

			logger.error( e );

			// Technical errors are stored under ERRO_CON and return -1 instead of throwing, so the
			// caller sees a failed status rather than an exception.
			if ( e.isTechinalError() ) {
				try {
					wini.put( Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), "ERRO_CON", e.getMessage() );
					wini.store();
					return -1;
				} catch ( IOException e1 ) {
					throw new WebNavigationException( I18nUtils.getMessage( MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName() ) , e1 );
				}
			}
			
			String error = e.getMessage();

			try {
				wini.put( Property.SEND_DIAGNOSIS_INI_SESSION_PARAM.getValue(), Property.ERROR_INI_KEY.getValue(), error );
				wini.store();
			} catch ( IOException e1 ) {
				throw new WebNavigationException( I18nUtils.getMessage( MessageKey.SW_WEB_NAV_FILE_WRITE_EXCEPTION, wini.getFile().getName() ), e1 );
			}

			// Non-technical errors are persisted first, then rethrown, so the ini keeps the
			// message even when the exception ends the action.
			throw new WebNavigationException( error );
		}
	}
	
}
