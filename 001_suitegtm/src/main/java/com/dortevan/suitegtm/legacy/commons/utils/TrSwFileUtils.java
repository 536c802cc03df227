package com.dortevan.suitegtm.legacy.commons.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * Class with static FileHandle utilities, some methods are related a diferent functionality and another methods are part of FileHandle IO.
 */
public final class TrSwFileUtils {

	private TrSwFileUtils() {
		
	}

	/**
	 * Method to write the fileContent in the path+filename
	 * This implementation overwrites the file when it already exists.
	 *
	 * @param fileContent String with the file content
	 * @param basePath destination folder
	 * @param fileName destination filename
	 * @return File for the new file.
	 */
	public static File writeStr2File(String fileContent, String basePath, String fileName) {
		try {
			// The name is joined with "/" and any existing file is overwritten. An IOException
			// prints the trace and returns null.
			File f = new File(basePath + "/" + fileName);
			BufferedWriter writer = new BufferedWriter(new FileWriter(f));
			writer.write(fileContent);
			writer.close();
			return f;
		} catch (IOException e2) {
			e2.printStackTrace();
			return null;
		}

	}

	/**
	 * Método para popular vetor com os diretórios e arquivos do path, filtrando pelo início e fim do nome. Deve ser passado o parametro com o path do diretório corrent
	 *
	 * @param p_st_path : endereço
	 * @return vetor com os diretórios
	 */
	public static Vector<Object> PopulaVetorComPath(String p_st_path, String p_st_inicio, String p_st_fim) {
		String path = p_st_path;

		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}

		// The vector is created only on the first entry, so an empty directory returns null, the
		// same as a path that is not a directory.
		Vector<Object> vetorAjuda = null;
		int contador = 0;
		File arquivo = new File(path);

		if (arquivo.isDirectory() || (path.trim() == "")) {

			// obter os componentes na lista de arquivos e diretórios

			if (path.trim() == "") {
				arquivo = new File(arquivo.getAbsolutePath());
			}
			String diretoriosArquivo[] = arquivo.list();

			for (contador = 0; contador < diretoriosArquivo.length; contador++) {
				diretoriosArquivo[contador] = diretoriosArquivo[contador].trim();
				if (vetorAjuda == null) {
					vetorAjuda = new Vector<>();
				}
				// Filters are case-insensitive, and a null prefix or suffix turns that test off.
				// Trimmed names are stored, not full paths.
				if (p_st_inicio == null) {
					if (p_st_fim != null) {
						if (diretoriosArquivo[contador].toUpperCase().endsWith(p_st_fim.toUpperCase())) {
							vetorAjuda.addElement(diretoriosArquivo[contador]);
						}
					} else {
						vetorAjuda.addElement(diretoriosArquivo[contador]);
					}
				} else {
					if (p_st_fim != null) {
						if (diretoriosArquivo[contador].toUpperCase().endsWith(p_st_fim.toUpperCase()) && diretoriosArquivo[contador].toUpperCase().startsWith(p_st_inicio.toUpperCase())) {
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

		else {
			return null;
		}

		return vetorAjuda;
	}

	/**
	 * Método para popular vetor apenas com os arquivos do path, filtrando pelo início e fim do nome. Deve ser passado o parametro com o path do diretório corrent
	 *
	 * @param p_st_path : endereço
	 * @return vetor com os arquivos
	 */
	public static Vector<Object> PopulaVetorComArquivosDoPath(String p_st_path, String p_st_inicio, String p_st_fim) {
		String path = p_st_path;

		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}

		// The vector is created on the first entry even if it is not a file. A directory holding
		// only subfolders yields an empty vector, and an empty directory yields null.
		Vector<Object> vetorAjuda = null;
		int contador = 0;
		File fileHandleArquivo;
		File arquivo = new File(path);

		if (arquivo.isDirectory() || (path.trim() == "")) {

			// obter os componentes na lista de arquivos e diretórios

			if (path.trim() == "") {
				arquivo = new File(arquivo.getAbsolutePath());
			}
			String diretoriosArquivo[] = arquivo.list();

			for (contador = 0; contador < diretoriosArquivo.length; contador++) {
				diretoriosArquivo[contador] = diretoriosArquivo[contador].trim();
				if (vetorAjuda == null) {
					vetorAjuda = new Vector<>();
				}
				if (p_st_inicio == null) {
					if (p_st_fim != null) {
						if (diretoriosArquivo[contador].toUpperCase().endsWith(p_st_fim.toUpperCase())) {
							// Only regular files are kept. path already ends with the separator,
							// so the name is appended directly.
							fileHandleArquivo = new File(path + diretoriosArquivo[contador]);
							if (fileHandleArquivo.isFile()) vetorAjuda.addElement(diretoriosArquivo[contador]);
						}
					} else {

						fileHandleArquivo = new File(path + diretoriosArquivo[contador]);
						if (fileHandleArquivo.isFile()) vetorAjuda.addElement(diretoriosArquivo[contador]);

					}
				} else {
					if (p_st_fim != null) {
						if (diretoriosArquivo[contador].toUpperCase().endsWith(p_st_fim.toUpperCase()) && diretoriosArquivo[contador].toUpperCase().startsWith(p_st_inicio.toUpperCase())) {
							fileHandleArquivo = new File(path + diretoriosArquivo[contador]);
							if (fileHandleArquivo.isFile()) vetorAjuda.addElement(diretoriosArquivo[contador]);
						}
					} else {
						if (diretoriosArquivo[contador].toUpperCase().startsWith(p_st_inicio.toUpperCase())) {
							fileHandleArquivo = new File(path + diretoriosArquivo[contador]);
							if (fileHandleArquivo.isFile()) vetorAjuda.addElement(diretoriosArquivo[contador]);
						}
					}

				}

			}

		}

		else {
			return null;
		}

		return vetorAjuda;
	}

	/**
	 * Each entry's full path is compared, ignoring case, with diretorio + arquivoVerificar, so
	 * diretorio must end with a separator in the form listFiles reports. A missing directory fails
	 * inside the loop and is rethrown as Exception.
	 */
	public static boolean existeFile(String diretorio, String arquivoVerificar) throws Exception {
		File temp;
		File[] list;
		try {

			File dir = new File(diretorio);
			list = dir.listFiles();

			for (int ii = 0; ii < list.length; ii++) {
				temp = list[ii];
				if (temp.toString().compareToIgnoreCase(diretorio + arquivoVerificar) == 0) return true;

			}
			return false;

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}

	/**
	 * Returns true for files as well as directories, since only existence is tested.
	 */
	public static boolean existeDir(String diretorio) throws Exception {

		File temp;
		try {
			temp = new File(diretorio);
			return temp.exists();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}

	}

	/** **
	 * Método para verificar se um diretório EXISTE.* Após a verificação pode-se utilizar a string retornada sem medo
	 * * Exemplo: Deve receber por parametro c:/windows/system32 * Deve retornar c:/windows/system32\
	 *
	 * @param diretorioLocalizar : endereço
	 * @return String com diretorio.
	 */
	public static String ExisteDiretorio(String diretorioLocalizar) {
		try {
			File arquivo = new File(diretorioLocalizar);

			if (!arquivo.isDirectory()) {
				return null;
			}

			// adiciona '\\' se não tiver'\
			if (diretorioLocalizar.charAt(diretorioLocalizar.length() - 1) != '\\') {
				// A backslash is appended whatever the platform separator. Null input returns null
				// through the caught NullPointerException.
				diretorioLocalizar += '\\';
			}
		} catch (NullPointerException e) {
			return null;
		}

		return diretorioLocalizar;
	}

	/** **
	 * Remove uma pasta indicada. * @param FileHandle p_fh_delFolder * @throws IOException
	 */
	public static void deleteFolder(File p_fh_delFolder) throws IOException {

		// Checa se o p_fh_delFolder existe e se é um diereotio
		if (p_fh_delFolder != null && p_fh_delFolder.exists() && p_fh_delFolder.isDirectory()) {
			// varre todos os arquivos e diretorios no diretorio em questão
			File[] files = p_fh_delFolder.listFiles();

			// deleta cada um deles, porém se houver um diretorio, ele chama recursivamente
			for (int i = 0; i < files.length; i++) {
				// Children go first because File.delete does not remove a non-empty directory.
				// Delete results are not checked.
				if (files[i].isDirectory()) {
					deleteFolder(files[i]);
				}
				files[i].delete();
			}

			// é necessário deletar o próprio p_fh_delFolder
			p_fh_delFolder.delete();
		} else {
			// A null, missing or non-directory argument raises IOException.
			throw new IOException("Esse não é um diretório válido.");
		}
	}

	/**
	 * Lists entry names containing no dot at all, directories included. Returns null for a
	 * non-directory or an empty directory.
	 */
	public static Vector<Object> ObterArquivosSemExtensao(String p_st_path) {
		Vector<Object> vetorAjuda = null;

		int contador = 0;
		File arquivos = new File(p_st_path);

		if (arquivos.isDirectory() || (p_st_path.trim() == "")) {

			// obter os componentes na lista de arquivos e diretórios

			if (p_st_path.trim() == "") {
				arquivos = new File(arquivos.getAbsolutePath());
			}
			String arquivosDiretorio[] = arquivos.list();

			for (contador = 0; contador < arquivosDiretorio.length; contador++) {

				arquivosDiretorio[contador] = arquivosDiretorio[contador].trim();
				if (vetorAjuda == null) {
					vetorAjuda = new Vector<>();
				}
				if (arquivosDiretorio[contador].indexOf(".") < 0) {
					vetorAjuda.addElement(arquivosDiretorio[contador]);
				}

			}

		} else {
			return null;
		}

		return vetorAjuda;
	}

	/**
	 * mkdirs also creates any missing parent folders.
	 */
	public static boolean criaPasta(String pathArquivo) {
		File folder;
		// define o diretório para o FileHandle
		folder = new File(pathArquivo);
		try {
			// se o diretório nao existir, ele será criado
			if (!folder.exists()) folder.mkdirs();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * pathArquivo is concatenated directly, so it must end with a separator: "dir/" + "rel001" +
	 * "." + "csv" gives "dir/rel001.csv". An existing file is left as is. Creation errors only
	 * print the trace, and the File is returned anyway.
	 */
	public static File criaArquivo(String nome, String pathArquivo, String formato) {
		System.out.println(pathArquivo + nome + "." + formato);

		File planilha = new File(pathArquivo + nome + "." + formato);

		// cria a pasta
		if (criaPasta(pathArquivo)) {
			try {
				// verifica se o arquivo existe, e cria o arquivo
				if (!planilha.exists()) planilha.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return planilha;
	}

	/**
	 * A null stream makes flush fail, which is reported as false.
	 */
	public static boolean salvaArquivo(PrintStream printStream) {
		try {
			printStream.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean fechaArquivo(PrintStream printStream) {
		try {
			if (null != printStream)
				printStream.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The recursive form descends into every subfolder and returns only files. The non-recursive
	 * form returns listFiles unchanged, folders included, or null for a non-directory.
	 */
	public static File[] listaArquivosDaPasta(File pasta, boolean isRecursivo) {
		List<File> listaArquivos = new ArrayList<>();

		// se for recursivo, ele procura as pastas dentro da pasta, e chama o metodo novamente
		if (isRecursivo) {
			for (File arquivos : pasta.listFiles()) {
				if (arquivos.isDirectory()) {
					listaArquivos.addAll(Arrays.asList(listaArquivosDaPasta(arquivos, true)));
				} else {
					listaArquivos.add(arquivos);
				}
			}
			return listaArquivos.toArray(new File[0]);
		}
		// se não for recursivo, ele apenas lista os arquivos da pastas
		return pasta.listFiles();

	}

	/**
	 * Método para deletar arquivos e pastas mais velhos que a qtdeDias
	 * 
	 * @param pathPasta : Caminho da logPlanilha
	 * @param qtdeDias  : Quantidade de dias
	 * @return
	 * @throws Exception
	 */
	public static boolean deletarArquivosAntigos(String pathPasta, int qtdeDias) throws Exception {

		File pasta = new File(pathPasta);
		File[] arquivos = null;
		try {
			arquivos = listaArquivosDaPasta(pasta, true);
		} catch (Exception e) {
			System.out.println("Não foi possivel listar os arquivos no caminho especificado");
			throw new Exception("Não foi possivel listar os arquivos no caminho especificado");
		}

		// The cutoff is now minus qtdeDias and is recomputed for each file. With 7, files last
		// modified more than 7 days ago are deleted. Folders are never candidates, since only
		// files are listed.
		for (File arquivo : arquivos) {
			Calendar cArquivo = Calendar.getInstance();
			cArquivo.setTimeInMillis(arquivo.lastModified());

			Calendar cHoje = Calendar.getInstance();
			cHoje.add(Calendar.DAY_OF_MONTH, -qtdeDias);

			try {
				if (cArquivo.before(cHoje)) {
					if (arquivo.exists()) {
						arquivo.delete();
					}
				}
			} catch (Exception e) {
				System.out.println("Não foi possivel excluir o arquivo " + arquivo.getName());
				throw new Exception("Não foi possivel excluir o arquivo " + arquivo.getName());
			}

			// remove a pasta do arquivo se ela ficou vazia
			String pathArquivo = arquivo.getParent();
			File pathTemp = new File(pathArquivo);

			try {
				if (pathTemp.listFiles().length == 0) {
					if (pathTemp.exists()) {
						pathTemp.delete();
					}
				}
			} catch (Exception e) {
				System.out.println("Não foi possivel excluir as pastas");
				throw new Exception("Não foi possivel excluir as pastas");
			}

		}

		return true;

	}

	/**
	 * Método para deletar o arquivo informado
	 * 
	 * @param arquivo
	 * @throws Exception
	 */
	public static boolean deletarArquivo(String arquivo) throws Exception {
		// Returns true whether or not the file existed or was deleted.
		File pasta = new File(arquivo);

		if (pasta.exists()) {
			pasta.delete();
		}

		return true;
	}

}
