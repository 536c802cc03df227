package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration.ComprimeArquivosHtmlNoZip;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.exception.SessaoExpirouException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.ini4j.Profile.Section;
import org.ini4j.Wini;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Operação para inclusão das faturas de um lote, bem como de suas
 * operações
 */
public class IncluirRP_RF extends OperacaoBasica
{
    private static Logger logger = Logger.getLogger(IncluirRP_RF.class);    
    private int contador_fatura; // counter of fatura / contador de fatura
    private int contador_nbs; // counter of nbs / contador de nbs
    private int TAMANHO_RETORNO; // Return length / Tamanho do retorno

    @Override
    protected int doAction( final WebContext navigationContext ) throws WebNavigationException
    {
        try
        {
            // call set of attributes /
            // chama o set de atributos
            navigationContext.setClasseEmExecucao( IncluirRP_RF.class.getSimpleName() );
            navigationContext.setOperacao( "REG" ); //$NON-NLS-1$
            navigationContext.setRegistro( "FAT" ); //$NON-NLS-1$

            // return length / tamanho do retorno
            TAMANHO_RETORNO = navigationContext.getTam_processo();

            nomeArquivoLote = navigationContext.getNome_arquivo_lote();

            // file / arquivo
            final Wini winiArquivoLote = IniUtils.loadWiniInstance( "arquivo".concat( nomeArquivoLote ) );

            // amount of register / quantidade de registro
            final int qtd_fatura = Integer.parseInt( winiArquivoLote.get( "QUANTIDADE", "quant_fat" ) );

            // counters / contador
            contador_fatura = 1;
            // Also reset in the finally, so every fatura starts at NBS 1.
            contador_nbs = 1;

            // while to repeat the registers / enquanto para repetir os
            // registros
            while( contador_fatura <= qtd_fatura )
            {
                try
                {
                    // zip folder /
                    // Pasta a ser ZIPADA
                    final String globalPath = navigationContext.getGlobalHtmlFolderPath();
                    final String localFolderName = navigationContext.getRegistro() + "_" + contador_fatura;
                    final String localPath = globalPath + "/" + localFolderName;

                    // creates directory and add to context /
                    // cria diretório e incluir no contexto
                    Utils.criaDiretorio( localPath );
                    navigationContext.setLocalHtmlFolderPath( localPath );

                    navigationContext.setNumero_registro( contador_fatura );

                    // section / secao
                    final Section sectionFat = winiArquivoLote.get( "FAT_".concat( String.valueOf( contador_fatura ) ) );

                    // amount of nbs / quantidade de nbs
                    final int qtd_nbs = Integer.parseInt( sectionFat.get( "quant_nbs" ) );

                    navigationContext.setSectionALer( sectionFat );

                    // chain actions /
                    // chamada de acão

                    chainAction( new WebLoadRequestAction( "IncluirRP_RFFaseInicial" ) ); //$NON-NLS-1$
                    // The id list below is read from navigationContext.getDocument(), so it is
                    // taken after this execution.
                    chainAction( new WebExecuteRequestAction() );

                    // retornaListaDeIdDasOperacoesDaPagina / retorna lista
                    // de ids das operacoes da pagina
                    List<String> listaDeIdDasOperacoes = retornaListaDeIdDasOperacoesDaPagina( navigationContext );

                    while( contador_nbs <= qtd_nbs )
                    {
                        navigationContext.setNumero_nbs( contador_nbs );

                        // id
                        String indiceDoId = navigationContext.getSectionALer()
                                        .get( "id_nbs_".concat( String.valueOf( contador_nbs ) ) );
                        String id = listaDeIdDasOperacoes.get( Integer.parseInt( indiceDoId ) );

                        navigationContext.setIdSiteSiscoserv( id );

                        // chama acão / chain actions
                        chainAction( new WebLoadRequestAction( "PrepararInclusaoRP_RF" ) );
                        chainAction( new WebLoadRequestAction( "IncluirRP_RF" ) );

                        contador_nbs++;

                    }

                    // chama acão / chain actions
                    chainAction( new WebLoadRequestAction( "FinalizarRP_RF" ) );
                    chainAction( new WebExecuteRequestAction() );
                    gravaRegistroNoArquivoDeRetorno( navigationContext );

                }
                catch( final Exception e )
                {
                    logger.error( e.getMessage() );
                    gravaErroNoArquivoDeRetorno( navigationContext, e.getMessage() );
                    if( e instanceof SessaoExpirouException )
                    {
                        // Analisa se para ou continua a execucao
                        verificaSeParaOuContinuaExecucao( navigationContext );
                    }
                }
                finally
                {
                    // clear chain actions /
                    // limpar chain de acões
                    navigationContext.setActions( null );

                    // Resetting here, rather than at loop start, stops a fatura that failed midway
                    // from making the next one begin at a later NBS. The fatura counter always
                    // advances, so a failed fatura is not retried.
                    contador_nbs = 1;
                    contador_fatura += 1;
                }
            }
        }
        catch( final Exception e )
        {
            logger.error( e.getMessage() );
            gravaErroNoArquivoDeRetorno( navigationContext, e.getMessage() );
            throw new WebNavigationException( e.getMessage() );
        }
        finally
        {
            // clear global actions / limpa todas as acões
            navigationContext.setActions( null );

            // Runs even if the loop threw, so HTML logs are compressed on failure too.
            if( navigationContext.isUsaHtmlLog() )
            {
                chainAction( new ComprimeArquivosHtmlNoZip( navigationContext.getGlobalHtmlFolderPath() ) );
            }
        }

        return 0;
    }

    /**
     * Method responsible for searching the list of codes
     * operations of a page / Método responsável por buscar a lista de
     * codigos operações de uma página
     * 
     * @param navigationContext
     *            - Execution context / Contexto de execução
     * @return Lista.
     */
    private List<String> retornaListaDeIdDasOperacoesDaPagina( final WebContext navigationContext )
    {
        // Document / Document
        final Document document = navigationContext.getDocument();

        // Uses the second tbody of the page. A page with fewer than two tbody elements throws
        // IndexOutOfBoundsException.
        final Elements linhas = document.getElementsByTag( "tbody" ).get( 1 ).getElementsByTag( "tr" );

        final List<String> listaDeIdDasOperacoes = new ArrayList<String>();

        // A placeholder at index 0 makes the list index equal the 1-based row number used by
        // id_nbs_<n>.
        listaDeIdDasOperacoes.add( "" );

        for( final Element element : linhas )
        {
            // The id comes from the onclick of the last element in the row, descendants included.
            String onclick = element.getAllElements().last().attr( "onclick" );
            if( !onclick.isEmpty() )
            {
                // Keeps the text between the first '(' and the first ')'. "f(123)" gives "123",
                // while "f('123')" keeps the quotes.
                onclick = onclick.substring( onclick.indexOf( '(' ) + 1, onclick.indexOf( ')' ) );
            }
            // Rows without onclick still add "", so later rows keep their positions.
            listaDeIdDasOperacoes.add( onclick );

        }

        return listaDeIdDasOperacoes;
    }

    /**
     * Method returns the value in the return
     * Método para obter do retorno o número de protocolo gerado na
     * página
     * 
     * @param document
     * 
     * @return número de protocolo gerado
     */
    @Override
    protected String pegaRetornoDoSiscoserv( final Document document )
    {
        // Throws NullPointerException when no element has id "sucess".
        return document.getElementById( "sucess" ).getElementsByTag( "h2" ).text();
    }

    /**
     * Obtains the line that will be written to the return file
     * Método para obter a linha que será gravada no arquivo de retorno
     * 
     * @param navigationContext
     *            - Execution context / Contexto de execução
     */
    @Override
    protected String obtemLinhaASerGravada( final WebContext navigationContext ) throws EnvironmentConfigurationException
    {

        // Reads contador_fatura, so it must be called before the finally advances the counter. The
        // line is "REG_FAT" followed by id, number, id_fat and cod_fat. Each is right-aligned in
        // widths tam_processo, 11, tam_processo and tam_fatura, and a missing key gives an
        // all-space field.
        final StringBuilder retornoBuilder = new StringBuilder();
        final Wini wini = IniUtils.loadWiniInstance( "arquivo".concat( nomeArquivoLote ) );

        // section / secao
        final Section section = wini.get( navigationContext.getRegistro().concat( "_" ).concat(
                        String.valueOf( contador_fatura ) ) );

        // file type identifier / identificador do tipo do arquivo
        final String tipoArquivo = navigationContext.getIdentificador_tipo();

        // amount of spaces that will be filled in the line / quantidade
        // de espaços que serão preenchidos na linha
        int formatacaoEspacos;

        // ids / ids
        final String idProcesso = section.get( "id_".concat( tipoArquivo ) ) != null ? section.get( "id_".concat(
                        tipoArquivo ) ) : ""; //$NON-NLS-1$  //$NON-NLS-2$
        final String num_registro = section.get( "num_".concat( tipoArquivo ) ) != null ? section.get( "num_".concat(
                        tipoArquivo ) ) : ""; //$NON-NLS-1$  //$NON-NLS-2$
        final String id_fat = section.get( "id_fat" ) != null ? section.get( "id_fat" ) : ""; //$NON-NLS-1$  //$NON-NLS-2$
        final String cod_fat = section.get( "cod_fat" ) != null ? section.get( "cod_fat" ) : ""; //$NON-NLS-1$  //$NON-NLS-2$


        // operation, register and process id / operacao, registro e id do processo
        formatacaoEspacos = navigationContext.getTam_processo() - idProcesso.length();
        retornoBuilder.append( navigationContext.getOperacao() + "_" + navigationContext.getRegistro() );
        // n '\0' chars become n spaces. With tam_processo 10 and id "1234" this gives six spaces,
        // then "1234". A value longer than its width makes n negative and throws
        // NegativeArraySizeException.
        retornoBuilder.append( new String( new char[formatacaoEspacos] ).replace( "\0", " " ) ); //$NON-NLS-1$  //$NON-NLS-2$
        retornoBuilder.append( idProcesso );

        // register number / numero do registro
        formatacaoEspacos = 11 - num_registro.length();
        retornoBuilder.append( new String( new char[formatacaoEspacos] ).replace( "\0", " " ) ); //$NON-NLS-1$  //$NON-NLS-2$
        retornoBuilder.append( num_registro );

        // fatura id / id da fatura
        formatacaoEspacos = navigationContext.getTam_processo() - id_fat.length();
        retornoBuilder.append( new String( new char[formatacaoEspacos] ).replace( "\0", " " ) ); //$NON-NLS-1$  //$NON-NLS-2$
        retornoBuilder.append( id_fat );

        // fatura code / codigo da fatura
        formatacaoEspacos = navigationContext.getTam_fatura() - cod_fat.length();
        retornoBuilder.append( new String( new char[formatacaoEspacos] ).replace( "\0", " " ) ); //$NON-NLS-1$  //$NON-NLS-2$
        retornoBuilder.append( cod_fat );

        return retornoBuilder.toString();
    }

    /**
     * Returns the retorno_processo length / Retorna o tamanho do
     * retorno_processo
     * 
     * @return Integer
     */
    @Override
    protected int tamanhoDoRetorno()
    {
        return TAMANHO_RETORNO;
    }
}
