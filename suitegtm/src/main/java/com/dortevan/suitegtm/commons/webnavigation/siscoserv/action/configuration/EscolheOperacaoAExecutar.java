/*
 * Drives one batch run from start to finish. It loads and validates the batch ini into the
 * WebContext, prepares an HTML log folder, logs in once per context and opens the return file. It
 * then chains up to seven prepare actions in a fixed order, one for each batch file named under
 * the current type in the ini's ARQUIVO section. Before each action, the batch file is re-encoded
 * to UTF-8 and the context receives that batch's name and log folder. Errors are only logged, and
 * the finally block closes the return file with a FIM trailer and zips the run's HTML folder.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.login.LoginCertificateDigitalAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare.ExcluirRP_RF;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare.IncluirAditivo;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare.IncluirRP_RF;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare.IncluirRegistro;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare.RetificarAditivo;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare.RetificarRP_RF;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare.RetificarRegistro;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.ini4j.Profile;

public class EscolheOperacaoAExecutar extends AbstractWebAction<WebContext>
{
	private static Logger logger = Logger.getLogger(EscolheOperacaoAExecutar.class);
	
	@Override
	protected int doAction(WebContext navigationContext) throws WebNavigationException
	{
		try
		{
			// This must run first, because it fills in the type, the ini and the URL tables that
			// every later step reads from the context.
			chainAction(new CarregaArquivosNoContextoAtual());
			String universalFolderName = navigationContext.getWini_cs_web().getFile().getName();
			universalFolderName = FilenameUtils.removeExtension(universalFolderName);
			String universalPath = "html-log/" + universalFolderName;
			universalPath = Utils.criaNomeUnicoSeNecessario(universalPath);
			Utils.criaDiretorio(universalPath);
			navigationContext.setUniversalHtmlFolderPath(universalPath);
			navigationContext.setLocalHtmlFolderPath(null);
			// The loginDone flag persists in the context, so a second run on the same context
			// skips both client setup and certificate login.
			if(!navigationContext.isLoginDone())
			{
				chainAction(new SetupWebClientFromIniAction("WebNavigation.ini"));
				chainAction(new LoginCertificateDigitalAction());
				navigationContext.setLoginDone(true);
			}
			String tipoArquivo = navigationContext.getIdentificador_tipo();
			Profile.Section secaoDeAcoesDoArquivo = (Profile.Section) navigationContext.getWini_cs_web().get("ARQUIVO");
			// The return file path is arquivo followed by the value of the type's _retorno key,
			// e.g. ras_retorno=/ret.txt gives arquivo/ret.txt.
			String caminhoArquivoDeRetorno = "arquivo" + secaoDeAcoesDoArquivo.get(tipoArquivo + "_retorno");
			navigationContext.setBwArquivoRetorno(new BufferedWriter(new FileWriter(new File(caminhoArquivoDeRetorno))));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	        String date = sdf.format(new Date());
			
			// The header line is DAT_PRC followed by today's date as yyyy/MM/dd.
			// finalizaArquivoDeRetorno later appends the FIM trailer.
			navigationContext.getBwArquivoRetorno().write("DAT_PRC" + date);
			navigationContext.getBwArquivoRetorno().newLine();

			String vouExecutar = secaoDeAcoesDoArquivo.get(tipoArquivo + "_cs_cad");

			// Each key holds a batch file name, and an empty value skips the step with an info
			// log. The steps run in the key order _cs_cad, _cs_ret, _cs_adt_cad, _cs_adt_ret,
			// _cs_fat_cad, _cs_fat_can, _cs_fat_ret.
			if (!vouExecutar.isEmpty())
			{
				navigationContext.setNome_arquivo_lote(vouExecutar);
				encodeFileToUTF8(vouExecutar);
				String globalFolderName = FilenameUtils.removeExtension(vouExecutar);
				// The batch name without its extension is appended directly onto the universal
				// path, e.g. html-log/ras01 and lote.txt give html-log/ras01lote.
				String globalPath = universalPath + globalFolderName;
				Utils.criaDiretorio(globalPath);
				navigationContext.setGlobalHtmlFolderPath(globalPath);
				
				// The batch name and folder are stored in the context before chaining, so the
				// context holds this batch's values rather than the previous batch's when
				// IncluirRegistro runs.
				chainAction(new IncluirRegistro());
			}
			else
			{
				logger.info("Não foi encontrado o arquivo " + tipoArquivo + "_cs_cad");
			}

			vouExecutar = secaoDeAcoesDoArquivo.get(tipoArquivo + "_cs_ret");

			if (!vouExecutar.isEmpty())
			{
				navigationContext.setNome_arquivo_lote(vouExecutar);
				encodeFileToUTF8(vouExecutar);
				String globalFolderName = FilenameUtils.removeExtension(vouExecutar);
				String globalPath = universalPath + globalFolderName;
				Utils.criaDiretorio(globalPath);
				navigationContext.setGlobalHtmlFolderPath(globalPath);
				
				chainAction(new RetificarRegistro());
			}
			else
			{
				logger.info("Não foi encontrado o arquivo " + tipoArquivo + "_cs_ret");
			}
			
			vouExecutar = secaoDeAcoesDoArquivo.get(tipoArquivo + "_cs_adt_cad");

			if (!vouExecutar.isEmpty())
			{
				navigationContext.setNome_arquivo_lote(vouExecutar);
				encodeFileToUTF8(vouExecutar);
				String globalFolderName = FilenameUtils.removeExtension(vouExecutar);
				String globalPath = universalPath + globalFolderName;
				Utils.criaDiretorio(globalPath);
				navigationContext.setGlobalHtmlFolderPath(globalPath);
				
				chainAction(new IncluirAditivo());
			}
			else
			{
				logger.info("Não foi encontrado o arquivo " + tipoArquivo + "_cs_adt_cad");
			}

			vouExecutar = secaoDeAcoesDoArquivo.get(tipoArquivo + "_cs_adt_ret");

			if (!vouExecutar.isEmpty())
			{				
				navigationContext.setNome_arquivo_lote(vouExecutar);
				encodeFileToUTF8(vouExecutar);
				String globalFolderName = FilenameUtils.removeExtension(vouExecutar);
				String globalPath = universalPath + globalFolderName;
				Utils.criaDiretorio(globalPath);
				navigationContext.setGlobalHtmlFolderPath(globalPath);
				chainAction(new RetificarAditivo());
			}
			else
			{
				logger.info("Não foi encontrado o arquivo " + tipoArquivo + "_cs_adt_ret");
			}
			
			vouExecutar = secaoDeAcoesDoArquivo.get(tipoArquivo + "_cs_fat_cad");

			if (!vouExecutar.isEmpty())
			{
				navigationContext.setNome_arquivo_lote(vouExecutar);
				encodeFileToUTF8(vouExecutar);
				String globalFolderName = FilenameUtils.removeExtension(vouExecutar);
				String globalPath = universalPath + globalFolderName;
				Utils.criaDiretorio(globalPath);
				navigationContext.setGlobalHtmlFolderPath(globalPath);
				
				chainAction(new IncluirRP_RF());
			}
			else
			{
				logger.info("Não foi encontrado o arquivo " + tipoArquivo + "_cs_fat_cad");
			}

			vouExecutar = secaoDeAcoesDoArquivo.get(tipoArquivo + "_cs_fat_can");

			if (!vouExecutar.isEmpty())
			{				
				navigationContext.setNome_arquivo_lote(vouExecutar);
				encodeFileToUTF8(vouExecutar);
				String globalFolderName = FilenameUtils.removeExtension(vouExecutar);
				String globalPath = universalPath + globalFolderName;
				Utils.criaDiretorio(globalPath);
				navigationContext.setGlobalHtmlFolderPath(globalPath);
				
				chainAction(new ExcluirRP_RF());
			}
			else
			{
				logger.info("Não foi encontrado o arquivo " + tipoArquivo + "_cs_fat_can");
			}

			vouExecutar = secaoDeAcoesDoArquivo.get(tipoArquivo + "_cs_fat_ret");

			// This key alone is also checked for null, so an absent _cs_fat_ret key is logged as
			// not found.
			if (vouExecutar != null && !vouExecutar.isEmpty())
			{				
				navigationContext.setNome_arquivo_lote(vouExecutar);
				encodeFileToUTF8(vouExecutar);
				String globalFolderName = FilenameUtils.removeExtension(vouExecutar);
				String globalPath = universalPath + globalFolderName;
				Utils.criaDiretorio(globalPath);
				navigationContext.setGlobalHtmlFolderPath(globalPath);
				
				chainAction(new RetificarRP_RF());
			}
			else
			{
				logger.info("Não foi encontrado o arquivo " + tipoArquivo + "_cs_fat_ret");
			}

		} catch (Exception e)
		{
			// Any failure stops the remaining steps. It is logged, the finally block runs, and the
			// method still returns 0.
			logger.error(e.getMessage());
			return 0;
		} finally
		{
			// This runs on success and on failure. The writer may be null if the failure happened
			// before it was opened, and finalizaArquivoDeRetorno skips it in that case.
			finalizaArquivoDeRetorno(navigationContext.getBwArquivoRetorno());
			// The universal HTML folder is handed to ComprimeArquivosHtmlNoZip only after the
			// return file has been closed.
			chainAction(new ComprimeArquivosHtmlNoZip(navigationContext.getUniversalHtmlFolderPath()));
		}

		return 0;
	}

	/**
	 * Appends the FIM trailer line and closes the writer. A null writer is skipped, and an
	 * IOException is only logged, so it does not propagate out of doAction's finally block.
	 */
	protected void finalizaArquivoDeRetorno(BufferedWriter bw) throws WebNavigationException
	{
		try
		{
			if(bw != null)
			{
				bw.write("FIM");
				bw.newLine();
				bw.close();
			}
		} catch (IOException e)
		{
			Logger.getLogger(EscolheOperacaoAExecutar.class).error("Erro ao finalizar arquivo de retorno.");
		}
	}

	/**
	 * Rewrites arquivo+path in place: the bytes are decoded as Windows-1252, prefixed with a
	 * U+FEFF byte order mark and written back as UTF-8. Opening with WRITE alone overwrites from
	 * the start without truncating, which is enough here because the output is never shorter than
	 * the input. Each source byte becomes one to three UTF-8 bytes, and the mark adds three more.
	 * Failures are logged as warnings and the batch continues.
	 */
	public void encodeFileToUTF8(String path)
	{
		try
		{
			Path oldPath = Paths.get("arquivo".concat(path));
			Path newPath = Paths.get("arquivo".concat(path));
			byte[] bytes = Files.readAllBytes(oldPath);

			// Converte de Windows-1252 para UTF-8 com BOM
			String content = "\uFEFF" + new String(bytes, "Windows-1252");
			bytes = content.getBytes("UTF-8");

			Files.write(newPath, bytes, StandardOpenOption.WRITE);
		} catch (Exception e)
		{
			Logger.getLogger(EscolheOperacaoAExecutar.class).warn("Não foi possível transformar o arquivo " + path + " em UTF8. (" + e.getMessage() + ")");
		}

	}

}
