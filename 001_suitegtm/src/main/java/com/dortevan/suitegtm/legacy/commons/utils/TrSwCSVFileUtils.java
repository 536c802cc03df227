package com.dortevan.suitegtm.legacy.commons.utils;

import com.dortevan.suitegtm.legacy.commons.utils.exception.TrSwDifferentColumnsException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe que possui métodos para facilitar a criação e manipulação de planilhas CSV.
 *
 */
public class TrSwCSVFileUtils {

	/**
	 * Every instance writes one sequence of files: nomePlanilha plus a three-digit number,
	 * starting again with a header after each rollover.
	 */
	private static Logger						logger						= Logger.getLogger(TrSwCSVFileUtils.class);

	/** Separador padrão do include do excel */
	public static final String					SEPARADOR_PADRAO			= ";";
	/** Formato padrão da planilha */
	public static final String					FORMATO_PADRAO				= "csv";
	/** Quantidade máxima de linhas padrão do CSV */
	public static final int						QTDE_MAX_LINHAS_PADRAO		= 100000;
	/** Delimitador padrão das células */
	public static final String					DELIMITADOR_PADRAO			= "\"";

	private String								separadorString;
	private String								delimitadorString;
	private String								formatoPlanilha;
	private String								nomePlanilha;
	private String								pathPlanilha;
	private int									qtdeMaxLinhaPlanilha;
	private int									linhaAtualPlanilha;
	/**
	 * The number of the file being written starts at 1, so the first file name ends in 001.
	 */
	private int									numeroArquivoAtual			= 1;

	/**
	 * These are the header cells, rewritten at the top of every rollover file. Each addCabecalho
	 * call appends to them and does not replace them.
	 */
	List<String>								titulos						= new ArrayList<>();

	PrintStream									printStream;
	static TrSwFileUtils						utils;

	/**
	 * Tells addCelula whether to leave out the separator. addLinha sets it for every row.
	 */
	private boolean								primeiraCelula;
	private static boolean						isDebug						= false;

	/**
	 * Construtor padrão, nomePlanilha e pathPlanilha são atributos obrigatórios
	 */
	public TrSwCSVFileUtils(String nomePlanilha, String pathPlanilha) {
		// The fields are still null and 0 here, so setPadroes applies every default: separator ;,
		// format csv, 100000 lines, delimiter ".
		setPadroes(nomePlanilha, pathPlanilha, this.separadorString, this.formatoPlanilha, this.qtdeMaxLinhaPlanilha, this.delimitadorString, null);
	}

	/**
	 * Construtos padrão com identificador de Thread
	 */
	public TrSwCSVFileUtils(String nomePlanilha, String pathPlanilha, String threadIdentifier) {
		setPadroes(nomePlanilha, pathPlanilha, this.separadorString, this.formatoPlanilha, this.qtdeMaxLinhaPlanilha, this.delimitadorString, threadIdentifier);
	}

	/**
	 * Construtor com todos os campos
	 */
	public TrSwCSVFileUtils(String nomePlanilha, String pathPlanilha, String separadorString, String formatoPlanilha, int qtdeMaxLinhaPlanilha, String delimitadorString, String threadIdentifier) {
		setPadroes(nomePlanilha, pathPlanilha, separadorString, formatoPlanilha, qtdeMaxLinhaPlanilha, delimitadorString, threadIdentifier);
	}

	/**
	 * Método para setar as variaveis padrão e gerar o log
	 * 
	 * @param nomePlanilha
	 * @param pathPlanilha
	 * @param separadorString
	 * @param formatoPlanilha
	 * @param qtdeMaxLinhaPlanilha
	 * @param delimitadorString
	 * @param threadIdentifier
	 */
	private void setPadroes(String nomePlanilha, String pathPlanilha, String separadorString, String formatoPlanilha, int qtdeMaxLinhaPlanilha, String delimitadorString, String threadIdentifier) {

		// isDebug is static and never reset. Once any instance sees debug enabled, every later
		// instance logs its configuration block.
		if (logger.isDebugEnabled())
			isDebug = true;

		this.nomePlanilha = nomePlanilha;
		this.pathPlanilha = pathPlanilha;

		if (separadorString == null)
			this.separadorString = SEPARADOR_PADRAO;
		else
			this.separadorString = separadorString;

		if (formatoPlanilha == null)
			this.formatoPlanilha = FORMATO_PADRAO;
		else
			this.formatoPlanilha = formatoPlanilha;

		// Only 0 selects the default. Any other value, negative included, is kept as given.
		if (qtdeMaxLinhaPlanilha == 0)
			this.qtdeMaxLinhaPlanilha = QTDE_MAX_LINHAS_PADRAO;
		else
			this.qtdeMaxLinhaPlanilha = qtdeMaxLinhaPlanilha;

		if (delimitadorString == null)
			this.delimitadorString = DELIMITADOR_PADRAO;
		else
			this.delimitadorString = delimitadorString;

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
	 * Método que cria a planilha
	 * 
	 * @param nomeArquivo
	 * @param sequencialArquivo
	 * @param pathArquivo
	 * @param formatoPlanilha
	 * @return
	 */
	public File criaPlanilha(String nomeArquivo, int sequencialArquivo, String pathArquivo, String formatoPlanilha) {

		this.linhaAtualPlanilha = 0;

		// The sequence is zero-padded to three digits: name "rel" with 7 gives "rel007". 1000
		// gives "rel1000", since leftPad never truncates.
		return TrSwFileUtils.criaArquivo(nomeArquivo + StringUtils.leftPad(sequencialArquivo + "", 3, "0"), pathArquivo, formatoPlanilha);

	}

	/**
	 * Método para fechar o arquivo
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean fechaPlanilha() throws Exception {

		try {
			TrSwFileUtils.fechaArquivo(this.printStream);
			return true;
		} catch (Exception e) {
			throw new Exception("Não foi possivel fechar o arquivo");
		}

	}

	/**
	 * Método para salvar o arquivo
	 * 
	 * @return
	 * @throws Exception
	 */
	public boolean salvaPlanilha() throws Exception {

		try {
			TrSwFileUtils.salvaArquivo(this.printStream);
			return true;
		} catch (Exception e) {
			throw new Exception("Não foi possivel salvar os dados dentro do arquivo");
		}

	}

	/**
	 * Método para adicionar os cabeçalhos das colunas
	 *
	 * @param titulos
	 * @param tipoTitulos
	 * @param validaTitulos
	 * @throws Exception
	 */
	public void addCabecalho(List<String> titulos, List<String> tipoTitulos, boolean validaTitulos) throws Exception {

		int indiceTipoTitulo = 0;

		// The size check runs only when validation is requested and types were given. Without it,
		// tipoTitulos must still be at least as long as titulos, or get fails.
		if (validaTitulos && (titulos.size() != tipoTitulos.size()) && (tipoTitulos.size() > 0))
			throw new TrSwDifferentColumnsException(titulos.size(), tipoTitulos.size());

		// Each type is used as a prefix of its title: type "N_" and title "Valor" give "N_Valor".
		for (String titulo : titulos) {

			if (tipoTitulos.size() > 0)
				this.titulos.add(tipoTitulos.get(indiceTipoTitulo) + titulo);
			else
				this.titulos.add(titulo);

			indiceTipoTitulo++;
		}

		// The header is an ordinary row and counts toward qtdeMaxLinhaPlanilha.
		addLinha(this.titulos);

	}

	/**
	 * Método que adiciona uma linha na planilha
	 * 
	 * @param conteudoLinha
	 * @throws Exception
	 */
	public void addLinha(List<String> conteudoLinha) throws Exception {

		// The file is opened lazily on the first row, in Cp1252, using the current name, path and
		// format. Setter changes take effect only when a new file is opened.
		if (this.printStream == null) {
			try {
				this.printStream = new PrintStream(criaPlanilha(this.nomePlanilha, this.numeroArquivoAtual, this.pathPlanilha, this.formatoPlanilha), "Cp1252");	//#NOPMD
			} catch (FileNotFoundException e) {
				if (this.printStream != null)
					this.printStream.close();
				
				throw new Exception("Não foi encontrado o arquivo a ser gerado");
			}
		}

		// At the limit the current file is flushed and closed and the next number is opened. With
		// the default 100000, each file holds the header plus 99999 data rows.
		if (this.linhaAtualPlanilha >= this.qtdeMaxLinhaPlanilha) {
			try {
				salvaPlanilha();
				fechaPlanilha();
				this.numeroArquivoAtual++;
				// The header is written by a recursive addLinha call. criaPlanilha has just reset
				// the count to 0, so that call does not roll over again.
				this.printStream = new PrintStream(criaPlanilha(this.nomePlanilha, this.numeroArquivoAtual, this.pathPlanilha, this.formatoPlanilha), "Cp1252");	//#NOPMD
				// adiciona o cabeçalho novamente
				addLinha(this.titulos);
			} catch (Exception e2) {
				if (this.printStream != null)
					this.printStream.close();
				
				throw new Exception("Ocorreu um erro no processo de gerar outra planilha");
			}

		}

		try {
			// An empty list writes nothing, not even a line break, but it still counts as a line.
			if (conteudoLinha.size() > 0) {
				this.primeiraCelula = true;
				for (String conteudoCelula : conteudoLinha) {
					addCelula(conteudoCelula);
					this.primeiraCelula = false;
				}
				pulaLinha();
			}
			this.linhaAtualPlanilha++;
			return;
		} catch (Exception e2) {
			throw new Exception("Não foi possivel adicionar uma nova linha");
		}

	}

	/**
	 * Metodo que adiciona uma celula na linha
	 * 
	 * @param conteudoCelula
	 * @return
	 */
	public boolean addCelula(String conteudoCelula) {

		try {
			// Null becomes an empty cell. Double quotes are doubled whatever delimiter is set, so
			// with the default delimiter ab"c is written as "ab""c".
			String linha = StringUtils.defaultString(conteudoCelula).replace("\"", "\"\"");
			// Every cell but the first is preceded by the separator, so [a, b] is written as
			// "a";"b".
			if (this.primeiraCelula)
				linha = this.delimitadorString + linha + this.delimitadorString;
			else
				linha = this.separadorString + this.delimitadorString + linha + this.delimitadorString;

			// This needs an open stream; addLinha opens it before calling here. A failure is
			// reported only through the false return.
			this.printStream.print(linha);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Metodo para pular a linha
	 * 
	 * @return
	 */
	public boolean pulaLinha() {
		try {
			this.printStream.println();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Método get para formatoPlanilha*/
	public String getFormatoPlanilha() {
		return this.formatoPlanilha;
	}

	/** Método set para formatoPlanilha*/
	public void setFormatoPlanilha(String formatoPlanilha) {
		this.formatoPlanilha = formatoPlanilha;
	}

	/** Método get para nomePlanilha*/
	public String getNomePlanilha() {
		return this.nomePlanilha;
	}

	/** Método set para nomePlanilha*/
	public void setNomePlanilha(String nomePlanilha) {
		this.nomePlanilha = nomePlanilha;
	}

	/** Método get para pathPlanilha*/
	public String getPathPlanilha() {
		return this.pathPlanilha;
	}

	/** Método set para pathPlanilha*/
	public void setPathPlanilha(String pathPlanilha) {
		this.pathPlanilha = pathPlanilha;
	}

	/** Método get para separadorString*/
	public String getSeparadorString() {
		return this.separadorString;
	}

	/** Método set para separadorString*/
	public void setSeparadorString(String separadorString) {
		this.separadorString = separadorString;
	}

	/** Método get para delimitadorString*/
	public String getDelimitadorString() {
		return this.delimitadorString;
	}

	/** Método set para delimitadorString*/
	public void setDelimitadorString(String delimitadorString) {
		this.delimitadorString = delimitadorString;
	}

	/** Método get para qtdeMaxLinhaPlanilha*/
	public int getQtdeMaxLinhaPlanilha() {
		return this.qtdeMaxLinhaPlanilha;
	}

	/** Método set para qtdeMaxLinhaPlanilha*/
	public void setQtdeMaxLinhaPlanilha(int qtdeMaxLinhaPlanilha) {
		this.qtdeMaxLinhaPlanilha = qtdeMaxLinhaPlanilha;
	}

}
