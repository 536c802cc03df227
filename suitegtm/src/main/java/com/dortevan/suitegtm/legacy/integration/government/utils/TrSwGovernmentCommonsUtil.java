package com.dortevan.suitegtm.legacy.integration.government.utils;

import com.dortevan.suitegtm.legacy.integration.government.utils.exception.TrSwGovernmentCommonsException;

import java.io.File;

/**
 * Classe utilitária para localizar arquivos de configuração para carregamento de propriedades.
 */
public class TrSwGovernmentCommonsUtil {

    /**
     * These hold state shared between getFileConfig and the recursive verifyParentFile. A direct
     * call to verifyParentFile uses whatever the last call left here.
     */
    private static String nomeArquivo;
    private static int cont = 0;
    
    /**
     * Recupera o caminho completo do arquivo de configuração indicado pelo parametro
     * <tt>_nomeArquivo</tt>.
     * <p>
     * O arquivo será procurado na pasta ConfiguracoesWeb do diretório indicado
     * em user.dir e, caso o arquivo não seja encontrado, serão feitas até três
     * tentativas nos diretórios superiores, como no exemplo abaixo:
     * <p>
     * Exemplo de uso: TrSwGovernmentCommonsUtil.getFileConfig(
     * <em>"NomeProjeto.properties"</em> ).<br>
     * Ao executar, este método irá procurar no diretório “user.dir” pelo
     * arquivo no caminho:<br>
     * <em>"/ConfiguracoesWeb/NomeProjeto.properties"</em>.
     * @param _nomeArquivo nome do arquivo de configuração
     * @return retorna o caminho do arquivo de configuração indicado para o
     * nome contido no parametro.
     * @throws TrSwGovernmentCommonsException quando o arquivo não é encontrado
     */
    public static String getFileConfig(String _nomeArquivo) throws TrSwGovernmentCommonsException {     
        // Both must be reset before the search, or the counter from an earlier call would shorten
        // this one.
        nomeArquivo = _nomeArquivo;
        cont = 0;
        
        File f = new File(System.getProperty("user.dir"));
        
        // When nothing is found, this returns the last path tried rather than null, hence the
        // exists check.
        File fFileEncontrado = verifyParentFile(f);
        if (!fFileEncontrado.exists()){
        	TrSwGovernmentCommonsException trSwContentError 
        		= new TrSwGovernmentCommonsException("Falha ao buscar arquivo de configurações!. Arquivo ["+fFileEncontrado.getAbsolutePath()+"]");
        	trSwContentError.setMensagemReduzida("Falha ao buscar arquivo de configurações.");
        	trSwContentError.setCodigoErro("TR0003_FILE");
        	throw trSwContentError;
        }
        
        return fFileEncontrado.toString();
    }

    /**
     * Método que pesquisa a pasta superior a pasta anterior para
     * procurar o arquivo de configuração (ou até três níveis acima).
     * @param f corresponde a próxima pasta a ser pesquisado.
     * @return retorna o arquivo procurado.
     */
    public static File verifyParentFile(File f) {
        // From user.dir /a/b/c this tries /a/b/c, /a/b, /a and / in turn. That is four
        // directories: the start plus three parents.
        File f_rec = new File(f + "/ConfiguracoesWeb/" + nomeArquivo);
        
        if (!f_rec.exists()) {
            cont++;
            if (cont <= 3) {
                File f_parent = f.getParentFile();
                // Ao chegar na raiz não há diretório superior para pesquisar
                if (f_parent != null) {
                    f_rec = verifyParentFile(f_parent);
                }
            }
            // On a miss, this returns the candidate from the highest directory reached.
            return f_rec;
        }
        return f_rec;
    }
}
