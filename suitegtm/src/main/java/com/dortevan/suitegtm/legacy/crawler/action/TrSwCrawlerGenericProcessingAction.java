/*
 * Runs the not-yet-executed steps of a TrSwCrawlerRequest as HTTP calls through the inherited
 * AbstractWebAction helpers, using the shared TrSwCrawlerWebContext for parameter values, the last
 * parsed page and the workspace folder. For each step, doAction resolves the parameters, sorts
 * them into URI placeholders, headers, a raw body or name/value pairs, and sends a GET, PUT,
 * DELETE, POST, multipart FILE or DOWNLOAD request. It then runs the step's error checks against
 * the response, copies the response into the context, and may save the HTML or sleep. Each step is
 * flagged as executed, so a later call resumes with the first unexecuted step.
 */
package com.dortevan.suitegtm.legacy.crawler.action;

import com.dortevan.suitegtm.commons.webnavigation.Dialog;
import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.legacy.crawler.context.TrSwCrawlerWebContext;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractAction;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractCheckError;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerAbstractParam;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerActionGet;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerActionPost;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerCheckErrorExists;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerCheckErrorMessage;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerCheckErrorValue;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerParamDynamic;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerParamOnPage;
import com.dortevan.suitegtm.legacy.crawler.core.TrSwCrawlerRequest;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponse;
import com.dortevan.suitegtm.legacy.crawler.response.TrSwCommonsWebResponseBody;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.nodes.Document;

public class TrSwCrawlerGenericProcessingAction extends AbstractWebAction<TrSwCrawlerWebContext> {


	private static Logger logger = LogManager.getLogger(TrSwCrawlerGenericProcessingAction.class);
	
	/**
	 * Holds the base URL and the ordered list of steps; the steps' executed flags are changed by
	 * doAction, so this object carries progress between calls.
	 */
	private TrSwCrawlerRequest request;
	private boolean acceptAllHttpStatus;

	
	public TrSwCrawlerGenericProcessingAction(TrSwCrawlerRequest request) {
		this.request = request;
		// Without an explicit choice, every HTTP status is accepted; doAction applies this flag
		// before sending anything.
		this.acceptAllHttpStatus = true; //default
	}	
	
	public TrSwCrawlerGenericProcessingAction(TrSwCrawlerRequest request, boolean acceptAllHttpStatus) {
		this.request = request;
		this.acceptAllHttpStatus = acceptAllHttpStatus;
	}	


	
	
	@Override
	protected int doAction(TrSwCrawlerWebContext navigationContext) throws WebNavigationException {	
		
		// Set on each call so the inherited request helpers use this instance's status policy for
		// every step.
		setAcceptAllHttpStatus(acceptAllHttpStatus);
		
		for (TrSwCrawlerAbstractAction currentAction : request.getActions()) {
			
			// Already-executed steps are skipped, which lets a request interrupted by "true" or
			// "loop" continue on the next call instead of starting over.
			if (currentAction.getExecuted())
				continue;
			
			String method = currentAction.getMethod();
			String action = currentAction.getAction();
			String parameterType = currentAction.getParameterType();			
			String url = request.getUrl();
	
			int hasDynamicUri = 0;
			
			// A missing base URL, action path or method stops the whole run before any request or
			// sleep for this step.
			if(url == null || action == null || method == null){
				throw new WebNavigationException("Parâmetros não configurados para realizar esta operação.");
			}
	
	
			if(currentAction.getBeforeSleep() > 0){
				logger.info("## Aguardando alguns segundos ANTES da execução (" + currentAction.getBeforeSleep() + " ms)");
				try {
					Thread.sleep(currentAction.getBeforeSleep());
	            	
	      		} catch(InterruptedException e) {
	      			logger.error(e.getMessage(), e);
	      		}
				
			}
			
			String uri = (action.startsWith("http") ? action : url.concat(action));
			logger.info(uri);
			logger.info(currentAction.getLog());
	
	
	
			// Collects the value of every "body" parameter, each followed by a newline; when it is
			// non-empty it replaces the form-encoded parameters as the PUT, DELETE or POST entity.
			String postBody = "";
	
			HttpEntity httpEntity = null;
			List<TrSwCrawlerAbstractParam> params = null;
			List<TrSwCrawlerAbstractCheckError> checkErrors = null;
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			HashMap<String, String> headers = new HashMap<String, String>();
			HashMap<String, String> uriParams = new HashMap<String, String>();
			// The page parsed from the previous response; "onPage" parameters read their values
			// from it.
			Document document = navigationContext.getLastDocument();
			// A failure to read params or check errors is only logged, leaving the list null so
			// that part is skipped.
			try{params = currentAction.getParams();}catch(Exception e){logger.error(e.getMessage(), e);};
			try{checkErrors = currentAction.getCheckError();}catch(Exception e){logger.error(e.getMessage(), e);};
			
			
			if (params != null) {
				for (TrSwCrawlerAbstractParam abstractParam : params) {
					// Only "onPage" and "dynamic" parameters get their value filled here; "fixed"
					// ones keep their configured value. Every type except "list" dynamics then
					// falls through to the content-type and send-type routing below.
					if("onPage".equalsIgnoreCase(abstractParam.getType())){
						TrSwCrawlerParamOnPage paramOnPage = (TrSwCrawlerParamOnPage)abstractParam;
						paramOnPage.setValueFromDocument(document);
					}
					else 
						
					if("fixed".equalsIgnoreCase(abstractParam.getType())){
						// NOP FOR NOW
					}
					else 
						
					if("dynamic".equalsIgnoreCase(abstractParam.getType())){
						TrSwCrawlerParamDynamic paramDynamic = (TrSwCrawlerParamDynamic)abstractParam;
						paramDynamic.setValueFromIni(navigationContext.getParams());
						
						// Content type is compared case-sensitively; for "file" the resolved value
						// is taken as a file name and replaced by that file's content.
						if(paramDynamic.getContentType().equals("file")){
							logger.info("## Abrindo conteudo do arquivo " + paramDynamic.getValue());
							paramDynamic.setValueFromFile(paramDynamic.getValue());
						}						
	
						// A "list" parameter expands to one pair per indexed context entry: key
						// "item" reads item0, item1, ... until the first missing index, all sent
						// under the name "item". The continue skips the routing below, so list
						// values never go to the URI, headers or body.
						if(paramDynamic.getContentType().equals("list")){
							int index = 0;
							while (navigationContext.getParams().get(abstractParam.getKey() + index) != null) {
								parameters.add(new BasicNameValuePair(abstractParam.getKey(), navigationContext.getParams().get(abstractParam.getKey() + index)));
								index++;
							}
							continue;
							
							
						}	
						
						
						
					}
					
					
					// Routing order matters: a "uri" or "header" content type wins over the send
					// type, and only parameters that reach neither are checked for the "body" send
					// type before becoming plain name/value pairs.
					if(abstractParam.getContentType().equals("uri")){
						uriParams.put(abstractParam.getKey(), abstractParam.getValue());
						continue;
					}
					
					if(abstractParam.getContentType().equals("header")){
						headers.put(abstractParam.getKey(), abstractParam.getValue());
						continue;
					}
	
					
					
					
					
					if(abstractParam.getSendType().equals("body")){
						postBody = postBody + abstractParam.getValue() + "\n";
						continue;
					}	
					
					
					parameters.add(new BasicNameValuePair(abstractParam.getKey(), abstractParam.getValue()));
				}
				
			}
			
			
			
			/*
			 * 	Substituir valores na URI pelos parametros do tipo "uri"
			 */
			Iterator it = uriParams.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pair = (Map.Entry)it.next();
		        
		        uri = uri.replace("{" + pair.getKey() + "}",  (String)pair.getValue()) ;
		        
		        hasDynamicUri = 1;
		        // Removing through the iterator empties uriParams as it is consumed; the map is
		        // rebuilt for each step.
		        it.remove(); // avoids a ConcurrentModificationException
		    }
	
			
	
			// ************** GET ************************************************************************************
	
	
			if ("GET".equalsIgnoreCase(method)) {		
				
	
	
				// When no uri parameter was substituted, "onlyValue" joins the values with "/" and
				// appends them straight to the URI (a,b gives "a/b"), while "nameValue" builds
				// "?x=1&y=2" with encoded values but raw names. With a uri parameter, the
				// parameters are dropped from the GET.
				String parametersString = "";
				for(NameValuePair p : parameters) {
					if("onlyValue".equals(parameterType) && hasDynamicUri == 0){						
						if(!parametersString.isEmpty()) 
							parametersString += "/";
						parametersString += p.getValue();
					}
					if("nameValue".equals(parameterType) && hasDynamicUri == 0){
						
						if(parametersString.isEmpty())
							parametersString += "?";
						else
							parametersString += "&";
						parametersString += p.getName() + "=" + encodeQueryValue(p.getValue());
					}
				}
	
				// The step is cast to TrSwCrawlerActionGet, so every GET step must be of that
				// type; a relative referer is resolved against the base URL like the action.
				String referer = ((TrSwCrawlerActionGet)currentAction).getReferer();
	
				if (referer != null && !referer.isEmpty()){
					headers.put("Referer", (referer.startsWith("http") ? referer : url.concat(referer)));
				}
				
			
	 			// A -1 result from the helper is treated as failure and rethrown with the helper's
	 			// last recorded exception.
	 			if (getWithHeader(uri + parametersString, headers) == -1){
					throw new WebNavigationException(getLastException());
				}	
	
				
				// The executed flag is set only after a successful send, so a failed step is
				// retried on a later call.
				currentAction.setExecuted(true);
				
			}	
	
			
	
			// ************** PUT ************************************************************************************
	
			if ("PUT".equalsIgnoreCase(method)) {		
	
	
				// Unlike GET and DELETE, the PUT query string is built whether or not a uri
				// parameter was substituted, and the same pairs are also sent in the entity.
				String parametersString = "";
				for(NameValuePair p : parameters) {
					if("onlyValue".equals(parameterType)){
						
						if(!parametersString.isEmpty()) 
							parametersString += "/";
						parametersString += p.getValue();
					}
					if("nameValue".equals(parameterType)){
						
						if(parametersString.isEmpty())
							parametersString += "?";
						else
							parametersString += "&";
						parametersString += p.getName() + "=" + encodeQueryValue(p.getValue());
					}
				}
	
	
				try {
					
					HttpEntity entity;
					
					// A non-empty raw body takes precedence; its lines are sent as UTF-8 bytes and
					// the name/value pairs are left out of the entity.
					if(postBody.isEmpty())
						entity = new UrlEncodedFormEntity(parameters);
					else
						entity = new ByteArrayEntity(postBody.getBytes("UTF-8"));			
	
					if (putWithHeader(uri + parametersString, entity, headers) == -1){
						throw new WebNavigationException(getLastException());
					}
	
					currentAction.setExecuted(true);
				} 
				catch (UnsupportedEncodingException e) {
					throw new WebNavigationException(e);
				}
			}		
			
			
			// ************** DELETE ************************************************************************************
			
			if ("DELETE".equalsIgnoreCase(method)) {		
					
		
					// Same query-string rules as GET: the pairs are appended only when no uri
					// parameter was substituted, and they are also placed in the entity when there
					// is no raw body.
					String parametersString = "";
					for(NameValuePair p : parameters) {
						if("onlyValue".equals(parameterType) && hasDynamicUri == 0){
							
							if(!parametersString.isEmpty()) 
								parametersString += "/";
							parametersString += p.getValue();
						}
						if("nameValue".equals(parameterType) && hasDynamicUri == 0){
							
							if(parametersString.isEmpty())
								parametersString += "?";
							else
								parametersString += "&";
							parametersString += p.getName() + "=" + encodeQueryValue(p.getValue());
						}
					}
		
		
					try {
						
						HttpEntity entity;
						
						if(postBody.isEmpty())
							entity = new UrlEncodedFormEntity(parameters);
						else
							entity = new ByteArrayEntity(postBody.getBytes("UTF-8"));			
		
						if (deleteWithHeader(uri + parametersString, entity, headers) == -1){
							throw new WebNavigationException(getLastException());
						}
		
						currentAction.setExecuted(true);
					} 
					catch (UnsupportedEncodingException e) {
						throw new WebNavigationException(e);
					}
				}	
			
			
			// ************** POST ************************************************************************************
	
	
			if ("POST".equalsIgnoreCase(method)) {
				
				
				try {
					
					
					HttpEntity entity;
					
					// POST sends the URI without a query string; the parameters travel only in the
					// entity.
					if(postBody.isEmpty())
						entity = new UrlEncodedFormEntity(parameters);
					else
						entity = new ByteArrayEntity(postBody.getBytes("UTF-8"));			
	
					logger.info("URL COMPLETA UTILIZADA NO POST: " + uri);
	
					if (postWithHeader(uri, entity, headers) == -1){
						throw new WebNavigationException(getLastException());
					}
	
					currentAction.setExecuted(true);
				} 
				catch (UnsupportedEncodingException e) {
					throw new WebNavigationException(e);
				}
			}	
			
			
			
			// ************** FILE or DOWNLOAD ************************************************************************************
	
	
			if ("FILE".equalsIgnoreCase(method) || "DOWNLOAD".equalsIgnoreCase(method)) {			
	
				// Params and checks are read again and "onPage" and "dynamic" values re-resolved,
				// but here dynamic values get no file or list handling.
				try{params = currentAction.getParams();}catch(Exception e){logger.error(e.getMessage(), e);};
				try{checkErrors = currentAction.getCheckError();}catch(Exception e){logger.error(e.getMessage(), e);};
				
				if (params != null) {
					for (TrSwCrawlerAbstractParam abstractParam : params) {
						if("onPage".equalsIgnoreCase(abstractParam.getType())){
							TrSwCrawlerParamOnPage paramOnPage = (TrSwCrawlerParamOnPage)abstractParam;
							paramOnPage.setValueFromDocument(document);
						}
						else if("dynamic".equalsIgnoreCase(abstractParam.getType())){
							TrSwCrawlerParamDynamic paramDynamic = (TrSwCrawlerParamDynamic)abstractParam;
							paramDynamic.setValueFromIni(navigationContext.getParams());
						}
					}
				}	
	
	
				MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
				
				if (params != null) {
					for (TrSwCrawlerAbstractParam abstractParam : params) {
						// A "text/xml" parameter names a file relative to the workspace folder
						// that is attached as a binary part; a "text" parameter becomes a plain
						// text part. Parameters with other content types are not added.
						if("text/xml".equalsIgnoreCase(abstractParam.getContentType())){
							File fileToSend = new File(navigationContext.getMainWorkspaceFolder(), abstractParam.getValue());
							multipartEntityBuilder.addBinaryBody(abstractParam.getKey(), fileToSend,  ContentType.create(abstractParam.getContentType()) , fileToSend.getName());
							multipartEntityBuilder.setBoundary(String.valueOf(fileToSend.getUsableSpace()));
						}
						
						if("text".equalsIgnoreCase(abstractParam.getContentType())){
							multipartEntityBuilder.addTextBody(abstractParam.getKey(), abstractParam.getValue());							
						}
	
					}
				}
				
				
				HttpEntity entity = multipartEntityBuilder.build();
				
			
				if ("DOWNLOAD".equalsIgnoreCase(method)) {			
					logger.info("## Iniciando download da resposta ");
	
					if (post(uri, entity) == -1){
						throw new WebNavigationException(getLastException());
					}
					
					// A missing header becomes an empty string, so the content-type tests and the
					// filename regex below never see null.
					String contentDisposition	 	= (getResponseHeaderValue("Content-Disposition") != null ? getResponseHeaderValue("Content-Disposition") : "");
					String contentType 				= (getResponseHeaderValue("Content-Type") != null ? getResponseHeaderValue("Content-Type") : "");
	
					logger.info("## Resposta do Content-Disposition ("+contentDisposition+")");
					logger.info("## Resposta do Content-Type ("+contentType+")");
					
					String fileName = null;
					// A file name is extracted only for binary or PDF responses, e.g.
					// Content-Disposition attachment; filename="r.pdf" yields r.pdf. Any other
					// content type leaves fileName null and nothing is written.
					if(contentType.toLowerCase().contains("application/octet-stream") || 
							contentType.toLowerCase().contains("application/octet") || 
							contentType.toLowerCase().contains("application/download") ||
							contentType.toLowerCase().contains("pdf")
						){
						fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=\"?([^\";]+)");
					}
					




					
					if(!StringUtils.isEmpty(fileName)){

						// The name comes from the server, so the resolved path must stay within
						// the workspace; a name such as "../x" fails the check and aborts the
						// step.
						final File fileToDownload = new File(navigationContext.getMainWorkspaceFolder() + "/" + fileName);
						final File workspaceFolder = new File(String.valueOf(navigationContext.getMainWorkspaceFolder()));
						try {
							if (!isInsideFolder(workspaceFolder, fileToDownload)) {
								throw new WebNavigationException("Arquivo fora da pasta de trabalho: " + fileName);
							}
						} catch (IOException e) {
							throw new WebNavigationException(e);
						}
						logger.info("## Arquivo identificado, realizando download em "+fileToDownload);
	
						// An existing file of that name is deleted first; if the delete fails, the
						// download is silently skipped.
						if (!fileToDownload.exists() || fileToDownload.delete()) {
						
						
						try {								
							downloadResponseContentToFile(fileToDownload);
							String newName = fileName;
							// DOWNLOAD steps are cast to TrSwCrawlerActionPost for the optional
							// prefix and suffix, e.g. prefix "A_" and suffix ".bak" rename r.pdf
							// to A_r.pdf.bak.
							String prefix = ((TrSwCrawlerActionPost)currentAction).getPrefix();
							String sufix = ((TrSwCrawlerActionPost)currentAction).getSufix();
							
							
							if(prefix != null)
								newName = prefix + newName;
							if(sufix != null)
								newName = newName + sufix;
							
							
				            File newFile = new File(navigationContext.getMainWorkspaceFolder() + "/" + newName);
				            // The renamed path is checked again because the prefix and suffix can
				            // also contain path parts.
				            if (!isInsideFolder(workspaceFolder, newFile)) {
				            	throw new WebNavigationException("Arquivo fora da pasta de trabalho: " + newName);
				            }
				            // A failed rename is not an error; the file simply keeps its
				            // downloaded name.
				            boolean renameFile = fileToDownload.renameTo(newFile);
				            if(renameFile)
				            	logger.info("## Arquivo renomeado para "+newName);
							
							
							
							
					}catch (Exception e) {
							logger.error("## "+e.getMessage(),e);
							// Any failure during download or renaming is logged with its stack and
							// rethrown carrying only the message.
							throw new WebNavigationException(e.getMessage());
						}	
						}
					}
					else{
						logger.info("## Não foi feito download da resposta porque não foi localizado um nome do arquivo em "+contentDisposition + " (" + contentType + ")");
					}
				}
				else{
	
					if (post(uri, entity) == -1){
						throw new WebNavigationException(getLastException());
					}
				}
				
				// Set even when no file name was found, so a DOWNLOAD without a file counts as
				// done.
				currentAction.setExecuted(true);
	
			}
	
	
	
			// Checks run on the freshly parsed response, which also replaces the document variable
			// for the rest of this step.
			if (checkErrors != null && checkErrors.size() > 0) {
				
				//----------------- verifica possiveis erros do site ---------------
				document = getResponseDocument();
				int errosLocalizados = 0;
				TrSwCrawlerCheckErrorMessage checkErrorMessage = null;
				for (TrSwCrawlerAbstractCheckError abstractCheckError : checkErrors) {
					// An "exists" or "value" check counts as a found error when its checkError
					// throws. A "message" check is only remembered, the last one winning, and is
					// used solely to build the error once failures were counted.
					if("exists".equalsIgnoreCase(abstractCheckError.getType())){
						TrSwCrawlerCheckErrorExists checkErrorExists = (TrSwCrawlerCheckErrorExists)abstractCheckError;
						
						try{
							checkErrorExists.checkError(document);
						}
						catch(Exception e) {
							errosLocalizados++;
							continue;
						}
					}
					else if("value".equalsIgnoreCase(abstractCheckError.getType())){
						TrSwCrawlerCheckErrorValue CheckErrorValue = (TrSwCrawlerCheckErrorValue)abstractCheckError;
						
						try{
							CheckErrorValue.checkError(document);
						}
						catch(Exception e) {
							errosLocalizados++;
							continue;
						}
					}
					else if("message".equalsIgnoreCase(abstractCheckError.getType())){
						checkErrorMessage = (TrSwCrawlerCheckErrorMessage)abstractCheckError;
					}
	
				}
				
				// With no message check, the count decides the text, e.g. two failures give
				// "Validação identificou 2 erros na página". With one, its checkError is run on
				// the page and anything it throws becomes the step's exception.
				if(errosLocalizados > 0){
					if(checkErrorMessage == null){
						if(errosLocalizados == 1)
							throw new WebNavigationException("Validação identificou um erro na página");
						else
							throw new WebNavigationException("Validação identificou " + errosLocalizados + " erros na página");
					}else{
						try {
							checkErrorMessage.checkError(document);
						} catch (Exception e) {
							throw new WebNavigationException(e);
						}
					}
				}
			}
	

	


	
			// The context's response object is overwritten after each step, so after the loop it
			// describes the last request sent.
			TrSwCommonsWebResponse crawlerResponse = navigationContext.getResponse();
			crawlerResponse.setResponse(getResponse());
			crawlerResponse.setHeaders(getResponseAllHeaders());
			crawlerResponse.setBody(new TrSwCommonsWebResponseBody(getResponseContent(),getResponseDocument()));
			
	
			
			
			WebClient webClient = WebClient.getInstance(getWebClientInstanceName());
			// Records the certificate of the named web client so later actions can tell which one
			// was used.
			navigationContext.setLastUsedCertificate(webClient.getOptions().getCertificate());
			
			if(navigationContext.isToSaveHTMLFile()){
				if(navigationContext.getMainWorkspaceFolder() != null && navigationContext.getMainWorkspaceFolder().isDirectory()){
					
					if(getResponseContent() != null){
						try {
							
							
							// Files are named by the current time in milliseconds, so two saves
							// within the same millisecond write the same file.
							String nameFile = String.valueOf(new Date().getTime())+".html";
					        String pathToSaveContent =  navigationContext.getMainWorkspaceFolder().getAbsolutePath()+File.separator+nameFile;
							BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
									new FileOutputStream(pathToSaveContent), "UTF-8"));
					        writer.write(getResponseContent());
					        writer.close();
					        logger.info("### Retorno salvo em "+nameFile);
					        
						
						} catch (Exception e) {
							// A failure to save the HTML is only logged and does not fail the
							// step.
							logger.error("Falha ao salvar arquivo de HTML de retorno", e);
						}
					}
					
				}		
			}			
	
	
			 
			if(currentAction.getAfterSleep() > 0){
				logger.info("## Aguardando alguns segundos DEPOIS da execução (" + currentAction.getAfterSleep() + " ms)");
				try {
					Thread.sleep(currentAction.getAfterSleep());
	            	
	      		} catch(InterruptedException e) {
	      			logger.error(e.getMessage(), e);
	      		}
				
			}
			
			// "true" ends this call after the current step. "loop" also ends it but clears the
			// executed flag, so the next call runs this same step again.
			if("true".equalsIgnoreCase(currentAction.getInterrupt())){
				break;
			}else if("loop".equalsIgnoreCase(currentAction.getInterrupt())){
				currentAction.setExecuted(false);
				break;
			}
				
			
			
		}



		// Runs after the loop whether it finished or was stopped by an interrupt, but not when a
		// step threw.
		Dialog.dialogDispose(true);
		
		
		// Reaching this point always returns 0; every failure leaves through a
		// WebNavigationException instead.
		return 0;
	}
	
	private static String encodeQueryValue(String value) throws WebNavigationException {
		// Null passes through, and the caller's string concatenation then writes it as
		// "name=null".
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new WebNavigationException(e);
		}
	}
	
	/**
	 * Canonical paths resolve "..", so the result reflects where the file really lands. The
	 * trailing separator keeps a sibling such as "/work2/x" from matching the base "/work", and
	 * the folder itself is not counted as inside.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	

}
