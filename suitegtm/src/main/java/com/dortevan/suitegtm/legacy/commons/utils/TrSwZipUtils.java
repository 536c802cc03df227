package com.dortevan.suitegtm.legacy.commons.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.jsp.JspWriter;

/**
 * Holds one ZipOutputStream in objetoZip. The no-argument constructor leaves it null, so the
 * makeZip overloads that take no output, and close(), need the OutputStream constructor first.
 */
public class TrSwZipUtils {

	/** ZipOutputStream*/
	private ZipOutputStream objetoZip = null;

	/** boolean normal*/
	private boolean overWrite  = false;

	/***************************************************************************
	 	* Método sem parâmetros
	 	***************************************************************************/
	public TrSwZipUtils()
	{
		overWrite = false;
	}

	/***************************************************************************
     	* Método de instância
     	* @param p_os_saida - Parâmetro do tipo OutputStream
     	***************************************************************************/
    public TrSwZipUtils(OutputStream p_os_saida)
    {
        super();
        // Every entry added later goes into this stream. The archive is finished only when close()
        // is called.
        objetoZip = new ZipOutputStream(p_os_saida);
    } //end TrSwZipUtils(OutputStream p_os_saida)


    /***************************************************************************
        	* Método para criação de um arquivo Zip
        	* @param p_st_nomearquivo_entrada              - Nome do arquivo de entrada
        	* @param p_st_nome_arquivo_saida               - Nome do arquivo de saída
        	* @param p_st_nomearquivo_entrada_sem_path     - Nome do arquivo de entrada sem Path
    		* @throws Exception
    		***************************************************************************/
    public void makeZip(String p_st_nomearquivo_entrada,
                        String p_st_nome_arquivo_saida,
                        String p_st_nomearquivo_entrada_sem_path) throws Exception
    {
        FileInputStream arquivoEntrada = null;

        try
        {
            arquivoEntrada = new FileInputStream(new File(p_st_nomearquivo_entrada));
            // This overload closes only the input file. The archive stays open for more entries,
            // and p_st_nome_arquivo_saida is used only in the error message.
            makeZip(arquivoEntrada,p_st_nome_arquivo_saida, p_st_nomearquivo_entrada_sem_path);
        }
        catch (Exception e)
        {
            // The original exception survives only as text in the message, not as a chained cause.
            throw new Exception("Não foi possível gerar o arquivo compactado ["+p_st_nome_arquivo_saida+"]:"+e+" - "+e.getMessage());
        }
        finally
        {
            if (arquivoEntrada != null)
                arquivoEntrada.close();
        }
    } //end makeZip(String p_st_nomearquivo_entrada,String p_st_nome_arquivo_saida,String p_st_nomearquivo_entrada_sem_path)


    /***************************************************************************
        	* Método para criação de um arquivo Zip
        	* @param p_is_entrada                          - InputStream
        	* @param p_st_nome_arquivo                     - Nome do arquivo
        	* @param p_st_nome_arquivo_entry               - Nome da entrada no arquivo Zip
    		* @throws Exception
    		***************************************************************************/
	public void makeZip(InputStream p_is_entrada, String p_st_nome_arquivo, String p_st_nome_arquivo_entry) throws Exception
	{
		int bytesRead;
		byte[] buffer = new byte[2048];

		try
		{
			// Each call adds exactly one entry. A name already used in this archive makes
			// ZipOutputStream throw a ZipException, which is rethrown below.
			objetoZip.putNextEntry(new ZipEntry(p_st_nome_arquivo_entry));

			// The input is copied in 2048-byte chunks until read returns -1. A 5000-byte input is
			// written as 2048 + 2048 + 904.
			while (-1 != (bytesRead = p_is_entrada.read(buffer, 0, buffer.length)))
				objetoZip.write(buffer, 0, bytesRead);

			// This ends the entry only. The central directory is written by close().
			objetoZip.closeEntry();
		}

		catch (Exception e)
		{
			throw new Exception("Não foi possível gerar o arquivo zip."+e+" - "+e.getMessage());
		}
	} //end makeZip(InputStream p_is_entrada, String p_st_nome_arquivo, String p_st_nome_arquivo_entry)


   /***************************************************************************
    	    	* Método para criação de um arquivo Zip
    	     	* @param p_st_path                             - Path dos arquivos
    	    	* @param ve_arquivos                           - vetor com nomes dos arquivos
    	    	* @param p_ve_arquivonaozipar                  - vetor com nomes dos arquivos que não serão compactados
    			* @throws Exception
    			***************************************************************************/
	public void makeZip(String p_st_path,
	                    Vector<Object> ve_arquivos,
	                    Vector<Object> p_ve_arquivonaozipar) throws Exception
	{
		int bytesRead;
		byte[] buffer = new byte[2048];

        FileInputStream inputStreamEntrada;
        int contadorArquivos;
		String nomeArquivo = null;

		// A null list writes nothing and raises no error.
		if (ve_arquivos == null)
			return;

		try
		{
			for (contadorArquivos = 0; contadorArquivos<ve_arquivos.size(); contadorArquivos++)
			{
			    // Elements must be Strings. Any other type throws ClassCastException, which is
			    // rethrown with the message below.
			    String nomeArquivoAntesPath = (String) ve_arquivos.elementAt(contadorArquivos);

         		// The path is joined by plain concatenation, so p_st_path must end with a
         		// separator. With "/tmp/rel/" and "a.txt", the file "/tmp/rel/a.txt" is read and
         		// stored as entry "a.txt".
         		nomeArquivo = p_st_path + TrSwStringUtils.NVL(nomeArquivoAntesPath,"");

				// Names listed in p_ve_arquivonaozipar are skipped before their file is opened.
				if (TrSwStringUtils.ValorEstaEmVetor(nomeArquivoAntesPath, p_ve_arquivonaozipar))
				    continue;

                inputStreamEntrada = new FileInputStream(new File(nomeArquivo));

                objetoZip.putNextEntry(new ZipEntry(nomeArquivoAntesPath));

				while (-1 != (bytesRead = inputStreamEntrada.read(buffer, 0, buffer.length)))
					objetoZip.write(buffer, 0, bytesRead);

				inputStreamEntrada.close();

				objetoZip.closeEntry();
			}
		}

		catch (Exception e)
		{
			throw new Exception("Não foi possível gerar o arquivo zip."+e+" - "+e.getMessage());
		}
	} //end makeZip(String p_st_path,Vector<Object> ve_arquivos,Vector<Object> p_ve_arquivonaozipar)


    /***************************************************************************
    	    	* Método para criação de um arquivo Zip
    	     	* @param p_is_entrada                          - InputStream
    	    	* @param p_st_nome_arquivo                     - Nome da entrada no arquivo Zip
    			* @throws Exception
    			***************************************************************************/
	public void makeZip(InputStream p_is_entrada, String p_st_nome_arquivo) throws Exception
	{
		int i_bytes_read;
		byte[] b_buffer = new byte[2048];

		try
		{
			objetoZip.putNextEntry(new ZipEntry(p_st_nome_arquivo));

			while (-1 != (i_bytes_read = p_is_entrada.read(b_buffer, 0, b_buffer.length)))
				objetoZip.write(b_buffer, 0, i_bytes_read);

			objetoZip.closeEntry();
		}

		catch (Exception e)
		{
			throw new Exception("Não foi possível gerar o arquivo zip."+e+" - "+e.getMessage());
		}
	} //end makeZip(InputStream p_is_entrada, String p_st_nome_arquivo)


	/***************************************************************************
   	* Método para fechar ZipOutPutStream
   	* @throws IOException - Levanta a exceção em caso de erro.
   	***************************************************************************/
	public void close() throws IOException
	{
		objetoZip.close();
	} //end close()


	/***************************************************************************
    	    	* Método para criação de um arquivo Zip
    	     	* @param p_os_saida                            - OutputStream
    	     	* @param p_is_entrada                          - InputStream
    	    	* @param p_st_nome_arquivo                     - Nome da entrada no arquivo Zip
    			* @throws Exception
    			***************************************************************************/
	public void makeZip(OutputStream p_os_saida, InputStream p_is_entrada, String p_st_nome_arquivo) throws Exception
	{
		int bytesRead;
		byte[] buffer = new byte[2048];

		try
		{
		    // This replaces objetoZip with a new stream on p_os_saida and closes it at the end.
		    // The result is one complete single-entry archive, and closing it also closes
		    // p_os_saida.
		    objetoZip = new ZipOutputStream(p_os_saida);

		    objetoZip.putNextEntry(new ZipEntry(p_st_nome_arquivo));

			while (-1 != (bytesRead = p_is_entrada.read(buffer, 0, buffer.length)))
				objetoZip.write(buffer, 0, bytesRead);

			objetoZip.closeEntry();
			objetoZip.close();
		}

		catch (Exception e)
		{
			throw new Exception("Não foi possível gerar o arquivo zip."+e+" - "+e.getMessage());
		}
	} //end makeZip(OutputStream p_os_saida, InputStream p_is_entrada, String p_st_nome_arquivo)


    /***************************************************************************
    	    	* Método para criação de um arquivo Zip
    	     	* @param p_jw_saida                            - Stream de saída na página
    	     	* @param p_is_entrada                          - InputStream
    	    	* @param p_st_nome_arquivo                     - Nome da entrada no arquivo Zip
    			* @throws Exception
    			***************************************************************************/
	public void makeZip(JspWriter p_jw_saida, InputStream p_is_entrada, String p_st_nome_arquivo) throws Exception
	{
		int i_bytes_read;
		byte[] b_buffer = new byte[2048];

		try
		{
		    // o zip é gerado num arquivo temporário e depois copiado para a página
		    File zipado = File.createTempFile("relat", ".zip");
		    FileOutputStream fos = new FileOutputStream(zipado);
		    objetoZip = new ZipOutputStream(fos);
		    objetoZip.putNextEntry(new ZipEntry(p_st_nome_arquivo));

			while (-1 != (i_bytes_read = p_is_entrada.read(b_buffer, 0, b_buffer.length)))
				objetoZip.write(b_buffer, 0, i_bytes_read);

			objetoZip.closeEntry();
			objetoZip.close();

	           final FileInputStream bis = new FileInputStream(zipado);

	            // This discards anything already buffered for the page so that only archive bytes
	            // follow. JspWriter.clear throws if the buffer has already been flushed.
	            p_jw_saida.clear();

	            int b = bis.read();

	           while (b != -1) {

	               // JspWriter is character-based, so each byte (0 to 255) is passed on as a
	               // single char.
	               p_jw_saida.write(b);

	               b = bis.read();
	           }
            p_jw_saida.flush();
            // After this the page cannot be written to again.
            p_jw_saida.close();

	           bis.close();
	           zipado.delete();
		}

		catch (Exception e)
		{
			throw new Exception("Não foi possível gerar o arquivo zip."+e+" - "+e.getMessage());
		}
	} //end makeZip(JspWriter p_jw_saida, InputStream p_is_entrada, String p_st_nome_arquivo)

   /***************************************************************************
   	* Método para listar diretória arquivos
   	* @param diretorio - Nome do diretório a ser escaneada
   	***************************************************************************/
   	public void listDir(String diretorio) throws Exception
   	{

   		File dir = new File(diretorio);

   		File[] list = dir.listFiles();

   		for (int i=0; i < list.length; i++)
   		{
   			System.out.println(list[i].toString());

   		} //end for

   	} //end listDir(String diretorio)

    /***************************************************************************
       	* Método que indica sobre reescrita de arquivo
       	* @param b - Indica se arquivos existentes são sobrescritos
       	***************************************************************************/
       	public void setOverwrite(boolean b) throws Exception
       	{
       		// This flag affects only unZip. It decides whether a file that already exists is
       		// replaced.
       		overWrite = b;
       	} //end setOverwrite(boolean b)

    /***************************************************************************
   	    	  * Método para Descompactar arquivos
   	           * @param p_st_source_path - String referente ao path do arquivo
   	    	    * @param p_st_filename_zip - String referente ao nome do arquivo
   	    	    * @param p_st_target_path - Novo destino do arquivo
   			***************************************************************************/
	public void unZip(String p_st_source_path, String p_st_filename_zip, String p_st_target_path) throws Exception
	{
		  ZipEntry zipentry = null;
		  ZipInputStream zis = null;

		  // With no source path, the archive name is resolved against the working directory.
		  // "/data" and "x.zip" give "/data/x.zip" on Unix.
		  if (p_st_source_path != null)
		  	p_st_source_path += File.separator + p_st_filename_zip;
		  else
		  	p_st_source_path = p_st_filename_zip;

		  try
		  {
			FileInputStream fis =
			new FileInputStream(p_st_source_path);

	        zis =
	           new ZipInputStream(new BufferedInputStream(fis));

	        if (!TrSwFileUtils.existeDir(p_st_target_path))
	        {
				File unzipFile = new File(p_st_target_path);
				unzipFile.mkdirs();
			}

	        // loop through all of the file entries
	        while ((zipentry = zis.getNextEntry()) != null)
	        {
	        	String targetPath2 = zipentry.getName();
	        	// The entry name is split after its last '/'. "dir/sub/a.txt" gives the folder
	        	// "dir/sub/" and the file "a.txt". For "a.txt", slash is 0 and the folder part is
	        	// empty.
	        	int slash = zipentry.getName().lastIndexOf("/")+1;
	        	targetPath2 = zipentry.getName().substring(0, slash);

	        	// Zip entry names always use '/', so they are converted on Windows-style
	        	// separators.
	        	if (File.separator.compareToIgnoreCase("\\") == 0)
					targetPath2 = targetPath2.replace('/', '\\');

				// This always ends with a separator, so appending fileNameZip gives the full file
				// path.
				String targetPath = p_st_target_path +
			                          File.separator +
			                          targetPath2;

	            String fileNameZip = zipentry.getName().substring(slash);

	            // Canonical paths are compared, so names with ".." or absolute names that resolve
	            // outside the target directory throw here. This happens before any folder or file
	            // is created for that entry.
	            if (!estaDentroDoDiretorio(new File(p_st_target_path), new File(targetPath)) ||
	                !estaDentroDoDiretorio(new File(p_st_target_path), new File(targetPath + fileNameZip)))
	            {
	                throw new IOException("Entrada fora do diretório de destino: " + zipentry.getName());
	            }

	            if (!TrSwFileUtils.existeDir(targetPath))
	            {
					File unzipFile = new File(targetPath);
					unzipFile.mkdirs();
				}

	            // An empty file name marks a directory entry, which only creates folders. An
	            // existing file is kept unless overWrite is set.
	            if (!fileNameZip.isEmpty() && (!TrSwFileUtils.existeFile(targetPath,fileNameZip) ||
	                (TrSwFileUtils.existeFile(targetPath, fileNameZip) && overWrite)))
	            {
					File unzipFile = new File(targetPath + fileNameZip);
					BufferedOutputStream destino = new BufferedOutputStream(new FileOutputStream(unzipFile));

					byte[] buff = new byte[2048];

					int index = 0;

					// Reads stop at the end of the current entry, not at the end of the archive.
					while ((index = zis.read(buff)) > 0)
						destino.write(buff, 0, index);

					destino.flush();
					destino.close();
				}

				zis.closeEntry();
	        }
	        zis.close();
		  } //end try
		  catch (IOException ioexception)
		  {
			// Only IOException is logged here. Other exceptions pass up unchanged.
			System.out.println("IOException occured in the Server: " +
			ioexception);
			throw ioexception;
		 } //end catch
	} //end unZip(String p_st_source_path,String p_st_filename_zip,String p_st_target_path)

	private static boolean estaDentroDoDiretorio(File base, File arquivo) throws IOException
	{
		String basePath = base.getCanonicalPath();
		String path = arquivo.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/out2" from matching base "/out".
		// Equality allows the base folder itself.
		String prefixo = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefixo);
	}

    /***************************************************************************
   	    	    	  * Método para Descompactar arquivos
   	           * @param p_st_source_path - String referente ao path do arquivo
   	    	    	    * @param p_st_filename_zip - String referente ao nome do arquivo
   			***************************************************************************/
	public void unZip(String p_st_source_path, String p_st_filename_zip) throws Exception
	{
		// The archive is extracted into the folder it is in.
		unZip(p_st_source_path,p_st_filename_zip,p_st_source_path);
	} //end unZip(String p_st_source_path,String p_st_filename_zip)

} //end class TrSwZipUtils
