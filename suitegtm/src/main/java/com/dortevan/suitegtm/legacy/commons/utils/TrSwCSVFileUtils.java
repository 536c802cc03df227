package com.dortevan.suitegtm.legacy.commons.utils;

import com.dortevan.suitegtm.legacy.commons.utils.exception.TrSwDifferentColumnsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilitário para criar e montar planilha CSV
 */
public class TrSwCSVFileUtils {

	/**
	 * Writes rows to CSV files in Cp1252, starting a new numbered file after qtdeMaxLinhaPlanilha
	 * lines and repeating the header in each file.
	 */
	private static Logger logger = LogManager.getLogger(TrSwCSVFileUtils.class);
	public static final String SEPARADOR_PADRAO = ";" ;
	public static final String FORMATO_PADRAO = "csv" ;
	public static final int QTDE_MAX_LINHAS_PADRAO = 100000 ;
	public static final String DELIMITADOR_PADRAO = "\"" ;
	private String separadorString;
	private String delimitadorString;
	private String formatoPlanilha;
	private String nomePlanilha;
	private String pathPlanilha;
	private int qtdeMaxLinhaPlanilha;
	private int linhaAtualPlanilha;
	private int numeroArquivoAtual = 1;
	List<String> titulos = new ArrayList<String>();
	PrintStream printStream;
	static TrSwFileUtils utils;
	private boolean primeiraCelula;
	/**
	 * Static and shared: once any instance sees debug enabled, it stays true for all of them.
	 */
	private static boolean isDebug = false;
	
	/**
	 * Método contrutor da classe, somente com o nome da planilha e o caminho que irá ser gerado
	 * e os outros atributos serão definidos como padroes
	 * @param nomePlanilha
	 * @param pathPlanilha
	 */
	public TrSwCSVFileUtils(String nomePlanilha, String pathPlanilha){
		// These fields are still null and 0 during construction, so every setting falls back to
		// its default.
		setPadroes(nomePlanilha, pathPlanilha, separadorString, 
				formatoPlanilha, qtdeMaxLinhaPlanilha, delimitadorString, null);
	}

	/**
	 * Método contrutor da classe, somente com o nome da planilha e o caminho que irá ser gerado
	 * e os outros atributos serão definidos como padroes para logs de threads
	 * @param nomePlanilha
	 * @param pathPlanilha
	 * @param threadIdentifier
	 */
	public TrSwCSVFileUtils(String nomePlanilha, String pathPlanilha, String threadIdentifier){
		// Same as above: only the name, path and thread id are set, and the rest use defaults.
		setPadroes(nomePlanilha, pathPlanilha, separadorString, 
				formatoPlanilha, qtdeMaxLinhaPlanilha, delimitadorString, threadIdentifier);
	}

	/**
	 * Método contrutor da classe
	 * @param nomePlanilha
	 * 				nome da planilha a ser gerado
	 * @param pathPlanilha
	 * 			caminho da planilha a ser gerado
	 * @param separadorString
	 * 			separador dos valores na linha da planilha
	 * @param formatoPlanilha
	 * 			formato da planilha ("csv", "xls", "xlsx"...)
	 * @param qtdeMaxLinhaPlanilha
	 * 			quantidade maxima de linhas  que podem conter em uma planilha criada, se tiver
	 * 			maior que o maximo, cria-se outra planilha
	 * @param delimitadorString
	 * 			delimitador das celulas(podendo generalizar ao delimitar as linhas)
	 * @param threadIdentifier
	 * 			identificador usado nos logs de processamento paralelo
	 */
	public TrSwCSVFileUtils(String nomePlanilha, String pathPlanilha, String separadorString
			, String formatoPlanilha, int qtdeMaxLinhaPlanilha, String delimitadorString, String threadIdentifier){
		setPadroes(nomePlanilha, pathPlanilha, separadorString, 
				formatoPlanilha, qtdeMaxLinhaPlanilha, delimitadorString, threadIdentifier);
	}

    /**
     * Define os padrões para as definições no csv.
     *
     * @param nomePlanilha
     *            nome da planilha a ser gerado
     * @param pathPlanilha
     *            caminho da planilha a ser gerado
     * @param separadorString
     *            separador dos valores na linha da planilha
     * @param formatoPlanilha
     *            formato da planilha ("csv", "xls", "xlsx"...)
     * @param qtdeMaxLinhaPlanilha
     *            quantidade maxima de linhas que podem conter em uma planilha
     *            criada, se tiver maior que o maximo, cria-se outra planilha
     * @param delimitadorString
     *            delimitador das celulas(podendo generalizar ao delimitar as
     *            linhas)
     * @param threadIdentifier
     *            variavel utilizada para identificar uma processamento paralelo.
     */
    private void setPadroes(String nomePlanilha, String pathPlanilha, String separadorString, String formatoPlanilha,
            int qtdeMaxLinhaPlanilha, String delimitadorString, String threadIdentifier) {

        if (logger.isDebugEnabled()) {
            isDebug = true;
        }

        // inicializa o arquivo
        this.nomePlanilha = nomePlanilha;
        this.pathPlanilha = pathPlanilha;

        if (separadorString == null) {
            this.separadorString = SEPARADOR_PADRAO;
        } else {
            this.separadorString = separadorString;
        }

        if (formatoPlanilha == null) {
            this.formatoPlanilha = FORMATO_PADRAO;
        } else {
            this.formatoPlanilha = formatoPlanilha;
        }

        // Only 0 selects the default of 100000.
        if (qtdeMaxLinhaPlanilha == 0) {
            this.qtdeMaxLinhaPlanilha = QTDE_MAX_LINHAS_PADRAO;
        } else {
            this.qtdeMaxLinhaPlanilha = qtdeMaxLinhaPlanilha;
        }

        if (delimitadorString == null) {
            this.delimitadorString = DELIMITADOR_PADRAO;
        } else {
            this.delimitadorString = delimitadorString;
        }

        if (isDebug) {
            if (threadIdentifier == null) {
                logger.debug("******** CSV CONFIG *********");
                logger.debug(" Nome ..........:" + this.nomePlanilha);
                logger.debug(" Caminho .......:" + this.pathPlanilha);
                logger.debug(" QtdeMaxLinhas .:" + this.qtdeMaxLinhaPlanilha);
                logger.debug(" Formato .......:" + this.formatoPlanilha);
                logger.debug(" Separador .....:" + this.separadorString);
                logger.debug(" Delimitador ...:" + this.delimitadorString);
                logger.debug("*****************************");
            } else {
                logger.debug("[" + threadIdentifier + "] ******** CSV CONFIG *********");
                logger.debug("[" + threadIdentifier + "] Nome ..........:" + this.nomePlanilha);
                logger.debug("[" + threadIdentifier + "] Caminho .......:" + this.pathPlanilha);
                logger.debug("[" + threadIdentifier + "] QtdeMaxLinhas .:" + this.qtdeMaxLinhaPlanilha);
                logger.debug("[" + threadIdentifier + "] Formato .......:" + this.formatoPlanilha);
                logger.debug("[" + threadIdentifier + "] Separador .....:" + this.separadorString);
                logger.debug("[" + threadIdentifier + "] Delimitador ...:" + this.delimitadorString);
                logger.debug("[" + threadIdentifier + "] *****************************");

            }
        }
    }

	/**
	 * Metodo para criar uma nova planilha CSV(ou outas)
	 * @param nomeArquivo
	 * 			nome da planilha
	 * @param sequencialArquivo 
	 * 			sequencial da planilha em caso de arquivos maiores que o limite
	 * @param pathArquivo
	 * 			o caminho que sera criado a planilha
	 * @param formatoPlanilha
	 * 			o formato(extensão) da planilha
	 * @return arquivo da planilha criado
	 */
	public File criaPlanilha(String nomeArquivo, int sequencialArquivo ,
			String pathArquivo, String formatoPlanilha){
		// Resets the line count for the new file. The sequence is padded to three digits, so "rel"
		// and 1 give "rel001". Values of 1000 and above are not cut.
		linhaAtualPlanilha = 0;
		return TrSwFileUtils.criaArquivo(nomeArquivo + StringUtils.leftPad(sequencialArquivo + "", 3, "0")
				, pathArquivo, formatoPlanilha);
	}

	/**
	 * Metodo para fechar a planilha que foi aberta, e for preciso, colocar
	 * outra em seu lugar
	 * @throws Exception
	 * 			caso nao consiga fechar o arquivo
	 * @return boolean indicando se conseguiu fechar a planilha ou nao
	 */
	public boolean fechaPlanilha() throws Exception {

		try {
			TrSwFileUtils.fechaArquivo(printStream);

		} catch(Exception e) {
			throw new Exception("Não foi possivel fechar o arquivo");
		}

		return true;
	}

	/**
	 * Metodo para salvar o conteudo da planilha que está sendo atualmente montada
	 * @throws Exception
	 * 			caso nao consiga salvar a planilha atual
	 * @return boolean indicando se conseguiu salvar a planilha atual
	 */
	public boolean salvaPlanilha() throws Exception {

		try {
			TrSwFileUtils.salvaArquivo(printStream);

		} catch(Exception e) {
			throw new Exception("Não foi possivel salvar os dados dentro do arquivo");
		}

		return true;
	}

	/**
	 * Metodo para adicionar o cabecalho da planilha
	 * @param titulos
	 * 			nomes das colunas da planilha
	 * @param tipoTitulos
	 * 			prefixos concatenados a cada titulo, se informados
	 * @param validaTitulos
	 * 			indica se deve validar a quantidade de titulos e tipos
	 * @throws Exception
	 * @throws TrSwDifferentColumnsException
	 */
	public void addCabecalho(List<String> titulos, List<String> tipoTitulos, boolean validaTitulos) throws Exception {

		//verifica se o numero de titulos e tipos de titulos é igual, caso nao seja lança uma exceção
		int indiceTipoTitulo = 0;
		// Only checked when validaTitulos is set and types are given. Unvalidated, fewer types
		// than titles throw IndexOutOfBoundsException in the loop.
		if(validaTitulos && titulos.size() != tipoTitulos.size() && tipoTitulos.size() > 0){
			throw new TrSwDifferentColumnsException(titulos.size(), tipoTitulos.size());
		}

		// Titles accumulate across calls, and the whole accumulated list is written as the header.
		for (String titulo : titulos) {

			//verifica se foi informado tipos de titulos e se nao foi nao vai concatenar vazio nos titulos
			if(tipoTitulos.size() > 0){
				this.titulos.add(tipoTitulos.get(indiceTipoTitulo) + titulo);
			} else{
				this.titulos.add(titulo);
			}

			indiceTipoTitulo++;
		}

		//adiciona o cabeçalho com o seu titulo correspondente
		addLinha(this.titulos);

	}

	/**
	 * Metodo para adicionar uma nova linha na planilha, 
	 * utilizado para adicionar o cabecalho e depois os dados
	 * @param conteudoLinha
	 * 			valores que iram ser adicionados na linha de uma planilha
	 */
	public void addLinha(List<String> conteudoLinha) throws Exception {

		//se o arquivo nao tiver sido iniciado ainda, inicia-o
		if (printStream == null) {
			// The first file is created lazily on the first line, as sequence 001. Chars that
			// Cp1252 cannot represent are written as replacement characters.
			try {

				//cria novo arquivo
				printStream = new PrintStream(
						criaPlanilha(nomePlanilha, numeroArquivoAtual, pathPlanilha, formatoPlanilha)
						, "Cp1252");

			} catch (FileNotFoundException e) {

				if(printStream != null){
					printStream.close();
				}
				
				throw new Exception("Não foi encontrado o arquivo a ser gerado");
			}
		}

		//se a posicao da linha atual a ser montada for igual ou maior que o valor das linhas maximas
		//fecha o arquivo e cria um novo e atualiza o sequencial
		if(linhaAtualPlanilha >= qtdeMaxLinhaPlanilha){
			try{
				salvaPlanilha();
				fechaPlanilha();
				numeroArquivoAtual++;
				printStream = new PrintStream(criaPlanilha(nomePlanilha, numeroArquivoAtual, pathPlanilha, formatoPlanilha), "Cp1252");

				//adiciona o cabeçalho a nova planilha(assim a planiliha nao perde sentido)
				addLinha(titulos);

			} catch(Exception e){
				
				if(printStream != null){
					printStream.close();
				}
				
				throw new Exception("Ocorreu um erro no processo de gerar outra planilha");
			}
		}

		try {

			//irá concatenar os dados com os delimitadores e os separadores
			if (conteudoLinha.size() > 0) {
				// Reset per row, so only the first cell of each row is written without a leading
				// separator.
				primeiraCelula = true;
				for (String conteudoCelula : conteudoLinha) {

					//adiciona a celula atual a linha atual da planilha
					addCelula(conteudoCelula);
					primeiraCelula = false;
				}
				//depois de todos os dados da linha adcionados escreve uma quebra de linha para
				//fechar a linha atual e iniciar a proxima
				pulaLinha();
			}

			// adiciona mais uma linha nas linhas da planilha atual
			linhaAtualPlanilha++;
		} catch (Exception e) {
			throw new Exception("Não foi possivel adicionar uma nova linha");
		}

	}

	/**
	 * Metodo utilizado para adicionar uma celula dentro de uma linha da planilha
	 * @param conteudoCelula
	 * 			valor que ira ser escrito dentro de uma celula da linha atual
	 * 			caso seja a primeira celula da linha ira adcionar sem o separador 
	 * 			antes do seu conteudo
	 * @return boolean indicando se conseguiu escrever dentro da celula ou não
	 */
	public boolean addCelula(String conteudoCelula) {

		try {
			
			//concatena o conteudo com o(s) delimitador(es)
			String linha = StringUtils.defaultString(conteudoCelula).replace("\"","\"\"");
			
			//caso seja a primeira celula(celula inicial da linha) ira adcionar o conteudo da celula
			//sem o separador antes do proprio conteudo
			if (!primeiraCelula)
				{linha = separadorString + delimitadorString + linha + delimitadorString;}
			else
				{linha = delimitadorString + linha + delimitadorString;}

			//escreve dentro da planilha o valor da linha atual
			printStream.print(linha);
			
		} catch(Exception e) {
			// addLinha ignores this result, so a failed cell does not stop the row.
			return false;
		}

		return true;
	}

	/**
	 * Metodo usubilizado para quebrar a linha atual e iniciar uma nova
	 * @return boolean indicando se conseguiu quebrar a linha atual e iniciar uma nova
	 */
	public boolean pulaLinha() {

		try {

			//quebra a linha atual da planilha
			printStream.println();
			
		} catch(Exception e) {
			return false;
		}

		return true;
	}

	public String getFormatoPlanilha() {
		return formatoPlanilha;
	}

	public void setFormatoPlanilha(String formatoPlanilha) {
		this.formatoPlanilha = formatoPlanilha;
	}

	public String getNomePlanilha() {
		return nomePlanilha;
	}

	public void setNomePlanilha(String nomePlanilha) {
		this.nomePlanilha = nomePlanilha;
	}

	public String getPathPlanilha() {
		return pathPlanilha;
	}

	public void setPathPlanilha(String pathPlanilha) {
		this.pathPlanilha = pathPlanilha;
	}

	public String getSeparadorString() {
		return separadorString;
	}

	public void setSeparadorString(String separadorString) {
		this.separadorString = separadorString;
	}

	public String getDelimitadorString() {
		return delimitadorString;
	}

	public void setDelimitadorString(String delimitadorString) {
		this.delimitadorString = delimitadorString;
	}

	public int getQtdeMaxLinhaPlanilha() {
		return qtdeMaxLinhaPlanilha;
	}

	/**
	 * Stored as is: unlike the constructor, 0 is not replaced by the default. The new value
	 * applies from the next addLinha.
	 */
	public void setQtdeMaxLinhaPlanilha(int qtdeMaxLinhaPlanilha) {
		this.qtdeMaxLinhaPlanilha = qtdeMaxLinhaPlanilha;
	}
}
