/*
 * Base for batch operations that submit a record to the Siscoserv site and then log the outcome as
 * one fixed-width line in the context's return file. Subclasses supply the line prefix, how to
 * read the site's return number from the response page, and the width of that number.
 * gravaRegistroNoArquivoDeRetorno joins prefix, right-aligned return and newline, while
 * gravaErroNoArquivoDeRetorno writes the prefix, a blank return field and a message. When the
 * session is lost, verificaSeParaOuContinuaExecucao lets the user log in again or close the file
 * with "FIM" and end the process.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.prepare;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebAction;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.exception.WebNavigationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration.SetupWebClientFromIniAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebExecuteRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.dynamic.WebLoadRequestAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.enumeration.EnumWebNavigationUrl;

import java.io.BufferedWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Document;

public abstract class OperacaoBasica extends AbstractWebAction<WebContext> {

    /**
     * Batch file name that a subclass sets in its doAction and later uses to reopen the batch ini
     * file when building the line prefix.
     */
    protected String nomeArquivoLote;

    /**
     * Reads and trims the return, then writes prefix, padding and return; with width 3 and return
     * "45" the line ends in one space then "45". Once a return has been read, a failure leads to
     * the retry dialog instead of an exception; before that it is raised as a generic write error.
     */
    protected void gravaRegistroNoArquivoDeRetorno( WebContext navigationContext ) throws WebNavigationException, IOException {
        String numero_ret = null;
        BufferedWriter bw = null;
        try {

            numero_ret = pegaRetornoDoSiscoserv( navigationContext
                .getDocument() );
            numero_ret = trataRetornoSeNecessario( numero_ret );
            bw = navigationContext.getBwArquivoRetorno();
            if ( bw == null ) {
                throw new WebNavigationException( "Erro na criação do arquivo de retorno." );
            }

            // o retorno do Siscoserv é gravado após a linha, alinhado à
            // direita com espaços até o tamanho do retorno
            String linhaASerGravada = obtemLinhaASerGravada( navigationContext );

            bw.write( linhaASerGravada );

            // The return must not be longer than tamanhoDoRetorno(), since a negative count makes
            // the char array constructor throw.
            int formatacaoEspacos = tamanhoDoRetorno() - numero_ret
                .length();
            bw.write( new String( new char[formatacaoEspacos]).replace( "\0", " " ) );

            bw.write( numero_ret );
            bw.newLine();
            bw.flush();
        } catch ( Exception e ) {
            // Without a return number there is nothing to show the user, so the failure is raised;
            // with one, the user is asked whether to retry.
            if ( isNullOrEmpty( numero_ret ) ) {
                throw new WebNavigationException( "Erro ao gravar dados no arquivo de retorno." );
            }
            tentaSalvarNoArquivoDeNovo( numero_ret, bw, navigationContext );

        }
    }

    /**
     * A null return means the number could not be read and is an error; a value holding any "*"
     * loses three characters at each end, so "***045***" becomes "045".
     */
    private String trataRetornoSeNecessario( String numero_ret )
        throws WebNavigationException {

        if ( numero_ret == null ) {
            throw new WebNavigationException( "Erro ao obter retorno do site do Siscoserv" );
        }

        if ( numero_ret.contains( "*" ) ) {
            // retorno com asterisco: retira os três primeiros e os três últimos caracteres
            numero_ret = numero_ret.substring( 3, numero_ret.length() - 3 );
        }
        return numero_ret;
    }

    protected abstract String pegaRetornoDoSiscoserv( Document document );

    protected abstract String obtemLinhaASerGravada( WebContext navigationContext )
        throws EnvironmentConfigurationException;

    protected abstract int tamanhoDoRetorno();

    private boolean isNullOrEmpty( String parameter ) {
        if ( parameter == null || parameter.isEmpty() ) {
            return true;
        }
        return false;
    }

    /**
     * Shows the return number and asks whether to write the line again; Yes repeats prefix,
     * padding and return on the same writer, No only displays the number so it can be kept by
     * hand, and execution carries on either way.
     */
    private void tentaSalvarNoArquivoDeNovo( String numero_ret, BufferedWriter bw, WebContext navigaionContext )
        throws IOException, EnvironmentConfigurationException {
        int selectedOption = JOptionPane.showConfirmDialog( null,
            "Houve um erro ao gravar no arquivo de retorno, porém o registro foi gravado no Siscoserv.\n"
                + "O número do registro é: " + numero_ret +
                ".Deseja tentar novamente a gravação no arquivo?", "Erro", JOptionPane.YES_NO_OPTION );
        if ( selectedOption == JOptionPane.YES_OPTION ) {
            String linhaASerGravada = obtemLinhaASerGravada( navigaionContext );
            bw.write( linhaASerGravada );
            int formatacaoEspacos = tamanhoDoRetorno() - numero_ret.length();
            bw.write( new String( new char[formatacaoEspacos]).replace( "\0", " " ) );

            bw.write( numero_ret );
            bw.newLine();
            bw.flush();
        } else {
            JOptionPane
                .showMessageDialog(
                    null,
                    "A execução será continuada. Favor guardar o número de retorno do registro: "
                        + numero_ret, "Aviso", JOptionPane.INFORMATION_MESSAGE );
        }
    }

    /**
     * The prefix is followed by tamanhoDoRetorno() spaces, so the message starts where a return
     * number would; with width 3 that is three spaces. A "warning" element on the current page
     * replaces the caller's message with its text.
     */
    protected void gravaErroNoArquivoDeRetorno( WebContext navigationContext, String mensagem )
        throws WebNavigationException {
        BufferedWriter bw = null;
        try {
            bw = navigationContext.getBwArquivoRetorno();
            if ( bw == null ) {
                throw new WebNavigationException( "Erro na criação do arquivo de retorno." );
            }
            // a mensagem de erro é gravada após a linha, depois de espaços
            // do tamanho do retorno do Siscoserv
            String linhaASerGravada = obtemLinhaASerGravada( navigationContext );
            Document document = navigationContext.getDocument();

            if ( document != null && (document.getElementById( "warning" ) != null) ) {
                mensagem = document.getElementById( "warning" ).text();
            }
            bw.write( linhaASerGravada );
            int formatacaoEspacos = tamanhoDoRetorno();
            bw.write( new String( new char[formatacaoEspacos]).replace( "\0", " " ) );
            bw.write( mensagem );
            bw.newLine();
            bw.flush();
        } catch ( IOException e ) {
            throw new WebNavigationException( "Erro ao gravar erros no arquivo de retorno." );
        }
    }

    /**
     * Asks again until a login succeeds, since a failed login is only logged as a warning.
     * Answering No writes "FIM", closes the return file and ends the JVM with status 0.
     */
    protected void verificaSeParaOuContinuaExecucao( WebContext navigationContext ) throws WebNavigationException {
        boolean continua = true;
        while ( continua ) {
            int selectedOption = JOptionPane
                .showConfirmDialog(
                    null,
                    "A conexão com o Siscoserv foi perdida. Deseja tentar reconectar para continuar o envio dos arquivos?",
                    "Erro", JOptionPane.YES_NO_OPTION );
            try {
                if ( selectedOption == JOptionPane.YES_OPTION ) {
                    refazLogin( navigationContext );
                    continua = false;
                } else {
                    finalizaArquivoDeRetorno( navigationContext );
                    System.exit( 0 );
                }
            } catch ( WebNavigationException e ) {
                Logger.getLogger( OperacaoBasica.class )
                    .warn( e.getMessage() );
            }
        }
    }

    /**
     * Clears the context's pending actions, then chains, in order, setup from WebNavigation.ini,
     * loading the digital certificate login request and executing it.
     */
    private void refazLogin( WebContext navigationContext ) throws WebNavigationException {
        navigationContext.setActions( null );
        chainAction( new SetupWebClientFromIniAction( "WebNavigation.ini" ) );
        chainAction( new WebLoadRequestAction( EnumWebNavigationUrl.LOGIN_CERTIFICATE_DIGITAL.getMethod() ) );
        chainAction( new WebExecuteRequestAction() );
    }

    /**
     * After this close no further line can be written; an IOException is only logged.
     */
    private void finalizaArquivoDeRetorno( WebContext navigationContext ) {
        BufferedWriter bw = navigationContext.getBwArquivoRetorno();
        if ( bw != null ) {
            try {
                if ( bw != null ) {
                    bw.write( "FIM" );
                    bw.newLine();
                    bw.close();
                }
            } catch ( IOException e ) {
                Logger.getLogger( WebExecuteRequestAction.class )
                    .error( "Erro ao finalizar arquivo de retorno." );
            }
        }
    }
}
