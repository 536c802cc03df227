/*
 * Static helpers for local file work: writing a string to a file, listing directory entries
 * filtered by case-insensitive prefix and suffix, checking and creating folders and files,
 * deleting folder trees or files older than a number of days, and re-encoding text files between
 * ISO-8859-1 and UTF-8. The listing methods share one filter shape and return null rather than an
 * empty Vector when the directory has no entries. PopulaVetorComArquivosDoPath routes every path
 * through validaDiretorios, which throws on parent-directory steps or doubled separators.
 * deletarArquivosAntigos builds on the recursive listaArquivosDaPasta, and the four charset
 * wrappers all funnel into converteArquivo.
 */
package com.dortevan.suitegtm.legacy.commons.utils;

import com.veracode.annotation.FilePathCleanser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.Charsets;


public final class TrSwFileUtils {

		/**
		 * Private so the class is only used through its static methods.
		 */
		private TrSwFileUtils ()
		{
			
		}
		/**
		 * Defaults the encoding to UTF-8.
		 */
		public static File writeStr2File(String fileContent, String basePath, String fileName) {
			return writeStr2File(fileContent, basePath, fileName, StandardCharsets.UTF_8);
		}

		public static File writeStr2File(String fileContent, String basePath, String fileName, Charset charset) {

			OutputStreamWriter osw;

			// Null content is reported as a null result without touching the file system.
			if (fileContent == null)
			 {
			 return null;
			 }
			try {
			    // basePath and fileName are joined with '/', and FileOutputStream truncates any
			    // existing file at that path.
			    File f = new File(basePath + "/" + fileName);
			    osw = new OutputStreamWriter(new FileOutputStream(f), charset);
			    BufferedWriter out = new BufferedWriter(osw);
				out.write(fileContent);
				// Closing flushes the buffered text to disk; an IOException from opening or
				// writing is printed and turned into a null return.
				out.close();
				return f;
			} catch (IOException e2) {
				e2.printStackTrace();
				return null;
			}
		}
	/**
	 * Lists the names of all entries, files and folders alike, whose upper-cased name starts with
	 * p_st_inicio and ends with p_st_fim; a null bound is not checked. For example, inicio "rel"
	 * with fim ".TXT" keeps "Relatorio.txt". Names are trimmed before matching and returned
	 * trimmed.
	 */
	public static Vector<Object> PopulaVetorComPath(String p_st_path, String p_st_inicio, String p_st_fim) {
		// A trailing separator is added so entry names can be appended directly to the path.
		if (!p_st_path.endsWith(File.separator)) {
			p_st_path = p_st_path + File.separator;
		}
		Vector<Object> vetorAjuda = null;
		File arquivo = new File(p_st_path);

		// A path that is not a directory returns null.
		if (!arquivo.isDirectory() && p_st_path.trim() != "" ) {
			return null;
		}
		else {
			if (p_st_path.trim() == "" ) {
				arquivo = new File(arquivo.getAbsolutePath());
			}

		    String[] diretoriosArquivo = arquivo.list();
			for (int contador = 0; contador < diretoriosArquivo.length; contador++) {
				diretoriosArquivo[contador] = diretoriosArquivo[contador].trim();
				// The Vector is only created once the listing has an entry, so an empty directory
				// yields null while a directory with no matches yields an empty Vector.
				if (vetorAjuda == null) {
					vetorAjuda = new Vector<>();
				}

				if (p_st_inicio == null) {
							if (p_st_fim != null) {
										if (diretoriosArquivo[contador].toUpperCase().endsWith(p_st_fim.toUpperCase())) {
											vetorAjuda.addElement(diretoriosArquivo[contador]);
										}
							} else {
								vetorAjuda.addElement(diretoriosArquivo[contador]);
							}
				}
				else {
							if (p_st_fim != null) {
										if (diretoriosArquivo[contador].toUpperCase().endsWith(p_st_fim.toUpperCase()) &&
											diretoriosArquivo[contador].toUpperCase().startsWith(p_st_inicio.toUpperCase())) {
												vetorAjuda.addElement(diretoriosArquivo[contador]);
										}
							} else {

										if (diretoriosArquivo[contador].toUpperCase().startsWith(p_st_inicio.toUpperCase())) {
										vetorAjuda.addElement(diretoriosArquivo[contador]);
										}
							}
				}
			}
		}

		return vetorAjuda;

	}
	/**
	 * Same filters as PopulaVetorComPath, but each matching name is checked through
	 * validaDiretorios and kept only when it names a regular file, so subfolders are dropped.
	 */
	public static Vector<Object> PopulaVetorComArquivosDoPath(String p_st_path, String p_st_inicio, String p_st_fim)
	{

		if (!p_st_path.endsWith(File.separator))
		{
			p_st_path = p_st_path + File.separator;
		}
		Vector<Object> vetorAjuda = null;
		File arquivo = null;
		File fileHandleArquivo = null;

		try {
			// validaDiretorios throws RuntimeException on a rejected path, and that escapes
			// unwrapped because only IOException is caught below.
			arquivo = new File(validaDiretorios(p_st_path));

			if (!arquivo.isDirectory() && p_st_path.trim() != "" )
			{
				return null;
			}
			else
			{
				if (p_st_path.trim() == "" )
				{
					arquivo = new File(validaDiretorios(arquivo.getAbsolutePath()));
				}

				String[] diretoriosArquivo = arquivo.list();
				for (int contador = 0; contador < diretoriosArquivo.length; contador++)
				{
					diretoriosArquivo[contador] = diretoriosArquivo[contador].trim();
					if (vetorAjuda == null)
					{
						vetorAjuda = new Vector<>();
					}

					if (p_st_inicio == null)
					{
							if (p_st_fim != null)
							{
										if (diretoriosArquivo[contador].toUpperCase().endsWith(p_st_fim.toUpperCase()))
										{
											fileHandleArquivo = new File(validaDiretorios(p_st_path + diretoriosArquivo[contador]));
											if (fileHandleArquivo.isFile())
											{
												  vetorAjuda.addElement(diretoriosArquivo[contador]);
											}
										}
							} else {
								fileHandleArquivo = new File(validaDiretorios(p_st_path + diretoriosArquivo[contador]));
								if (fileHandleArquivo.isFile())
								{
									  vetorAjuda.addElement(diretoriosArquivo[contador]);
								}
							}
					}

					else
					{
							if (p_st_fim != null)
							{
										if (diretoriosArquivo[contador].toUpperCase().endsWith(p_st_fim.toUpperCase()) &&
											diretoriosArquivo[contador].toUpperCase().startsWith(p_st_inicio.toUpperCase())) {

											fileHandleArquivo = new File(validaDiretorios(p_st_path + diretoriosArquivo[contador]));
											if (fileHandleArquivo.isFile())
											{
												  vetorAjuda.addElement(diretoriosArquivo[contador]);
											}

										}
							} else
							{

										if (diretoriosArquivo[contador].toUpperCase().startsWith(p_st_inicio.toUpperCase()))
										{

											fileHandleArquivo = new File(validaDiretorios(p_st_path + diretoriosArquivo[contador]));
											if (fileHandleArquivo.isFile())
											{

												vetorAjuda.addElement(diretoriosArquivo[contador]);
											}
										}
							}
					}
				}

			}

			return vetorAjuda;
		} catch (IOException e) {
			// An IOException is rethrown unchecked, carrying only its message and not the original
			// cause.
			throw new RuntimeException(e.getMessage());
		}

	}

	/**
	 * Throws RuntimeException when the absolute form of the path contains '..' followed by a slash
	 * or backslash, or a doubled slash or backslash; otherwise returns the argument unchanged. For
	 * example, "/data/../etc" matches the first branch and is rejected.
	 */
	@FilePathCleanser
	public static String validaDiretorios(String arquivo) throws IOException {

	    if (arquivo != null) {
	        File f = new File(arquivo);
	        final Pattern pattern = Pattern.compile("(.*\\.\\.)(\\\\|\\/)(.*)|.*(\\\\\\\\|\\/\\/)(.*)");
	        Matcher m = pattern.matcher(f.getAbsolutePath());
	        if (m.matches())
	        {
				throw new RuntimeException("Diretorio inválido.");
	        }

	    }
	    // A null argument skips the check and comes back as the fixed string "dummy".
	    return Optional.ofNullable(arquivo).orElse("dummy");
	}
	/**
	 * Returns true when an entry of diretorio, compared by full path and ignoring case, equals
	 * diretorio + arquivoVerificar. Entry paths carry a separator between folder and name, so
	 * diretorio must end with one: "/tmp/" plus "a.txt" matches the entry "/tmp/a.txt", while
	 * "/tmp" gives "/tmpa.txt" and never matches.
	 */
	public static boolean existeFile(String diretorio, String arquivoVerificar)
                    throws Exception{

	    try{
           File dir = new File(diretorio);
           File[] list = dir.listFiles();

               for (int ii=0; ii < list.length; ii++) {
                          if (list[ii].toString().compareToIgnoreCase(diretorio + arquivoVerificar) == 0){
                              return true;
                          }
              }
              return false;
      }catch(Exception e){
            // Any failure, including the null array that listFiles gives for a missing folder, is
            // rethrown as a plain Exception carrying only the message.
            throw new Exception(e.getMessage());
      }
    }
	/**
	 * True for any existing path, whether file or folder.
	 */
	public static boolean existeDir (String diretorio)
                    throws Exception{

       try{
              File temp = new File(diretorio);
              return temp.exists();
       }
       catch(Exception e){
               throw new Exception(e.getMessage());
       }

    }

	/**
	 * Returns the path with a trailing separator when it is an existing directory, so "/tmp"
	 * becomes "/tmp/"; otherwise returns null.
	 */
	public static String ExisteDiretorio(String diretorioLocalizar)
	{
		try
		{
			File arquivo = new File(diretorioLocalizar);
			if (!arquivo.isDirectory())
			{
				return null;
			} else
			{
				if (diretorioLocalizar.charAt(diretorioLocalizar.length() - 1) != File.separatorChar)
				{
					diretorioLocalizar += File.separatorChar;
				}
				return diretorioLocalizar;
			}
		} catch (NullPointerException e)
		{

			// A null argument makes the File constructor throw NullPointerException, which is
			// mapped to null as well.
			return null;
		}
	}

	/**
	 * Deletes a folder tree depth first: subfolders are emptied and removed before their parent,
	 * because File.delete only removes empty directories. The results of delete are not checked,
	 * so entries that cannot be deleted are left in place without an error.
	 */
	public static void deleteFolder(File p_fh_delFolder)
	throws IOException {
		if (p_fh_delFolder == null ||
			!p_fh_delFolder.exists() ||
			!p_fh_delFolder.isDirectory())
		{
			// Only a null, missing or non-directory argument raises IOException.
			throw new IOException("Esse não é um diretório válido.");
		}

		File[] files = p_fh_delFolder.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
			{
				deleteFolder(files[i]);
			}
			files[i].delete();
		}

		p_fh_delFolder.delete();
	}

	/**
	 * Lists the names in p_st_path that contain no dot, folders included. Unlike the filters
	 * above, it adds no trailing separator. Returns null for a non-directory or an empty listing.
	 */
	public static Vector<Object> ObterArquivosSemExtensao (String p_st_path)
	{

		Vector<Object> vetorAjuda = null;
		File arquivos = new File(p_st_path);

		if (!arquivos.isDirectory() && p_st_path.trim() != "" )
		{
			return null;
		}
		 else
		{
			if (p_st_path.trim() == "" )
			{
				arquivos = new File(arquivos.getAbsolutePath());
			}

			String[] arquivosDiretorio = arquivos.list();
			for (int contador = 0; contador < arquivosDiretorio.length; contador++)
			{
				arquivosDiretorio[contador] = arquivosDiretorio[contador].trim();
				if (vetorAjuda == null)
				{
					vetorAjuda = new Vector<>();
				}

				if (arquivosDiretorio[contador].indexOf(".") < 0) {
					vetorAjuda.addElement(arquivosDiretorio[contador]);

				}


			}
		}

		return vetorAjuda;

	}

	/**
	 * Creates the folder and any missing parents; returns true whenever no exception is thrown,
	 * whether or not mkdirs created anything.
	 */
	public static boolean criaPasta(String pathArquivo)
	{
		File folder = new File (pathArquivo);
		try
		{
			if (!folder.exists())
			{
				folder.mkdirs();
			}
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds the path by plain concatenation, so pathArquivo needs a trailing separator: "/out/",
	 * "rel", "csv" gives "/out/rel.csv". An existing file is left as is, and the File is returned
	 * even if creation failed.
	 */
	public static File criaArquivo(String nome, String pathArquivo, String formato)
	{
		System.out.println(pathArquivo + nome + "." + formato);
		File planilha = new File(pathArquivo + nome + "." + formato);
		if (criaPasta(pathArquivo))
		{
			try
			{
				if (!planilha.exists())
				{
					planilha.createNewFile();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return planilha;
	}

	/**
	 * Returns false only if flush throws, for example on a null stream.
	 */
	public static boolean salvaArquivo(PrintStream printStream)
	{
		try
		{
			printStream.flush();
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * A null stream is treated as already closed and gives true.
	 */
	public static boolean fechaArquivo(PrintStream printStream)
	{
		try
			{
				if(printStream!=null)
				{
					printStream.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		return true;
	}


	/**
	 * With isRecursivo, returns every non-directory entry gathered from the whole tree. Without
	 * it, returns listFiles as is, folders included, or null when pasta cannot be listed.
	 */
	public static File[] listaArquivosDaPasta(File pasta, boolean isRecursivo)
	{
		Vector<File> listaArquivos = new Vector<>();
		if(isRecursivo)
		{
			for (File arquivos : pasta.listFiles())
			{
				if (arquivos.isDirectory())
				{
					// collect the files found in the subfolders as well
					for (File arquivoSubpasta : listaArquivosDaPasta(arquivos,true))
					{
						listaArquivos.add(arquivoSubpasta);
					}
				}
				else
				{
					listaArquivos.add(arquivos);
				}
			}
		}
		else
		{
			return pasta.listFiles();
		}

		return listaArquivos.toArray(new File[0]);
	}

	/**
	 * Deletes each file under pathPasta last modified more than qtdeDias days before now, then
	 * removes its parent folder if that folder is now empty. With qtdeDias 30, a file modified 31
	 * days ago is deleted and one modified 29 days ago is kept. The parent of a top-level file is
	 * pathPasta itself, so that folder can be removed too.
	 */
	public static boolean deletarArquivosAntigos(String pathPasta, int qtdeDias) throws Exception
	{
		File pasta = new File(pathPasta);

		File[] arquivos = null;

		try {
			arquivos = listaArquivosDaPasta(pasta,true);
		} catch (Exception e) {
			System.out.println("Não foi possivel listar os arquivos no caminho especificado");
			throw new Exception("Não foi possivel listar os arquivos no caminho especificado");
		}

		for (File arquivo : arquivos) {

			Calendar cArquivo = Calendar.getInstance();
			cArquivo.setTimeInMillis(arquivo.lastModified());

			Calendar cHoje = Calendar.getInstance();
			// The cutoff is recomputed for each file as the current time minus qtdeDias days.
			cHoje.add(Calendar.DATE, -qtdeDias);

			try {
				if (cArquivo.before(cHoje) && arquivo.exists())
					arquivo.delete();
			} catch (Exception e) {
				System.out.println("Não foi possivel excluir o arquivo " + arquivo.getName());
				throw new Exception("Não foi possivel excluir o arquivo "+ arquivo.getName());
			}

			// The parent check runs after every file, deleted or not; a folder that still has
			// entries is left in place.
			String pathArquivo = arquivo.getParent();
			File pathTemp = new File(pathArquivo);

			try {
				// listFiles() is null for anything that is not a directory
				File[] conteudoPasta = pathTemp.listFiles();
				if(conteudoPasta != null && conteudoPasta.length == 0 && pathTemp.exists())
					pathTemp.delete();
			} catch (Exception e) {
				System.out.println("Não foi possivel excluir as pastas");
				throw new Exception("Não foi possivel excluir as pastas");
			}
		}
		return true;
	}

	/**
	 * Always returns true; a missing file or a failed delete is not reported.
	 */
	public static boolean deletarArquivo(String arquivo) throws Exception
	{
		File pasta = new File(arquivo);

		if(pasta.exists())
			pasta.delete();

		return true;
	}

	public static void converteArquivoANSIParaUTF8(String source, String targetFinal)
	{
		File fileSource = new File(source);
		File fileTargetFinal = new File(targetFinal);
		converteArquivoANSIParaUTF8(fileSource, fileTargetFinal);
	}

	public static void converteArquivoANSIParaUTF8(File source, File targetFinal)
	{
		// Decodes the source as ISO-8859-1 and writes it as UTF-8.
		converteArquivo(source, Charsets.ISO_8859_1, targetFinal, Charsets.UTF_8);
	}

	public static void converteArquivoUTF8ParaANSI(String source, String targetFinal)
	{
		File fileSource = new File(source);
		File fileTargetFinal = new File(targetFinal);
		converteArquivoUTF8ParaANSI(fileSource, fileTargetFinal);
	}

	public static void converteArquivoUTF8ParaANSI(File source, File targetFinal)
	{
		// Characters that ISO-8859-1 cannot hold are written as the encoder's replacement byte.
		converteArquivo(source, Charsets.UTF_8, targetFinal, Charsets.ISO_8859_1);
	}

	/**
	 * Streams the text in 16384-char chunks, decoding with charsetOrigem and encoding with
	 * charsetFinal, so memory use stays fixed for any file size. The target is overwritten, and
	 * any failure becomes a RuntimeException that keeps the cause.
	 */
	public static void converteArquivo(File source, Charset charsetOrigem, File targetFinal, Charset charsetFinal)
	{
		try
		{
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(source), charsetOrigem));
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFinal), charsetFinal));
			char[] buffer = new char[16384];
			int read;
			while((read = br.read(buffer)) != -1)
			    bw.write(buffer, 0, read);
			// Closing the writer flushes the last buffered chunk; without it, the end of the
			// output could be lost.
			bw.close();
			br.close();

		} catch(Exception e){
			throw new RuntimeException(e.getMessage(), e);
		}
	}

}
