package com.dortevan.suitegtm.commons.webnavigation.siscoserv.util;

import com.dortevan.suitegtm.legacy.commons.utils.TrSwFileUtils;

import java.io.File;

public class Utils {

	/**
	 * Cria o diretório (e os diretórios acima dele) se ainda não existir.
	 */
	public static void criaDiretorio(String caminho) {
		TrSwFileUtils.criaPasta(caminho);
	}

	/**
	 * Retorna o caminho recebido se ele ainda não existir; senão, o primeiro caminho_N livre.
	 */
	public static String criaNomeUnicoSeNecessario(String caminho) {
		String nomeUnico = caminho;
		int contador = 1;
		while (new File(nomeUnico).exists()) {
			nomeUnico = caminho + "_" + contador;
			contador++;
		}
		return nomeUnico;
	}

	/**
	 * Compara a versão da aplicação com a versão do ini, parte a parte (ex.: 2.0.5).
	 * 
	 * @return negativo se a aplicação é anterior ao ini, positivo se é posterior, zero se iguais
	 */
	public static int comparaVersao(String versaoDaAplicacao, String versaoDoIni) {
		String[] partesAplicacao = versaoDaAplicacao.trim().split("\\.");
		String[] partesIni = versaoDoIni.trim().split("\\.");
		for (int i = 0; i < Math.max(partesAplicacao.length, partesIni.length); i++) {
			int parteAplicacao = i < partesAplicacao.length ? Integer.parseInt(partesAplicacao[i]) : 0;
			int parteIni = i < partesIni.length ? Integer.parseInt(partesIni[i]) : 0;
			if (parteAplicacao != parteIni) {
				return parteAplicacao < parteIni ? -1 : 1;
			}
		}
		return 0;
	}
}
