/*
 * Downloads the printed extract of an import licence (LI) as a PDF into the child workspace
 * folder, using the LI number read from the child INI file. The action requests the extract page
 * at most twice and waits two seconds before each request. A reply counts as a file only when its
 * content type is octet-stream, download or PDF. The response body is then saved under the file
 * name from the content-disposition header and renamed to the LI number plus ".pdf". It returns
 * -1, after recording an error through the util, when the INI is missing or no file arrives.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.li;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.dataextraction.DataExtractionUtils;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.importit.siscomexweb.WebSolution;
import com.dortevan.suitegtm.importit.siscomexweb.context.SiscomexWebContext;
import com.dortevan.suitegtm.importit.siscomexweb.properties.Property;
import com.dortevan.suitegtm.importit.siscomexweb.util.SiscomexWebUtil;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ini4j.Wini;

public class DownloadLiPdfAction extends AbstractWebAction<SiscomexWebContext> {

	/**
	 * Reassigned on every doAction call, so each run logs under the current thread's name.
	 */
	private Logger logger = null;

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

		SiscomexWebUtil util = SiscomexWebUtil.getInstance(navigationContext, false, "PDF");

		// The loop judges each reply by its content type rather than its status.
		setAcceptAllHttpStatus(true);

		String message = "";
		Wini wini = navigationContext.getChildWini();

		// Without the INI there is no LI number to ask for, so the action stops before any
		// request.
		if (wini == null) {
			message = "Não foi possível recuperar o arquivo.ini";
			util.addError(message);

			logger.error("LI-EXTRATO] Não foi possível recuperar o arquivo.ini");
			return -1;
		}

		/*
		 * Recupera-se o número da Li no arquivo ini
		 */
		String liNumber = wini.get(Property.SISCOMEXWEB_LI_INI_SESSION.getValue(),
				Property.NUM_LI_INI_KEY.getValue());

		logger.debug("Recuperando pdf. Número LI: " + util.format("##/#######-#", liNumber));

		// Default name only; a successful reply replaces it with the name from the
		// content-disposition header.
		String fileName = liNumber + ".pdf";
		message = "Falha ao tentar recuperar o arquivo PDF de consulta, arquivo não encontrado para o número de LI informado. Número informado: "
				+ util.format("##/#######-#", liNumber);
		boolean findFile = false;

		// Counts attempts: the first failure raises it to 2, and the second failure hits the
		// break, so at most two requests go out.
		Integer trying = 1;

		while (true) {
			try {
				// The pause runs before every request, the first included, and an interruption
				// during it is ignored.
				Thread.sleep(2000);
			} catch (Exception e) {
			}

			get(WebSolution.MAIN_URL + "li_web-7/liweb_imprimir_extrato_li.do?itensSelecionados="
					+ util.format("##/#######-#", liNumber));

			String contentDisposition = getResponseHeaderValue("content-disposition");
			String contentType = getResponseHeaderValue("content-type"); // application/octet-stream

			logger.info("Conteúdo da variável [contentDisposition]: " + contentDisposition);
			logger.info("Conteúdo da variável [contentType]: " + contentType);

			// The type test is case-insensitive, so "Application/PDF" also matches; a null or
			// empty content type always counts as a failed attempt.
			if (!StringUtils.isEmpty(contentType)
					&& (contentType.toLowerCase().contains("application/octet-stream")
							|| contentType.toLowerCase().contains("application/download") || contentType.toLowerCase().contains("application/pdf"))) {

				// The group keeps the text from "filename=" up to a single dot and "pdf", e.g.
				// "attachment; filename=extrato01.pdf" gives "extrato01.pdf".
				fileName = DataExtractionUtils.retrieveRegexGroupContent(contentDisposition, "filename=([^\\.]+\\.pdf)");

				findFile = true;
				break;
			}

			if (trying == 2) {
				break;
			}
			trying++;
			// Logs the body of the rejected reply to help diagnose what the site sent instead of
			// the file.
			logger.info("### Retorno do site: "+getResponseContent());
			logger.info("Tentando novamente (" + trying + ")");
		}

		if (!findFile) {
			logger.info("Mensagem de erro: " + message);
			util.addError(message);
			return -1;
		}

		logger.info("Nome do arquivo: " + fileName);

		/*
		 * Verifica se o arquivo já existe e tenta fazer a exclusão se existir, para filtrar o download
		 * corretamente.
		 */
		File fileToDownload = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);

		// An old copy is removed first so the download lands in a fresh file; if that delete
		// fails, nothing is downloaded and the method still falls through to return 0.
		if (fileToDownload.exists() && !fileToDownload.delete()) {
			/*
			 * Só entra aqui se o arquivo existir e não puder ser removido; nesse caso o download não é feito.
			 */
		} else {
			logger.info("Arquivo a fazer download: [" + fileToDownload + "]");
			// Writes the body of the last GET, the one that passed the content-type test.
			downloadResponseContentToFile(fileToDownload);

			fileName = liNumber + ".pdf";

			File newFile = new File(navigationContext.getChildWorkspaceFolder() + "/" + fileName);
			/*
			 * Changing the name of the file...
			 */
			boolean renameFile = fileToDownload.renameTo(newFile);

			// A failed rename is not reported, so the file stays under the server-supplied name
			// and the action still returns 0.
			if (renameFile) {
				logger.info("Nome do pdf alterado com sucesso, para " + fileName + ".");
			}
		}

		return 0;
	}
}
