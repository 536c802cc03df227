package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration.ComprimeArquivosHtmlNoZip;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception.SessaoExpirouException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.ManipulaEnquadramentosHelper;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.Utils;

import org.apache.log4j.Logger;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Operação para Inclusão dos registros de um determinado lote
 */
public class IncluirRegistro extends OperacaoBasica {
    private static Logger logger = Logger.getLogger(IncluirRegistro.class);
        
    /**
     * The counters are fields rather than locals because incluiEnquadramento reads contador_nbs
     * and contador_enq to build its key, and obtemLinhaASerGravada reads contador_registros to
     * find the registro section. All counters are 1-based.
     */
    private int contador_registros; // counter of registro / contador de registro
    private int contador_nbs; // counter of nbs / contador de nbs
    private int contador_enq; // counter of enq / contador de enq
    private int contador_di_re; // counter of reoudi / contador de reoudi
    private int contador_di; // counter of di / contador de di
    private int contador_re; // counter of re / contador de re
    /**
     * This is the fixed return length for this operation, handed to the base class through
     * tamanhoDoRetorno.
     */
    private final int TAMANHO_RETORNO = 11; // Return length / Tamanho do retorno

	@Override
	protected int doAction(final WebContext navigationContext)
			throws WebNavigationException {
		try {
			// Chama o set de atributos
			navigationContext
					.setClasseEmExecucao(IncluirRegistro.class.getSimpleName());
			navigationContext.setOperacao("REG"); //$NON-NLS-1$
			navigationContext.setRegistro(navigationContext.getIdentificador_tipo().toUpperCase());

			// Para obter os valores relativos ao arquivo
			this.nomeArquivoLote = navigationContext.getNome_arquivo_lote();

			// Para recuperar a versao do siscoserv
			final String versaoSiscoserv = navigationContext.getVersaoSiscoserv();

			// Arquivos do tipo ras devem ter DI e qualquer
			// outro tipo deve ter RE
			final String tipoArquivo = navigationContext.getIdentificador_tipo();
			// Only "ras", in any case, maps to DI, and every other type maps to RE. The result
			// chooses both the qtde_di or qtde_re key and the DI or RE section name. For example,
			// type "ras" and registro 3 read qtde_di from RAS_3 and later loop over section
			// RAS_3_DI.
			final String tipoREouDI = tipoArquivo.equalsIgnoreCase("ras") ? "di" : "re"; //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$

			// Obtem o arquivo
			final Wini winiArquivoLote = IniUtils.loadWiniInstance("arquivo".concat(this.nomeArquivoLote)); //$NON-NLS-1$  //$NON-NLS-2$
			// Obtem a quantidade de registros
			final int qtd_registros = Integer.parseInt(winiArquivoLote.get("QUANTIDADE", "quant_".concat(tipoArquivo))); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$

			// Contadores
			contador_registros = 1;
			contador_nbs = 1;
			contador_enq = 1;
			contador_di_re = 1;
			contador_re = 1;
			contador_di = 1;

			// Enquanto para repetir os registros
			while (contador_registros <= qtd_registros) {
				// Each registro runs in its own try, so a failure is written to the return file
				// and the loop goes on to the next registro. Only the outer catch aborts the
				// batch.
				try {
					// Pasta a ser ZIPADA
					final String globalPath = navigationContext
							.getGlobalHtmlFolderPath();
					// There is one HTML folder per registro. For example, type "RAS" and counter 3
					// give <global>/RAS_3.
					final String localFolderName = navigationContext
							.getRegistro() + "_" + contador_registros; //$NON-NLS-1$
					final String localPath = globalPath + "/" + localFolderName; //$NON-NLS-1$

					// Cria o diretório dos htmls e inclui no contexto
					Utils.criaDiretorio(localPath);
					navigationContext.setLocalHtmlFolderPath(localPath);
					// Define no contexto se há DI ou RE ou Enquadramento
					navigationContext.setHaEnquadramento(false);
					// Both flags are reset for every registro, so the enquadramento and DI/RE
					// state of the previous registro does not carry over.
					navigationContext.setHaREouDI(false);

					navigationContext
							.setNumero_registro(contador_registros);

					// Obtem a quantidade de nbs
					final int qtd_nbs = Integer.parseInt(winiArquivoLote.get(
							tipoArquivo.toUpperCase().concat("_").concat(String.valueOf(contador_registros)), "qtde_nbs")); //$NON-NLS-1$  //$NON-NLS-2$

					// This stays 0 under the "nova" version, where DI and RE counts are read per
					// NBS instead. The DI/RE loop that uses it only runs under "antiga".
					int qtd_di_re = 0;
					// Para versao Antiga
					if (navigationContext.getVersaoSiscoserv().equalsIgnoreCase(
							"antiga")) { //$NON-NLS-1$
						// Obtem a quantidade de di / re
						qtd_di_re = Integer.parseInt(winiArquivoLote.get(
								tipoArquivo.toUpperCase().concat("_").concat(String.valueOf(contador_registros)), "qtde_".concat(tipoREouDI))); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
					}

					// Seta a section do registro do wini para ser usada na validação
					navigationContext.setSectionALer(winiArquivoLote.get(tipoArquivo.toUpperCase()
							.concat("_").concat(String.valueOf(contador_registros))));

					// Campos da pagina inicial
					chainAction(new WebLoadRequestAction("IncluirRegistroFaseInicialA")); //$NON-NLS-1$

					chainAction(new WebExecuteRequestAction());

					// The site may show an extra page, recognised by the quoted text, asking
					// whether to keep the choice for the following registros.
					// ManterDecisaoParaProximosRegistros is loaded only when that page appears.
					final boolean deveMarcarOpcao = verificaPaginaDeManterDecisao(navigationContext
							.getDocument());
					if (deveMarcarOpcao) {
						chainAction(new WebLoadRequestAction("ManterDecisaoParaProximosRegistros")); //$NON-NLS-1$
					}

					// Campos da pagina inicial
					chainAction(new WebLoadRequestAction("IncluirRegistroFaseInicialB")); //$NON-NLS-1$

					// The first NBS is numbered here. The remaining NBS are numbered inside the
					// loop below.
					navigationContext.setNumero_nbs(contador_nbs);

					chainAction(new WebExecuteRequestAction());
					// Seta a section de NBS do registro do wini para ser usada na validação
					navigationContext.setSectionALer(winiArquivoLote.get(tipoArquivo.toUpperCase()
							.concat("_").concat(String.valueOf(contador_registros).concat("_").concat("NBS")))); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$

					// Obtem a quantidade de enq
					int qtd_enq = Integer.valueOf(navigationContext.getSectionALer().get("qtde_enq_".concat(String
									.valueOf(contador_nbs))));

					// The enquadramento list is fetched at most once per run, because
					// validaListaEnquadramento loads it only while the context holds null.
					if (qtd_enq > 0) {
						validaListaEnquadramento(navigationContext);
						// Define que há Enquadramento
						navigationContext.setHaEnquadramento(true);
					}
					// Enquanto houver enquadramento
					while (contador_enq <= qtd_enq) {
						// Define o numero do enquadramento
						navigationContext.setNumero_enq(contador_enq);

						// Inclui o enquadramento
						incluiEnquadramento(navigationContext);
						contador_enq += 1;
					}
            
					// RE e DI por NBS somente para versão Nova
					if (versaoSiscoserv.equalsIgnoreCase("nova")) { //$NON-NLS-1$
						// Obtem a quantidade de DI's e RE's
						final int qtd_re = Integer.valueOf(navigationContext.getSectionALer().get(
								"quant_mt_re_".concat(String.valueOf(contador_nbs))));
						final int qtd_di = Integer.valueOf(navigationContext.getSectionALer().get(
								"quant_mt_di_".concat(String.valueOf(contador_nbs))));
						if (qtd_re > 0 || qtd_di > 0) {
							navigationContext.setHaREouDI(true);
						}
						// Enquanto houver RE
						while (contador_re <= qtd_re) {
							// Define o numero do RE
							navigationContext.setNumero_di_re(contador_re);

							// Inclui o RE
							chainAction(new WebLoadRequestAction("IncluirRE")); //$NON-NLS-1$
							contador_re += 1;
						}
						// Enquanto houver DI
						while (contador_di <= qtd_di) {
							// Define o numero do DI
							navigationContext.setNumero_di_re(contador_di);

							// Inclui o DI
							chainAction(new WebLoadRequestAction("IncluirDI")); //$NON-NLS-1$
							contador_di += 1;
						}
					}

					// Botão para adicionar NBS
					chainAction(new WebLoadRequestAction("IncluirPrimeiroServico")); //$NON-NLS-1$

					// The first NBS is finished, so the per-NBS counters are reset. The remaining
					// NBS use IncluirNBS and IncluirOutroServico instead of the first-NBS actions.
					contador_nbs += 1;
					contador_enq = 1;
					contador_di_re = 1;
					contador_re = 1;
					contador_di = 1;

					// Repetição para outras NBS
					while (contador_nbs <= qtd_nbs) {
						// This loop reads qtde_enq_N and quant_mt_*_N from sectionALer without
						// reloading it, so it expects sectionALer to still hold the _NBS section
						// set for the first NBS. For example, registro 3 and NBS 2 read qtde_enq_2
						// from RAS_3_NBS.
						navigationContext.setHaEnquadramento(false);
						navigationContext.setHaREouDI(false);
						navigationContext.setNumero_nbs(contador_nbs);

						// Incluir NBS
						chainAction(new WebLoadRequestAction("IncluirNBS")); //$NON-NLS-1$

						chainAction(new WebExecuteRequestAction());
						// Obtem a quantidade de enq
						qtd_enq = Integer.valueOf(navigationContext.getSectionALer().get("qtde_enq_".concat(String
								.valueOf(contador_nbs))));

						if (qtd_enq > 0) {
							validaListaEnquadramento(navigationContext);
							// Define que há Enquadramento
							navigationContext.setHaEnquadramento(true);
						}
						// Enquanto houver enquadramento
						while (contador_enq <= qtd_enq) {
							// Define o numero do enquadramento
							navigationContext.setNumero_enq(contador_enq);

							// Inclui o enquadramento
							incluiEnquadramento(navigationContext);
							contador_enq += 1;
						}
						// RE e DI por NBS somente para versão Nova
						if (versaoSiscoserv.equalsIgnoreCase("nova")) { //$NON-NLS-1$
							// Obtem a quantidade de DI's e RE's
							final int qtd_re = Integer.valueOf(navigationContext.getSectionALer().get(
									"quant_mt_re_".concat(String.valueOf(contador_nbs))));
							final int qtd_di = Integer.valueOf(navigationContext.getSectionALer().get(
									"quant_mt_di_".concat(String.valueOf(contador_nbs))));
							if (qtd_re > 0 || qtd_di > 0) {
								navigationContext.setHaREouDI(true);
							}
							// Enquanto houver RE
							while (contador_re <= qtd_re) {
								// Define o numero do RE
								navigationContext.setNumero_di_re(contador_re);

								// Inclui o RE
								chainAction(new WebLoadRequestAction("IncluirRE")); //$NON-NLS-1$
								contador_re += 1;
							}

							// Enquanto houver DI
							while (contador_di <= qtd_di) {
								// Define o numero do DI
								navigationContext.setNumero_di_re(contador_di);

								// Inclui o DI
								chainAction(new WebLoadRequestAction("IncluirDI")); //$NON-NLS-1$
								contador_di += 1;
							}
						}
						// Botão para adicionar OUTRA NBS
						chainAction(new WebLoadRequestAction("IncluirOutroServico")); //$NON-NLS-1$

						// These are reset before the next NBS, so the enq_N_M keys restart at M=1
						// for every NBS.
						contador_enq = 1;
						contador_di_re = 1;
						contador_re = 1;
						contador_di = 1;

						contador_nbs += 1;
					}

					// Only the "antiga" version has the separate DI/RE step after the services.
					// Its counts come from the <TIPO>_n_DI or <TIPO>_n_RE section.
					if (versaoSiscoserv.equalsIgnoreCase("antiga")) { //$NON-NLS-1$
						// Botão FINALIZAR NEGÓCIO (SOMENTE PARA VERSAO ANTIGA)
						chainAction(new WebLoadRequestAction("FinalizarNegocio")); //$NON-NLS-1$
						// Seta a section (DI ou RE) do wini para ser usado na validação
						navigationContext.setSectionALer(winiArquivoLote.get(tipoArquivo.toUpperCase()
								.concat("_").concat(String.valueOf(contador_registros).concat("_").concat(tipoREouDI.toUpperCase())))); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$

						// Enquanto houver DI ou RE
						while (contador_di_re <= qtd_di_re) {
							// NUMERO DO REOUDI
							navigationContext.setNumero_di_re(contador_di_re);

							// Inclui o registro
							chainAction(new WebLoadRequestAction("IncluirREouDI")); //$NON-NLS-1$
							contador_di_re += 1;
						}
					}

					// Volta para a section do registro
					navigationContext.setSectionALer(winiArquivoLote.get(tipoArquivo.toUpperCase().concat("_").concat(String.valueOf(contador_registros))));
					// Botão FINALIZAR REGISTRO
					chainAction(new WebLoadRequestAction("FinalizarRegistro")); //$NON-NLS-1$

					chainAction(new WebExecuteRequestAction());

					gravaRegistroNoArquivoDeRetorno(navigationContext);
                        
				} catch (final Exception e) {
					// The error is logged, written to the return file, and the loop continues. A
					// SessaoExpirouException is also handed to verificaSeParaOuContinuaExecucao.
					logger.error(e.getMessage());
					// metodo global para gravar o retorno do erro no arquivo do Lote
					gravaErroNoArquivoDeRetorno(navigationContext, e.getMessage());
					if (e instanceof SessaoExpirouException) {
						// Analisa se para ou continua a execucao
						verificaSeParaOuContinuaExecucao(navigationContext);
					}
				} finally {

					// Limpar acões
					navigationContext.setActions(null);

					// The counters are reset in finally, so the next registro starts from 1 even
					// when this one failed halfway.
					contador_nbs = 1;
					contador_enq = 1;
					contador_di_re = 1;
					contador_re = 1;
					contador_di = 1;

					contador_registros += 1;
				}
			}
		} catch (final Exception e) {
			// This is reached for failures outside the per-registro try, such as a missing or
			// non-numeric quant_<tipo> in QUANTIDADE. The batch stops and only the message is
			// carried into the WebNavigationException.
			logger.error(e.getMessage());
			// metodo global para gravar o retorno do erro no arquivo do Lote
			gravaErroNoArquivoDeRetorno(navigationContext, e.getMessage());
			throw new WebNavigationException(e.getMessage());
		} finally {
			// Limpar acões / zip
			navigationContext.setActions(null);

			// Limpa a lista de Enquadramento
			navigationContext.setListaEnquadramentos(null);

			// This finally also runs after the rethrow, so the HTML folders are zipped even when
			// the batch aborts. The enquadramento list is cleared above so that the next run
			// fetches it again.
			if (navigationContext.isUsaHtmlLog()) {
				chainAction(new ComprimeArquivosHtmlNoZip(navigationContext
						.getGlobalHtmlFolderPath()));
			}
		}

		return 0;
	}

    /**
     * Método responsável por verificar se os registros restantes devem ser marcados a mesma opção
     * 
     * @param document
     *            - abstração do html
     * @return true se a página de manter decisão foi exibida, false, caso contrário.
     */
    private boolean verificaPaginaDeManterDecisao( final Document document )
    {
        // The match is on the element's own text, not the text of its children. The page is
        // recognised only by this text.
        final Elements elements = document.getElementsContainingOwnText( "1.277, de 28 de junho de 2012?" );

        if( elements != null & !elements.isEmpty() )
        {
            return true;
        }
        return false;

    }

    /**
     * 
     * Verifica como deve ser o enquadramento a ser incluido e inclui
     * 
     * @param navigationContext
     *            - Execution context / Contexto de execução
     * @throws WebNavigationException
     */
    private void incluiEnquadramento( final WebContext navigationContext ) throws WebNavigationException
    {

        // The key is enq_<nbs>_<enq>, read from the current _NBS section. For example, enq_2_1 is
        // the first enquadramento of NBS 2.
        final String valorEnquadramento = navigationContext.getSectionALer().get( "enq_".concat( String.valueOf(
                        contador_nbs ) ).concat( "_".concat( String.valueOf( contador_enq ) ) ) );
        final String inRC = ManipulaEnquadramentosHelper.getInRcEnquadramentoPorValor( navigationContext.getListaEnquadramentos(),
                        valorEnquadramento );
        // A value not found in the enquadramento list stops this registro with "Enquadramento
        // inválido." The per-registro catch records it.
        if( inRC == null )
        {
            throw new WebNavigationException( "Enquadramento inválido." );
        }
        // "S", in any case, selects the form with RC fields. Any other value uses the plain form.
        if( inRC.equalsIgnoreCase( "S" ) )
        {
            chainAction( new WebLoadRequestAction( "EnquadramentosComRC" ) );
        }
        else
        {
            chainAction( new WebLoadRequestAction( "Enquadramentos" ) );
        }
    }

    /**
     * Verifica se a lista de enquadramento está setada, caso contrário acessa pagina e obtem
     * 
     * @param navigationContext
     *            - Execution context / Contexto de execução
     * @throws WebNavigationException
     */
    private void validaListaEnquadramento( final WebContext navigationContext ) throws WebNavigationException
    {

        // Se não está setado a lista de enquadramento
        if( navigationContext.getListaEnquadramentos() == null )
        {
            chainAction( new ValidaListaEnquadramentos() );

        }

    }

    /**
     * Method returns the value in the return
     * Método para obter do retorno o número de protocolo gerado na página
     * 
     * @param document
     * 
     * @return número de protocolo gerado
     */
    @Override
    protected String pegaRetornoDoSiscoserv( final Document document )
    {
        // This expects an element with id "sucess" on the result page; without it, getElementById
        // returns null and the call throws NullPointerException. The text of all h2 elements
        // inside it is joined.
        return document.getElementById( "sucess" ).getElementsByTag( "h2" ).text();
    }

    /**
     * Obtains the line that will be written to the return file
     * Método para obter a linha que será gravada no arquivo de retorno
     * 
     * @param navigationContext
     *            - Execution context / Contexto de execução
     * @throws EnvironmentConfigurationException
     */
    @Override
    protected String obtemLinhaASerGravada( final WebContext navigationContext ) throws EnvironmentConfigurationException
    {

        // For return line / para linha de retorno
        final StringBuilder retornoBuilder = new StringBuilder();
        // This relies on contador_registros still pointing at the registro just finished, since
        // that is how it finds the <TIPO>_n section. A missing "id" gives an empty id.
        final Wini wini = IniUtils.loadWiniInstance( "arquivo".concat( nomeArquivoLote ) );

        // tipo do registro em execução
        final String tipoRegistro = navigationContext.getRegistro();

        // amount of spaces that will be filled in the line / quantidade
        // de espaços que serão preenchidos na linha
        int formatacaoEspacos;

        // ids
        final String idProcesso = wini.get( tipoRegistro.concat( "_" ).concat( String.valueOf( contador_registros ) ), "id" ) != null ? wini.get(
                        tipoRegistro.concat( "_" ).concat( String.valueOf( contador_registros ) ), "id" ) : ""; //$NON-NLS-1$  //$NON-NLS-2$

        // operation, register and process id / operacao, registro e id do processo
        formatacaoEspacos = navigationContext.getTam_processo() - idProcesso.length();
        // The layout is OPERACAO_REGISTRO followed by the id right-aligned to getTam_processo()
        // columns. For example, with tam_processo 10 and id "123" the line is "REG_RAS" + 7 spaces
        // + "123". An id longer than tam_processo gives a negative array size and throws
        // NegativeArraySizeException.
        retornoBuilder.append( navigationContext.getOperacao() + "_" + navigationContext.getRegistro() );
        // A new char array is filled with '\0', which replace then turns into spaces.
        retornoBuilder.append( new String( new char[formatacaoEspacos] ).replace( "\0", " " ) ); //$NON-NLS-1$  //$NON-NLS-2$
        retornoBuilder.append( idProcesso );

        return retornoBuilder.toString();
    }

    /**
     * Returns the retorno_processo length / Retorna o tamanho do retorno_processo
     * 
     * @return Integer
     */
    @Override
    protected int tamanhoDoRetorno()
    {
        return TAMANHO_RETORNO;
    }
}
