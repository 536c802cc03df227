/*
 * Rectifies each additive term listed in the batch ini file on the Siscoserv site. For every ADT_n
 * section it opens the term, then for each NBS in ADT_n_NBS it prepares the change, deletes the
 * previous enquadramentos, adds the new ones and, on the "nova" site version, replaces REs and DIs
 * before saving the service. It then finalizes the record and writes the return line through
 * OperacaoBasica. The counter fields are shared with the helpers and with obtemLinhaASerGravada,
 * so they must hold the current term, NBS and item while requests run.
 */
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
import org.ini4j.Profile;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;

public class RetificarAditivo extends OperacaoBasica {
	private static Logger logger = Logger.getLogger( RetificarAditivo.class );
	/**
	 * Width of the return number field in the return file.
	 */
	private final int TAMANHO_RETORNO = 3;

	/**
	 * One-based positions of the current term, NBS, enquadramento, RE and DI; each inner counter
	 * goes back to 1 when its enclosing item advances.
	 */
	private int contador_aditivos;
	private int contador_nbs;
	private int contador_enq;
	private int contador_re;
	private int contador_di;

	@Override
	protected int doAction( WebContext navigationContext ) throws WebNavigationException {

		try {

			navigationContext.setClasseEmExecucao( RetificarAditivo.class.getSimpleName() );
			navigationContext.setOperacao( "RET" );
			navigationContext.setRegistro( "ADT" );

			nomeArquivoLote = navigationContext.getNome_arquivo_lote();

			String versaoSiscoserv = navigationContext.getVersaoSiscoserv();

			// The batch ini is named "arquivo" followed by the batch file name;
			// QUANTIDADE.quant_adt says how many ADT_n sections to process.
			Wini winiArquivoLote = IniUtils.loadWiniInstance( "arquivo".concat( nomeArquivoLote ) );

			int qtd_aditivos = Integer.parseInt( winiArquivoLote.get( "QUANTIDADE", "quant_adt" ) );

			contador_aditivos = 1;
			contador_nbs = 1;
			contador_enq = 1;
			contador_re = 1;
			contador_di = 1;

			while ( contador_aditivos <= qtd_aditivos ) {

				try {

					String globalPath = navigationContext.getGlobalHtmlFolderPath();
					String localFolderName = new StringBuilder()
							.append( navigationContext.getRegistro() )
							.append( "_" )
							.append( contador_aditivos ).toString();

					// Each term gets its own HTML folder, for the second term the global path plus
					// "/ADT_2".
					String localPath = new StringBuilder().append(globalPath)
						.append("/").append(localFolderName).toString();

					Utils.criaDiretorio(localPath);

					navigationContext.setLocalHtmlFolderPath(localPath);
					navigationContext.setNumero_registro(contador_aditivos);

					navigationContext.setNumeroTermoAditivo( winiArquivoLote.get( "ADT_".concat( String.valueOf( contador_aditivos ) ), "id_adt" ) );

					int qtd_nbs = Integer.parseInt( winiArquivoLote.get("ADT_".concat(String.valueOf(contador_aditivos)), "qtde_nbs") );

					navigationContext.setSectionALer( winiArquivoLote.get( "ADT_".concat( String.valueOf( contador_aditivos ) ) ) );

					chainAction( new WebLoadRequestAction( "RetificarAditivoFaseInicial" ) );

					navigationContext.setNumero_nbs(contador_nbs);

					while ( contador_nbs <= qtd_nbs ) {

						navigationContext.setHaEnquadramento( false );
						navigationContext.setHaREouDI( false );

						navigationContext.setNumero_nbs( contador_nbs );

						// From here the section being read is ADT_n_NBS, whose keys end in the NBS
						// number.
						navigationContext.setSectionALer( winiArquivoLote.get( "ADT_".concat( String.valueOf( contador_aditivos ).concat( "_").concat( "NBS" ) ) ) );

						String idSiteSiscoserv = navigationContext.getSectionALer().get( "id_nbs_".concat( String.valueOf( contador_nbs ) ) );

						// o id usado no site é o id do arquivo menos um
						idSiteSiscoserv = String.valueOf( Integer.parseInt( idSiteSiscoserv ) - 1 );

						navigationContext.setIdSiteSiscoserv( idSiteSiscoserv );

						chainAction( new WebLoadRequestAction( "PrepararAlteracaoServico" ) );

						chainAction( new WebExecuteRequestAction() );

						excluiEnquadramentos(navigationContext);

						int qtd_enq = Integer.valueOf( navigationContext.getSectionALer().get( "qtde_enq_".concat( String.valueOf( contador_nbs ) ) ) );

						// The validation is chained only when there is something to add and the
						// context's list is still null.
						if ( qtd_enq > 0 ) {

							validaListaEnquadramento(navigationContext);
							navigationContext.setHaEnquadramento(true);

						}

						while ( contador_enq <= qtd_enq ) {

							navigationContext.setNumero_enq(contador_enq);

							incluiEnquadramento(navigationContext);

							contador_enq++;

						}



						// Only the "nova" version handles REs and DIs per NBS: all listed ones are
						// deleted, then quant_mt_re_k REs and quant_mt_di_k DIs are added, with
						// the counter as the item number.
						if ( versaoSiscoserv.equalsIgnoreCase( "nova" ) ) {

							excluiREeDi();

							int qtd_re = Integer.valueOf( navigationContext.getSectionALer().get( "quant_mt_re_".concat( String.valueOf( contador_nbs ) ) ) );

							int qtd_di = Integer.valueOf( navigationContext.getSectionALer().get( "quant_mt_di_".concat( String.valueOf( contador_nbs ) ) ) );

							if ( qtd_re > 0 || qtd_di > 0 ) {
								navigationContext.setHaREouDI( true );
							}

							while ( contador_re <= qtd_re ) {
								navigationContext.setNumero_di_re( contador_re );
								chainAction( new WebLoadRequestAction( "IncluirRE" ) );
								contador_re++;
							}

							while ( contador_di <= qtd_di ) {
								navigationContext.setNumero_di_re(contador_di);
								chainAction( new WebLoadRequestAction( "IncluirDI" ) );
								contador_di++;
							}

						}

						chainAction( new WebLoadRequestAction( "AlterarServicoAditivo" ) );


						// Resets item counters so the next NBS starts at item 1.
						contador_enq = 1;
						contador_re = 1;
						contador_di = 1;
						contador_nbs++;

					}

					if ( versaoSiscoserv.equalsIgnoreCase( "antiga" ) ) {
						chainAction( new WebLoadRequestAction( "FinalizarNegocio" ) );
					}

					// Points the section back at ADT_n, replacing the NBS section set inside the
					// loop, before the final requests run.
					navigationContext.setSectionALer( winiArquivoLote.get( "ADT_".concat( String.valueOf( contador_aditivos ) ) ) );


					chainAction( new WebLoadRequestAction( "FinalizarRegistro" ) );

					chainAction( new WebExecuteRequestAction() );

					gravaRegistroNoArquivoDeRetorno( navigationContext );

				} catch ( Exception e ) {

					logger.error( e.getMessage() );
					gravaErroNoArquivoDeRetorno( navigationContext, e.getMessage() );
					// A lost session also asks the user to reconnect or stop; the failed term
					// itself is not retried.
					if ( e instanceof SessaoExpirouException ) {
						verificaSeParaOuContinuaExecucao( navigationContext );
					}

				} finally {

					// Runs whether the term succeeded or failed, so the next term starts with no
					// pending actions and all counters at 1.
					navigationContext.setActions( null );
					contador_nbs = 1;
					contador_enq = 1;
					contador_re = 1;
					contador_di = 1;
					contador_aditivos++;

				}
			}

		} catch ( Exception e ) {

			// Errors outside a single term, such as an unreadable batch file or quant_adt, are
			// logged, written to the return file and rethrown.
			logger.error( e.getMessage() );
			gravaErroNoArquivoDeRetorno( navigationContext, e.getMessage() );
			throw new WebNavigationException( e.getMessage() );

		} finally {

			// Clearing the enquadramento list makes the next run validate it again.
			navigationContext.setActions(null);
			navigationContext.setListaEnquadramentos(null);

			if ( navigationContext.isUsaHtmlLog() ) {
				chainAction( new ComprimeArquivosHtmlNoZip( navigationContext.getGlobalHtmlFolderPath() ) );
			}

		}

		return 0;

	}

	private void validaListaEnquadramento( WebContext navigationContext ) throws WebNavigationException {

		if ( navigationContext.getListaEnquadramentos() == null ) {

			chainAction( new ValidaListaEnquadramentos() );

		}

	}

	private void incluiEnquadramento( WebContext navigationContext ) throws WebNavigationException {

		// The key is enq_k_j, so enq_2_1 is the first enquadramento of the second NBS.
		String valorEnquadramento = navigationContext.getSectionALer().get( "enq_".concat( String.valueOf( contador_nbs ) )
				.concat( "_".concat( String.valueOf( contador_enq ) ) ) );

		// An inRC of "S" selects the request that also sends an RC; a value absent from the
		// validated list is an error.
		String inRC = ManipulaEnquadramentosHelper.getInRcEnquadramentoPorValor( navigationContext.getListaEnquadramentos(), valorEnquadramento );

		if ( inRC == null ) {
			throw new WebNavigationException( "Enquadramento inválido." );
		}

		if ( inRC.equalsIgnoreCase( "S" ) ) {

			chainAction( new WebLoadRequestAction( "EnquadramentosComRC" ) );

		} else {

			chainAction( new WebLoadRequestAction( "Enquadramentos" ) );

		}

	}

	private void excluiEnquadramentos( WebContext navigationContext ) throws WebNavigationException {

		// A missing qtde_enq_ant_k key is an error; deletion runs only when the count is above
		// zero.
		String qtde_enq_ant = navigationContext.getSectionALer().get( "qtde_enq_ant_".concat( String.valueOf( contador_nbs ) ) );

		if ( qtde_enq_ant == null ) {

			throw new WebNavigationException( "Erro interno na leitura da quantidade de enquadramentos anterior." );

		}

		if ( Integer.valueOf( qtde_enq_ant ) > 0 ) {

			chainAction( new ResgataIdEnquadramentosEExclui() );

		}

	}

	private void excluiREeDi() throws WebNavigationException {
		chainAction( new ResgataREeDIEExclui() );
	}

	/**
	 * Takes the text of the bold elements inside the "sucess" element; without that element this
	 * throws, and the base class reports a write error.
	 */
	@Override
	protected String pegaRetornoDoSiscoserv( Document document ) {
		return document.getElementById( "sucess" ).getElementsByTag( "b" ).text();
	}

	/**
	 * Builds "RET_ADT", then the ADT_n id right-aligned to the context's process width, num
	 * right-aligned to 11 and id_adt to 3. A width of 10 and id "123" give seven spaces then
	 * "123"; a missing key becomes a field of spaces only.
	 */
	@Override
	protected String obtemLinhaASerGravada( WebContext navigationContext ) throws EnvironmentConfigurationException {
        StringBuilder retornoBuilder = new StringBuilder();
        Wini wini = IniUtils.loadWiniInstance( "arquivo".concat( nomeArquivoLote ) );
        Profile.Section section = wini.get( navigationContext.getRegistro().concat( "_" )
            .concat( String.valueOf( contador_aditivos ) ) );
        String idProcesso = (section.get( "id" ) != null) ? section.get( "id" )
            : "";
        String numero_registro = (section.get( "num" ) != null) ? section.get( "num" )
            : "";
        String id_adt = (section.get( "id_adt" ) != null) ? section.get( "id_adt" )
            : "";

        int formatacaoEspacos = navigationContext.getTam_processo() - idProcesso.length();
        retornoBuilder.append( navigationContext.getOperacao() + "_" + navigationContext.getRegistro() );
        retornoBuilder.append( new String( new char[formatacaoEspacos]).replace( "\0", " " ) );
        retornoBuilder.append( idProcesso );
        formatacaoEspacos = 11 - numero_registro.length();
        retornoBuilder.append( new String( new char[formatacaoEspacos]).replace( "\0", " " ) );
        retornoBuilder.append( numero_registro );
        formatacaoEspacos = 3 - id_adt.length();
        retornoBuilder.append( new String( new char[formatacaoEspacos]).replace( "\0", " " ) );
        retornoBuilder.append( id_adt );
        return retornoBuilder.toString();
	}

	@Override
	protected int tamanhoDoRetorno() {
		return TAMANHO_RETORNO;
	}

}
