/*
 * Runs the whole cycle for one child package: unzip it into the workspace, resolve the client
 * certificate, configure the web client from the child ini, then chain the DU-E or LPCO action
 * that the ini's method name selects. State flows through the shared WebContext: the child ini,
 * the web-service URL and the certificate-cancelled flag an earlier action may have set.
 * Exceptions inside the cycle are logged and recorded through Utils instead of propagating. The
 * rezip step sits in finally, so once unzipping succeeds a return zip is produced even for failed
 * or cancelled children.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.due.actions.EmendDueAction;
import com.dortevan.suitegtm.commons.webnavigation.due.actions.FindDueAction;
import com.dortevan.suitegtm.commons.webnavigation.due.actions.RectifyDueAction;
import com.dortevan.suitegtm.commons.webnavigation.due.actions.SendDueAction;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.due.enumeration.EnumWebNavigationUrl;
import com.dortevan.suitegtm.commons.webnavigation.due.util.DUE;
import com.dortevan.suitegtm.commons.webnavigation.due.util.Utils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.lpco.actions.FindPedidoLpcoAction;
import com.dortevan.suitegtm.commons.webnavigation.lpco.actions.FindRequirementLpcoAction;
import com.dortevan.suitegtm.commons.webnavigation.lpco.actions.MeetRequirementLpcoAction;
import com.dortevan.suitegtm.commons.webnavigation.lpco.actions.ModifyPedidoLpcoAction;
import com.dortevan.suitegtm.commons.webnavigation.lpco.actions.SendPedidoLpcoAction;

import org.apache.log4j.Logger;
import org.ini4j.Wini;

public class ProcessChildZipAction extends AbstractWebAction<WebContext> {

	private static Logger logger = Logger.getLogger(ProcessChildZipAction.class);

	@Override
	protected int doAction(final WebContext context) throws WebNavigationException {

		// Runs before the try block, so a failure here propagates and skips the final rezip; it
		// must come first because the child ini is read right after it.
		chainAction(UnzipChildFileToWorkspaceAction.class);

		final Wini wini = context.getChildWini();
		Utils utils = Utils.getInstance(wini);
		
		try {

			if (!context.isCertificateCanceled()) {
				String certificate = wini.get("certificado", "documento");

				WebClient webClientSiscomex = WebClient.getInstance();
				if (webClientSiscomex != null) {
					WebClientOptions webClientOptions = webClientSiscomex.getOptions();

					// Falls back to the certificate chosen on the shared client only when the ini
					// names none. The value is added to the in-memory ini, so later readers of
					// this ini see it, but it is not stored to disk here.
					if (webClientOptions.isCertificateSelected()) {
						if (certificate == null) {
							wini.add("certificado", "documento", webClientOptions.getCertificate());
							certificate = webClientOptions.getCertificate();
						}
					}
				}

				// Receives the ini path and the resolved certificate, which is still null when
				// neither the ini nor the shared client supplies one.
				chainAction(new SetupWebClientFromIniAction(wini.getFile().getPath(), certificate));

				context.setUrlWs(DUE.getUrlWs(wini));
				
				String method = DUE.getMethod(wini);
				
				// Each branch is tested on its own with a case-insensitive match; a null or
				// unknown method matches none, so no action runs and no error is added.
				if (EnumWebNavigationUrl.SEND_DUE.getMethod().equalsIgnoreCase(method)) {
					chainAction(new SendDueAction());
				}
				
				if (EnumWebNavigationUrl.EMEND_DUE.getMethod().equalsIgnoreCase(method)) {
					chainAction(new EmendDueAction());
				}
				
				if (EnumWebNavigationUrl.RECTIFY_DUE.getMethod().equalsIgnoreCase(method)) {
					chainAction(new RectifyDueAction());
				}
				
				if (EnumWebNavigationUrl.FIND_DUE.getMethod().equalsIgnoreCase(method)) {
					chainAction(new FindDueAction());
				}
				
				if (EnumWebNavigationUrl.SEND_PEDIDO_LPCO.getMethod().equalsIgnoreCase(method)) {
					chainAction(new SendPedidoLpcoAction());
				}
				
				if (EnumWebNavigationUrl.MODIFY_PEDIDO_LPCO.getMethod().equalsIgnoreCase(method)) {
					chainAction(new ModifyPedidoLpcoAction());
				}
				
				if (EnumWebNavigationUrl.FIND_PEDIDO_LPCO.getMethod().equalsIgnoreCase(method)) {
					chainAction(new FindPedidoLpcoAction());
				}
				
				if (EnumWebNavigationUrl.MEET_REQUIREMENT_LPCO.getMethod().equalsIgnoreCase(method)) {
					chainAction(new MeetRequirementLpcoAction());
				}
				
				if (EnumWebNavigationUrl.FIND_REQUIREMENT_LPCO.getMethod().equalsIgnoreCase(method)) {
					chainAction(new FindRequirementLpcoAction());
				}
			} else {
				utils.addError("A autenticação via certificado digital foi cancelada pelo usuário");
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			utils.addError("Falha geral na execução: " + e.getMessage());
		} finally {
			// Runs after success, after a caught failure and after cancellation alike, adding this
			// child's zip to the return collection.
			chainAction(ZipChildFileToWorkspaceAction.class);
		}
		// Always 0; outcomes are reported through the errors Utils records, not through this
		// value.
		return 0;
	}
}
