package com.dortevan.suitegtm.legacy.commons.utils;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.Charsets;

/**
 * Static helpers for writing text files, listing directory entries by name prefix and suffix,
 * deleting files and folders, and converting a file's charset. The private constructor prevents
 * instances.
 */
public final class TrSwFileUtils 
{

	private TrSwFileUtils()
	{
		
	}
	
/**
 * Método para escrever string para arquivo utf-8
 * @param fileContent
 * @param basePath
 * @param fileName
 * @return
 */
	public static File writeStr2File(String fileContent, String basePath, String fileName){
		return writeStr2File(fileContent, basePath, fileName, StandardCharsets.UTF_8);
	}
	
	
/**
 * Método para escrever string para arquivo especificando o Charset do arquivo
 * @param fileContent
 * @param basePath
 * @param fileName
 * @param charset
 * @return
 */
	public static File writeStr2File(String fileContent, String basePath, String fileName, Charset charset)
	{
		// Null content returns null before the file is touched. An empty string still creates or
		// truncates the file.
		if (fileContent == null)
			return null;
		try{
			// The path is always joined with "/", whatever basePath ends with: "out" and "a.txt"
			// give "out/a.txt". An existing file is overwritten, not appended to.
			File f = new File(basePath + "/" + fileName);
			OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(f), charset);
			BufferedWriter out = new BufferedWriter(osw);
			out.write(fileContent);
			// Closing flushes the BufferedWriter. Without it the content can stay in the buffer
			// and never reach the file.
			out.close();
			return f;
		}catch(IOException e2) {
			// I/O failures are printed and reported as a null result, never thrown.
			e2.printStackTrace();
			return null;
		}
	}

/**
 * Pupula um vetor com os arquivos/diretório do diretório informado
 * @param p_st_path
 * @param p_st_inicio
 * @param p_st_fim
 * @return
 */
	public static Vector<Object> PopulaVetorComPath(String p_st_path, String p_st_inicio, String p_st_fim) {
		// A null path throws NullPointerException here.
		String path = p_st_path;
//-------------------------------------------------------------------------------------------------
// Verifica se o último caractere da string é um barra
//-------------------------------------------------------------------------------------------------
		if (!path.endsWith(File.separator))
			path = path + File.separator;
//-------------------------------------------------------------------------------------------------
// Variáveis
//-------------------------------------------------------------------------------------------------
		Vector<Object> vetorAjuda = null;
//-------------------------------------------------------------------------------------------------
// Obtem lista de arquivos do diretório
//-------------------------------------------------------------------------------------------------
		File arquivo = new File(path);
		if (!arquivo.isDirectory()) {
			if (path.trim() != "") {
				return null;
			}
		}
		if (path.trim() == "") {
			arquivo = new File(arquivo.getAbsolutePath());
		}
		// list() gives bare names, not full paths. File.list does not define their order.
		String diretoriosArquivo[] = arquivo.list();
//-------------------------------------------------------------------------------------------------
// Cria Vetor. Seleciona Arquivos e Diretórios
//-------------------------------------------------------------------------------------------------
		for (int contador = 0; contador < diretoriosArquivo.length; contador++) {
//-------------------------------------------------------------------------------------------------
// Para primeiro caso, elimina espaçoes em branco em início e fim do nome do diretório
//-------------------------------------------------------------------------------------------------
			diretoriosArquivo[contador] = diretoriosArquivo[contador].trim();
//-------------------------------------------------------------------------------------------------
// Aloca espaço se tiver algum diretório para colocar nos itens
//-------------------------------------------------------------------------------------------------
			if (vetorAjuda == null) {
				// The Vector is created on the first entry only, so an empty directory returns
				// null, the same as a path that is not a directory. Callers must handle null for
				// both cases.
				vetorAjuda = new Vector<>();
			}
//-------------------------------------------------------------------------------------------------
// Caso não informada máscara, adiciona lista
//-------------------------------------------------------------------------------------------------
			if (p_st_inicio == null) {
//-------------------------------------------------------------------------------------------------
// Caso exista manda extensão, então limita a listagem
//-------------------------------------------------------------------------------------------------
				if (p_st_fim != null) {
					// The suffix match ignores case, so ".txt" matches "A.TXT". It matches any
					// trailing text, not only an extension. Both files and directories pass.
					if (diretoriosArquivo[contador].toUpperCase().endsWith(
							p_st_fim.toUpperCase()))
						vetorAjuda.addElement(diretoriosArquivo[contador]);
				} else {
					vetorAjuda.addElement(diretoriosArquivo[contador]);
				}
			} else {
//-------------------------------------------------------------------------------------------------
// Caso exista informado extensão
//-------------------------------------------------------------------------------------------------
				if (p_st_fim != null) {
					// Both the prefix and the suffix must match, ignoring case. Names were trimmed
					// above, so the stored names are the trimmed ones.
					if (diretoriosArquivo[contador].toUpperCase().endsWith(
							p_st_fim.toUpperCase())
							&& diretoriosArquivo[contador].toUpperCase()
									.startsWith(p_st_inicio.toUpperCase()))
						vetorAjuda.addElement(diretoriosArquivo[contador]);
				} else {
//-------------------------------------------------------------------------------------------------
// Caso não houver extensão, limita apenas o nome
//-------------------------------------------------------------------------------------------------
					if (diretoriosArquivo[contador].toUpperCase().startsWith(
							p_st_inicio.toUpperCase()))
						vetorAjuda.addElement(diretoriosArquivo[contador]);
				}
			}
		}
//-------------------------------------------------------------------------------------------------
// Retorna lista dos arquivos/diretórios selecionados
//-------------------------------------------------------------------------------------------------	
		return vetorAjuda;
	} // Fim PopulaVetorComPath()
	
/**
 * Pupula um vetor com os arquivos do diretório informado
 * @param p_st_path
 * @param p_st_inicio
 * @param p_st_fim
 * @return
 */
	public static Vector<Object> PopulaVetorComArquivosDoPath(String p_st_path, String p_st_inicio, String p_st_fim) {
		// Same filtering as PopulaVetorComPath, except that each name that passes is also checked
		// with isFile, so directories are left out.
		String path = p_st_path;
//-------------------------------------------------------------------------------------------------
// Verifica se o último caractere da string é um barra
//-------------------------------------------------------------------------------------------------
		if (!path.endsWith(File.separator))
			path = path + File.separator;
//-------------------------------------------------------------------------------------------------
// Variáveis
//-------------------------------------------------------------------------------------------------
		File fileHandleArquivo;
		Vector<Object> vetorAjuda = null;
//-------------------------------------------------------------------------------------------------
// Obtem lista de arquivos do diretório
//-------------------------------------------------------------------------------------------------
		File arquivo = new File(path);
		if (!arquivo.isDirectory()) {
			if (path.trim() != "") {
				return null;
			}
		}
		if (path.trim() == "") {
			arquivo = new File(arquivo.getAbsolutePath());
		}
		String diretoriosArquivo[] = arquivo.list();
//-------------------------------------------------------------------------------------------------
// Cria Vetor. Seleciona Arquivos
//-------------------------------------------------------------------------------------------------
		for (int contador = 0; contador < diretoriosArquivo.length; contador++) {
//-------------------------------------------------------------------------------------------------
// Para primeiro caso, elimina espaçoes em branco em início e fim do nome do diretório
//-------------------------------------------------------------------------------------------------
			diretoriosArquivo[contador] = diretoriosArquivo[contador].trim();
//-------------------------------------------------------------------------------------------------
// Aloca espaço se tiver algum diretório para colocar nos itens
//-------------------------------------------------------------------------------------------------
			if (vetorAjuda == null) {
				vetorAjuda = new Vector<>();
			}
//-------------------------------------------------------------------------------------------------
// Caso não informada máscara, adiciona lista
//-------------------------------------------------------------------------------------------------
			if (p_st_inicio == null) {
//-------------------------------------------------------------------------------------------------
// Caso exista manda extensão, então limita a listagem
//-------------------------------------------------------------------------------------------------
				if (p_st_fim != null) {
					if (diretoriosArquivo[contador].toUpperCase().endsWith(
							p_st_fim.toUpperCase())) {
//-------------------------------------------------------------------------------------------------
// Verifica se é Arquivo
//-------------------------------------------------------------------------------------------------
						fileHandleArquivo = new File(path
								+ diretoriosArquivo[contador]);
						// The File is rebuilt from the separator-terminated path and the trimmed
						// name.
						if (fileHandleArquivo.isFile())
							vetorAjuda.addElement(diretoriosArquivo[contador]);
					} // Fim if diretoriosArquivo[contador].toUpperCase().endsWith(p_st_fim.toUpperCase())
				} else {
//-------------------------------------------------------------------------------------------------
// Verifica se é Arquivo
//-------------------------------------------------------------------------------------------------
					fileHandleArquivo = new File(path
							+ diretoriosArquivo[contador]);
					if (fileHandleArquivo.isFile())
						vetorAjuda.addElement(diretoriosArquivo[contador]);
				} // Fim else if (p_st_fim != null)
			} else {
//-------------------------------------------------------------------------------------------------
// Caso exista informado extensão
//-------------------------------------------------------------------------------------------------
				if (p_st_fim != null) {
					if (diretoriosArquivo[contador].toUpperCase().endsWith(
							p_st_fim.toUpperCase())
							&& diretoriosArquivo[contador].toUpperCase()
									.startsWith(p_st_inicio.toUpperCase())) {
//-------------------------------------------------------------------------------------------------
// Verifica se é Arquivo
//-------------------------------------------------------------------------------------------------
						fileHandleArquivo = new File(path
								+ diretoriosArquivo[contador]);
						if (fileHandleArquivo.isFile())
							vetorAjuda.addElement(diretoriosArquivo[contador]);
					} // Fim if diretoriosArquivo[contador].toUpperCase().endsWith(p_st_fim.toUpperCase()) && diretoriosArquivo[contador].toUpperCase().startsWith(p_st_inicio.toUpperCase())
				} else {
//-------------------------------------------------------------------------------------------------
// Caso não houver extensão, limita apenas o nome
//-------------------------------------------------------------------------------------------------
					if (diretoriosArquivo[contador].toUpperCase().startsWith(
							p_st_inicio.toUpperCase())) {
//-------------------------------------------------------------------------------------------------
// Verifica se é Arquivo
//-------------------------------------------------------------------------------------------------
						fileHandleArquivo = new File(path
								+ diretoriosArquivo[contador]);
						if (fileHandleArquivo.isFile())
							vetorAjuda.addElement(diretoriosArquivo[contador]);
					} // FIi if diretoriosArquivo[contador].toUpperCase().startsWith(p_st_inicio.toUpperCase())
				} // Fim else if (p_st_fim != null)
			} // Fim else if (p_st_inicio == null)
		}
//-------------------------------------------------------------------------------------------------
// Retorna lista dos arquivos selecionados
//-------------------------------------------------------------------------------------------------	
		return vetorAjuda;
	} // Fim PopulaVetorComArquivosDoPath()

/**
 * Verifica se existe arquivo no diretório informado
 * @param diretorio
 * @param arquivoVerificar
 * @return
 * @throws Exception
 */
	public static boolean existeFile(String diretorio, String arquivoVerificar)
			throws Exception {
		try {
			File dir = new File(diretorio);
			File[] list = dir.listFiles();
			for (int ii = 0; ii < list.length; ii++) {
				// Compares full path strings, ignoring case. diretorio must already end with a
				// separator, as in "dados/" plus "a.txt", or no entry can match. If the path is
				// not a directory, listFiles yields null and the call ends in an Exception instead
				// of false.
				if (list[ii].toString().compareToIgnoreCase(diretorio + arquivoVerificar) == 0) {
					return true;
				}
			}
		} catch (Exception e) {
			// Only the message is kept. The original exception type and stack trace are lost.
			throw new Exception(e.getMessage());
		}
		return false;
	} // Fim existeFile

/**
 * Verifica se existe um diretório específico
 * @param diretorio
 * @return
 * @throws Exception
 */
	public static boolean existeDir(String diretorio) throws Exception {
		try {
			File temp = new File(diretorio);
			// exists() is also true for a plain file, not only for a directory.
			return temp.exists();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	} // Fim existeDir

/**
 * Verifica se existe  o diretório passado é um diretório válido
 * @param diretorioLocalizar
 * @return
 */
	public static String ExisteDiretorio(String diretorioLocalizar) {
		try {
			File arquivo = new File(diretorioLocalizar);
			if (!arquivo.isDirectory()) {
				return null;
			}
			// Appends a backslash, not File.separator: "C:\\dados" becomes "C:\\dados\\". A null
			// argument fails in the File constructor and returns null through the catch.
			if (diretorioLocalizar.charAt(diretorioLocalizar.length() - 1) != '\\') {
				diretorioLocalizar += '\\';
			}
			return diretorioLocalizar;
		} catch (NullPointerException e) {
			return null;
		}
	} // Fim ExisteDiretorio

/**
 * Método para excluir pasta e seus arquivos internos
 * @param p_fh_delFolder
 * @throws IOException
 */
	public static void deleteFolder(File p_fh_delFolder) throws IOException {
		if (p_fh_delFolder != null && p_fh_delFolder.exists()
				&& p_fh_delFolder.isDirectory()) {
			File[] files = p_fh_delFolder.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					// Subfolders are emptied first because a directory can only be deleted once it
					// is empty. Return values of delete() are ignored, so failures are silent.
					deleteFolder(files[i]);
				}
				files[i].delete();
			}
			p_fh_delFolder.delete();
		} else {
			// Null, missing and non-directory arguments all end here.
			throw new IOException("Esse não é um diretório válido.");
		}
	} // Fim deleteFolder()

/**
 * 
 * Método para obter lista de arquivos que não possuem extensões
 * @param p_st_path
 * @return
 */
	public static Vector<Object> ObterArquivosSemExtensao(String p_st_path) {
	//-------------------------------------------------------------------------------------------------
	// Variáveis
	//-------------------------------------------------------------------------------------------------
		Vector<Object> vetorAjuda = null;
	//-------------------------------------------------------------------------------------------------
	// Obtem lista de arquivos do diretório
	//-------------------------------------------------------------------------------------------------
		File arquivos = new File(p_st_path);
		if (!arquivos.isDirectory()) {
			if (p_st_path.trim() != "") {
				return null;
			}
		}
		if (p_st_path.trim() == "") {
			arquivos = new File(arquivos.getAbsolutePath());
		}
		String arquivosDiretorio[] = arquivos.list();
	//-------------------------------------------------------------------------------------------------
	// Cria Vetor. Seleciona Arquivos Sem Extensão
	//-------------------------------------------------------------------------------------------------
		for (int contador = 0; contador < arquivosDiretorio.length; contador++) {
	//-------------------------------------------------------------------------------------------------
	// Para primeiro caso, elimina espaçoes em branco em início e fim do nome do caminho
	//-------------------------------------------------------------------------------------------------
			arquivosDiretorio[contador] = arquivosDiretorio[contador].trim();
	//-------------------------------------------------------------------------------------------------
	// Aloca espaço se tiver algum arquivo para colocar nos itens
	//-------------------------------------------------------------------------------------------------
			if (vetorAjuda == null) {
				vetorAjuda = new Vector<>();
			}
	//-------------------------------------------------------------------------------------------------
	// Adiciona caso não possua extensão
	//-------------------------------------------------------------------------------------------------
			if (arquivosDiretorio[contador].indexOf(".") < 0) {
				// Reached only for names with no dot at all. Both "a.tar.gz" and ".profile" are
				// left out.
				vetorAjuda.addElement(arquivosDiretorio[contador]);
			}
		}
	//-------------------------------------------------------------------------------------------------
	// Retorna lista dos arquivos selecionados
	//-------------------------------------------------------------------------------------------------	
		return vetorAjuda;
	} // Fim ObterArquivosSemExtensao()

/**
 * Metodo para criaçao da pasta
 * @param pathArquivo
 * @return
 */
	public static boolean criaPasta(String pathArquivo) {
	//-------------------------------------------------------------------------------------------------
	// Variáveis
	//-------------------------------------------------------------------------------------------------
		File folder = new File(pathArquivo);
	//-------------------------------------------------------------------------------------------------
	// Metodo para criar a pasta caso a mesma nao exista
	//-------------------------------------------------------------------------------------------------
		try {
			if (!folder.exists()) {
				// The result of mkdirs (which also creates missing parents) is ignored. A true
				// return only means no exception was thrown, not that the folder exists.
				folder.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	//-------------------------------------------------------------------------------------------------
	// Retorna true caso executo tenha criado com sucesso
	//-------------------------------------------------------------------------------------------------	
		return true;
	} // Fim criaPasta()

/**
 * Cria um arquivo texto na pasta pre definida pelo usuário
 * @param nome
 * @param pathArquivo
 * @param formato
 * @return
 */
	public static File criaArquivo(String nome, String pathArquivo,
			String formato) {
		System.out.println(pathArquivo + nome + "." + formato);
		// pathArquivo must end with a separator, and the dot is added here: "rel/", "vendas" and
		// "csv" give "rel/vendas.csv".
		File planilha = new File(pathArquivo + nome + "." + formato);
		// The folder is created before the file. An existing file is kept as it is. If creation
		// fails, the File is still returned.
		if (criaPasta(pathArquivo)) {
			try {
				if (!planilha.exists()) {
					planilha.createNewFile();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	//-------------------------------------------------------------------------------------------------
	// Retorna o arquivo
	//-------------------------------------------------------------------------------------------------	
		return planilha;
	} // Fim criaArquivo()

/**
 * Salva o arquivo na pasta de destino
 * @param printStream
 * @return
 */
	public static boolean salvaArquivo(PrintStream printStream) {
		try {
			// PrintStream never throws IOException on flush; it sets checkError() instead. So
			// false comes only from unchecked exceptions. The stream stays open.
			printStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	} // Fim salvaArquivo()


/**
 * Fecha o arquivo aberto para a edição
 * @param printStream
 * @return
 */
	public static boolean fechaArquivo(PrintStream printStream){
		if (printStream != null) {
			try {
				// A null stream counts as successfully closed.
				printStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;		
	} // Fim fechaArquivo()


/**
 * Gera Uma lista com os arquivos de uma pasta, de acordo com o parametro isRecursivo -> a pasta irá percorrer as sub pastas da raiz.
 * @param pasta
 * @param isRecursivo -> indica se será uma busca recurssiva das pastas.
 * @return
 */
	public static File[] listaArquivosDaPasta(File pasta, boolean isRecursivo) {
	    List<File> listaArquivos = new ArrayList<>();
	    if (isRecursivo) {
	        // The recursive result holds files only, not the directories themselves. A path that
	        // is not a directory makes listFiles return null, which fails here.
	        for (File arquivos : pasta.listFiles()) {
	            if (arquivos.isDirectory()) {
	            	listaArquivos.addAll(Arrays.asList(listaArquivosDaPasta(arquivos, true)));
	            } else {
	                listaArquivos.add(arquivos);
	            }
	        }
	    } else {
	    	// The non-recursive branch returns directories as well as files, and returns null for
	    	// a path that is not a directory.
	    	return pasta.listFiles();
	    }
	    return listaArquivos.toArray(new File[0]);
	}
	
	
/**
 * função para verificar no caminho informado e excluir os arquivos mais velhos que o número de dias informado pelo parametro qtdeDias  
 * @param pathPasta
 * @param qtdeDias
 * @return
 * @throws Exception
 */
	public static boolean deletarArquivosAntigos(String pathPasta, int qtdeDias) throws Exception {
		File pasta = new File(pathPasta);
		File[] arquivos = null;
		try {
			// The recursive listing holds only files. Folders are removed further down, through
			// each file's parent.
			arquivos = listaArquivosDaPasta(pasta, true);	
		} catch(Exception e) {
			System.out.println("Não foi possivel listar os arquivos no caminho especificado");
			throw new Exception("Não foi possivel listar os arquivos no caminho especificado");
		}
	
	    for (File arquivo : arquivos) {
	    	Calendar cArquivo = Calendar.getInstance();
	    	cArquivo.setTimeInMillis(arquivo.lastModified());
	    	Calendar cHoje = Calendar.getInstance();
	    	// The cutoff is the current time minus qtdeDias days, at the same time of day. With
	    	// qtdeDias 30, anything modified more than 30 days before now is deleted.
	    	// lastModified() is 0 when it cannot be read, so such files count as old.
	    	cHoje.add(Calendar.DAY_OF_MONTH, -qtdeDias);
	    	
	    	try {
		    	if (cArquivo.before(cHoje) && arquivo.exists()) {
		    		// The result of delete() is ignored, so a file that cannot be removed is
		    		// skipped silently.
		    		arquivo.delete();
		    	}
	    	} catch (Exception e) {
	    		System.out.println("Não foi possivel excluir o arquivo "+arquivo.getName());
	    		throw new Exception("Não foi possivel excluir o arquivo "+arquivo.getName());
	    	}
	    	
	    	// Pasta que contém o arquivo; é excluída se ficou vazia
	    	String pathArquivo = arquivo.getParent();
	    	File pathTemp = new File(pathArquivo);
	    	
	    	try {
		    	// Only the direct parent of each listed file is checked, right after that file.
		    	// When every file in the root folder is deleted, the root folder itself can be
		    	// removed.
		    	if (pathTemp.listFiles().length == 0 && pathTemp.exists()) {
		    		pathTemp.delete();
		    	}
	    	} catch(Exception e) {
	    		System.out.println("Não foi possivel excluir as pastas");
	    		throw new Exception("Não foi possivel excluir as pastas");
	    	}
	    	
	    }
	    
	    return true;
	}

	
	
/**
 * Função que deleta o arquivo informado via path.
 * @param arquivo -> endereço do caminho no windows.
 * @return
 */
	public static boolean deletarArquivo(String arquivo) throws Exception {
		File pasta = new File(arquivo);
		if (pasta.exists()) {
			// Always returns true, whether the file was missing, deleted, or not deleted.
			pasta.delete();	
		}
		return true;
	}
	

	/**
	 * Função para Converter Arquivo de ANSI para UTF-8
	 * 
	 * @param source
	 * @param targetFinal
	 */
	public static void converteArquivoANSIParaUTF8(String source, String targetFinal){
		File fileSource = new File(source);
		File fileTargetFinal = new File(targetFinal);
		converteArquivoANSIParaUTF8(fileSource, fileTargetFinal);
	}
	/**
	 * Função para Converter Arquivo de ANSI para UTF-8
	 * 
	 * @param source
	 * @param targetFinal
	 */
	public static void converteArquivoANSIParaUTF8(File source, File targetFinal){
		// In these conversions "ANSI" means ISO-8859-1.
		converteArquivo(source, Charsets.ISO_8859_1, targetFinal, Charsets.UTF_8);		
	}
	
	/**
	 * Função para Converter arquivo de UTF-8 para ANSI;
	 * 
	 * @param source
	 * @param targetFinal
	 */
	public static void converteArquivoUTF8ParaANSI(String source, String targetFinal){
		File fileSource = new File(source);
		File fileTargetFinal = new File(targetFinal);
		converteArquivoUTF8ParaANSI(fileSource, fileTargetFinal);		
	}	
	
	/**
	 * Função para Converter arquivo de UTF-8 para ANSI;
	 * 
	 * @param source
	 * @param targetFinal
	 */
	public static void converteArquivoUTF8ParaANSI(File source, File targetFinal){
		// Characters outside ISO-8859-1 are written as the encoder's replacement byte, not
		// reported as an error.
		converteArquivo(source, Charsets.UTF_8, targetFinal, Charsets.ISO_8859_1);
	}	
	
	/**
	 * Função para converter arquivo
	 * 
	 * @param source
	 * @param targetFinal
	 */
	public static void converteArquivo(File source, Charset charsetOrigem, File targetFinal, Charset charsetFinal){
		try{
			BufferedReader br = new BufferedReader (new InputStreamReader(new FileInputStream( source ), charsetOrigem ) );   
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFinal), charsetFinal));
			// Copies 16384 chars at a time, so the whole file is never held in memory.
			char[] buffer = new char[16384];

			int read;

			while ((read = br.read(buffer)) != -1) 
				bw.write(buffer, 0, read);

			// Closing the writer flushes the last buffer. Any failure is rethrown unchecked as
			// RuntimeException.
			bw.close();
			br.close();
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
}
