/*
 * Builds one XML document with a "Retorno" root element from INI files, adding one child element
 * for each loaded file. The constructor takes the record number and upper-cased file type from the
 * WebContext. Each adiciona* call loads one INI file into wini, appends a record element under the
 * root, and fills in its header fields and then its repeated NBS or operation entries. gravaXML
 * then writes the whole tree to a path. Section names are built from the type and record number:
 * for example, type "RAS" with record 3 gives "RAS_3" and "RAS_3_NBS". The contador_* fields are
 * shared 1-based loop positions that the NBS loops and their helpers read and advance together.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.util;

import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.ini.IniUtils;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ini4j.Profile.Section;
import org.ini4j.Wini;
import org.w3c.dom.Element;

public class GeradorXMLDoIni {
	/**
	 * Replaced on every adiciona* call, so the private builders always read the INI that the
	 * calling method loaded.
	 */
	private Wini wini;
	private XmlGeneratorUtils xml;
	private Element raiz;
	private String tipoArquivoUpperCase;
	/**
	 * Record number taken from the context at construction; it selects which numbered sections
	 * ("TYPE_n", "ADT_n", "FAT_n") are read.
	 */
	private int numero_registro;
	/**
	 * 1-based positions into the numbered INI keys. contador_nbs selects the current NBS entry,
	 * and adicionaEnqIni and adicionaREeDI also read it to build their keys. Those helpers advance
	 * the other three, which are set back to 1 after each NBS entry so the next entry's lists
	 * start again at key suffix 1.
	 */
	private int contador_nbs = 1, contador_enq = 1, contador_re = 1,
			contador_di = 1;

	public GeradorXMLDoIni(WebContext navigationContext) {
		super();
		xml = XmlGeneratorUtils.getInstance(true, true);
		numero_registro = navigationContext.getNumero_registro();
		// Upper-cased once so it can be joined into section names and into element names such as
		// "CodigoRAS". Case-insensitive comparisons elsewhere use equalsIgnoreCase or toLowerCase.
		tipoArquivoUpperCase = navigationContext.getIdentificador_tipo()
				.toUpperCase();
		// Every adiciona* call hangs its record element under this root, so several files build up
		// in one document.
		raiz = xml.put("Retorno");
	}

	/**
	 * Writes whatever has been appended so far, so call it after the adiciona* calls.
	 */
	public void gravaXML(String path) throws Exception {
		xml.store(path);
	}

	public void adicionaRegistroDoIni(String nomeArquivoLote)
			throws EnvironmentConfigurationException {
		// The lot file name is prefixed with "arquivo" before it is passed to IniUtils.
		wini = IniUtils.loadWiniInstance("arquivo".concat(nomeArquivoLote));
		Element registro = xml.put(raiz, tipoArquivoUpperCase);
		adicionaInfosDeCapaIniDeRegistro(registro);
		Element nbs = xml.put(registro, "RelacaoNBS");
		adicionaNbsIni(nbs);
	}

	public void adicionaAditivoDoIni(String nomeArquivoLote)
			throws EnvironmentConfigurationException {
		wini = IniUtils.loadWiniInstance("arquivo".concat(nomeArquivoLote));
		Element registro = xml.put(raiz, tipoArquivoUpperCase);
		adicionaInfosDeCapaIniDeAditivo(registro);
		Element nbs = xml.put(registro, "Aditivos");
		adicionaAditivoIni(nbs);
	}

	public void adicionaRP_RFDoIni(String nomeArquivoLote)
			throws EnvironmentConfigurationException {
		wini = IniUtils.loadWiniInstance("arquivo".concat(nomeArquivoLote));
		// Type "RAS" gives an "RP" element and any other type gives "RF".
		// adicionaInfosDeCapaIniRP_RFIni repeats the same choice for the NumeroRP/NumeroRF field.
		String RPouRF = tipoArquivoUpperCase.equalsIgnoreCase("RAS") ? "RP"
				: "RF";
		Element registro = xml.put(raiz, RPouRF);
		adicionaInfosDeCapaIniRP_RFIni(registro);
		Element operacoes = xml.put(registro, "RelacaoOperacoes");
		adicionaInfosDeRP_RFIni(operacoes);
	}

	/**
	 * Reads section "TYPE_n" and writes eight header fields in a fixed order. Each absent key
	 * becomes an empty string, so every field element is still written.
	 */
	private void adicionaInfosDeCapaIniDeRegistro(Element registro) {
		Section sectionInfoRegistro = wini.get(tipoArquivoUpperCase.concat("_")
				.concat(String.valueOf(numero_registro)));
		String numeroRegistro = sectionInfoRegistro.get("num") != null ? sectionInfoRegistro
				.get("num") : "";
		String CPFAdquirente = sectionInfoRegistro.get("cnpj_vend") != null ? sectionInfoRegistro
				.get("cnpj_vend") : "";
		String nomeVendedor = sectionInfoRegistro.get("nome_adqu") != null ? sectionInfoRegistro
				.get("nome_adqu") : "";
		String enderecoVendedor = sectionInfoRegistro.get("end_adqu") != null ? sectionInfoRegistro
				.get("end_adqu") : "";
		String paisVendedor = sectionInfoRegistro.get("cod_pais_adqu") != null ? sectionInfoRegistro
				.get("cod_pais_adqu") : "";
		String moeda = sectionInfoRegistro.get("cod_moeda") != null ? sectionInfoRegistro
				.get("cod_moeda") : "";
		String NIFVendedor = sectionInfoRegistro.get("nif_adqu") != null ? sectionInfoRegistro
				.get("nif_adqu") : "";
		String textComplemento = sectionInfoRegistro.get("txt_comp") != null ? sectionInfoRegistro
				.get("txt_comp") : "";

		xml.addValueToElement(registro,
				xml.put("Codigo".concat(tipoArquivoUpperCase), numeroRegistro));
		xml.addValueToElement(registro,
				xml.put("CPFAdquirente", CPFAdquirente));
		xml.addValueToElement(registro,
				xml.put("NomeVendedor", nomeVendedor));
		xml.addValueToElement(registro,
				xml.put("EnderecoVendedor", enderecoVendedor));
		xml.addValueToElement(registro,
				xml.put("PaisVendedor", paisVendedor));
		xml.addValueToElement(registro,
				xml.put("Moeda", moeda));
		xml.addValueToElement(registro,
				xml.put("NIF", NIFVendedor));
		xml.addValueToElement(registro,
				xml.put("TextoComplemento", textComplemento));
	}

	/**
	 * Header for an addendum: reads only "num" and "cnpj_vend" from section "ADT_n", and each
	 * defaults to an empty string.
	 */
	private void adicionaInfosDeCapaIniDeAditivo(Element registro) {
		Section sectionInfoRegistro = wini.get("ADT_".concat(String
				.valueOf(numero_registro)));
		String numeroRegistro = sectionInfoRegistro.get("num") != null ? sectionInfoRegistro
				.get("num") : "";
		String CPFAdquirente = sectionInfoRegistro.get("cnpj_vend") != null ? sectionInfoRegistro
				.get("cnpj_vend") : "";
		xml.addValueToElement(registro,
				xml.put("Codigo".concat(tipoArquivoUpperCase), numeroRegistro));
		xml.addValueToElement(registro,
				xml.put("CPFAdquirente", CPFAdquirente));
	}

	/**
	 * The entry count comes from key qtde_nbs in the header section, while each entry's data sits
	 * in the "_NBS" section under keys ending in the entry number; for example, entry 2 reads
	 * nbs_2, dt_ini_2 and valor_2. If qtde_nbs, qtde_enq_N, quant_mt_di_N or quant_mt_re_N is
	 * missing, Integer.valueOf throws NumberFormatException.
	 */
	private void adicionaNbsIni(Element nbs) {

		int qtd_nbs = Integer.valueOf(wini.get(tipoArquivoUpperCase.concat("_")
				.concat(String.valueOf(numero_registro)), "qtde_nbs"));
		Section sectionNbs = wini.get(tipoArquivoUpperCase.concat("_").concat(
				String.valueOf(numero_registro).concat("_NBS")));
		while (contador_nbs <= qtd_nbs) {
			String codigoNbs = sectionNbs.get("nbs_".concat(String
					.valueOf(contador_nbs))) != null ? sectionNbs.get("nbs_"
					.concat(String.valueOf(contador_nbs))) : "";
			String dataInicio = sectionNbs.get("dt_ini_".concat(String
					.valueOf(contador_nbs))) != null ? sectionNbs.get("dt_ini_"
					.concat(String.valueOf(contador_nbs))) : "";
			String dataConclusao = sectionNbs.get("dt_conc_".concat(String
					.valueOf(contador_nbs))) != null ? sectionNbs
					.get("dt_conc_".concat(String.valueOf(contador_nbs))) : "";
			String paisDestino = sectionNbs.get("cod_pais_".concat(String
					.valueOf(contador_nbs))) != null ? sectionNbs
					.get("cod_pais_".concat(String.valueOf(contador_nbs)))
					: "";
			String modo = sectionNbs.get("modo_prest_".concat(String
					.valueOf(contador_nbs))) != null ? sectionNbs
					.get("modo_prest_".concat(String.valueOf(contador_nbs)))
					: "";
			String valor = sectionNbs.get("valor_".concat(String
					.valueOf(contador_nbs))) != null ? sectionNbs.get("valor_"
					.concat(String.valueOf(contador_nbs))) : "";
			// A value with no decimal comma gets ",00" appended: "1500" becomes "1500,00", while
			// "1500,5" is left as is. An absent value becomes ",00".
			if (valor.indexOf(",") == -1)
				valor = valor.concat(",00");

			Element nbsAtual = xml.put(nbs, "NBS");
			xml.addValueToElement(nbsAtual, xml.put("CodigoNbs", codigoNbs));
			xml.addValueToElement(nbsAtual, xml.put("DataInicio", dataInicio));
			xml.addValueToElement(nbsAtual, xml.put("DataConclusao",
					dataConclusao));
			xml.addValueToElement(nbsAtual, xml.put("PaisDestino", paisDestino));
			xml.addValueToElement(nbsAtual, xml.put("Modo", modo));
			xml.addValueToElement(nbsAtual, xml.put("Valor", valor));

			// The enquadramento and RE/DI groups are added only when their counts are positive, so
			// an NBS with zero counts has no such child elements.
			int qtd_enq = Integer.valueOf(sectionNbs.get("qtde_enq_"
					.concat(String.valueOf(contador_nbs))));
			if (qtd_enq > 0) {
				Element enquadramentos = xml.put(nbsAtual,
						"RelacaoEnquadramentos");
				adicionaEnqIni(enquadramentos, sectionNbs);
			}

			int qtd_di = Integer.valueOf(sectionNbs.get("quant_mt_di_"
					.concat(String.valueOf(contador_nbs))));
			int qtd_re = Integer.valueOf(sectionNbs.get("quant_mt_re_"
					.concat(String.valueOf(contador_nbs))));
			if (qtd_di > 0 || qtd_re > 0) {
				Element RelacaoREeDI = xml
						.put(nbsAtual, "RelacaoREeDI");
				adicionaREeDI(RelacaoREeDI, qtd_di, qtd_re, sectionNbs);
			}

			// Reset before moving to the next NBS so that its enquadramento, DI and RE keys are
			// read from suffix _1 again.
			contador_enq = 1;
			contador_re = 1;
			contador_di = 1;
			contador_nbs++;
		}
	}

	/**
	 * Walks the entries the same way as adicionaNbsIni, but over the "ADT_n" and "ADT_n_NBS"
	 * sections, and takes entry values as read with no empty-string default.
	 */
	private void adicionaAditivoIni(Element nbs) {
		Section sectionNbs = wini.get("ADT_".concat(String
				.valueOf(numero_registro).concat("_NBS")));
		int qtd_nbs = Integer.valueOf(wini.get(
				"ADT_".concat(String.valueOf(numero_registro)), "qtde_nbs"));
		while (contador_nbs <= qtd_nbs) {
			String codigoNbs = sectionNbs.get("nbs_".concat(String
					.valueOf(contador_nbs)));
			String dataInicio = sectionNbs.get("dt_ini_".concat(String
					.valueOf(contador_nbs)));
			String dataConclusao = sectionNbs.get("dt_conc_".concat(String
					.valueOf(contador_nbs)));
			String paisDestino = sectionNbs.get("cod_pais_".concat(String
					.valueOf(contador_nbs)));
			String modo = sectionNbs.get("modo_prest_".concat(String
					.valueOf(contador_nbs)));
			String valor = sectionNbs.get("valor_".concat(String
					.valueOf(contador_nbs)));
			if (valor.indexOf(",") == -1)
				valor = valor.concat(",00");

			Element nbsAtual = xml.put(nbs, "NBS");
			xml.addValueToElement(nbsAtual, xml.put("CodigoNbs", codigoNbs));
			xml.addValueToElement(nbsAtual, xml.put("DataInicio", dataInicio));
			xml.addValueToElement(nbsAtual, xml.put("DataConclusao",
					dataConclusao));
			xml.addValueToElement(nbsAtual, xml.put("PaisDestino", paisDestino));
			xml.addValueToElement(nbsAtual, xml.put("Modo", modo));
			xml.addValueToElement(nbsAtual, xml.put("Valor", valor));

			int qtd_enq = Integer.valueOf(sectionNbs.get("qtde_enq_"
					.concat(String.valueOf(contador_nbs))));
			if (qtd_enq > 0) {
				Element enquadramentos = xml.put(nbsAtual,
						"RelacaoEnquadramentos");
				adicionaEnqIni(enquadramentos, sectionNbs);
			}

			int qtd_di = Integer.valueOf(sectionNbs.get("quant_mt_di_"
					.concat(String.valueOf(contador_nbs))));
			int qtd_re = Integer.valueOf(sectionNbs.get("quant_mt_re_"
					.concat(String.valueOf(contador_nbs))));
			if (qtd_di > 0 || qtd_re > 0) {
				Element RelacaoREeDI = xml
						.put(nbsAtual, "RelacaoREeDI");
				adicionaREeDI(RelacaoREeDI, qtd_di, qtd_re, sectionNbs);
			}

			contador_enq = 1;
			contador_re = 1;
			contador_di = 1;
			contador_nbs++;
		}
	}

	/**
	 * Collects enq_N_M for M from 1 to qtde_enq_N, where N is the current contador_nbs; for the
	 * second NBS these are enq_2_1, enq_2_2 and so on. The codes are sorted as strings before
	 * output, so "10" comes before "9".
	 */
	private void adicionaEnqIni(Element enquadramentos, Section sectionNbs) {
		int qtd_enq = Integer.valueOf(sectionNbs.get("qtde_enq_".concat(String
				.valueOf(contador_nbs))));
		List<String> list = new ArrayList<>();
		while (contador_enq <= qtd_enq) {
			String enq = sectionNbs.get("enq_".concat(String
					.valueOf(contador_nbs).concat("_")
					.concat(String.valueOf(contador_enq)))) != null ? sectionNbs
					.get("enq_".concat(String.valueOf(contador_nbs)
							.concat("_").concat(String.valueOf(contador_enq))))
					: "";
			list.add(enq);
			contador_enq++;
		}

		Collections.sort(list);
		for (String valor : list) {
			Element cadaEnquadramento = xml.put(enquadramentos, "Enquadramento");
			xml.addValueToElement(cadaEnquadramento, xml.put("Codigo", valor));
		}
	}

	/**
	 * Builds the DI list from mt_num_di_N_M and the RE list from mt_num_re_N_M, each sorted as
	 * strings. RelacaoDI and RelacaoRE are always both created, so a call with only REs still
	 * writes an empty RelacaoDI.
	 */
	private void adicionaREeDI(Element REeDI, int qtd_di, int qtd_re,
			Section sectionNbs) {
		List<String> list = new ArrayList<>();
		while (contador_di <= qtd_di) {
			String numeroDI = sectionNbs.get("mt_num_di_".concat(
					String.valueOf(contador_nbs)).concat("_")
					.concat(String.valueOf(contador_di))) != null ? sectionNbs
					.get("mt_num_di_".concat(String.valueOf(contador_nbs))
							.concat("_").concat(String.valueOf(contador_di))) : "";
			list.add(numeroDI);
			contador_di++;
		}

		Collections.sort(list);
		Element DI = xml.put(REeDI, "RelacaoDI");
		for (String valor : list) {
			xml.addValueToElement(DI, xml.put("NumeroDI", valor));
		}

		list = new ArrayList<>();
		while (contador_re <= qtd_re) {
			String numeroRE = sectionNbs.get("mt_num_re_".concat(
					String.valueOf(contador_nbs)).concat("_")
					.concat(String.valueOf(contador_re))) != null ? sectionNbs
					.get("mt_num_re_".concat(String.valueOf(contador_nbs))
							.concat("_").concat(String.valueOf(contador_re))) : "";
			list.add(numeroRE);
			contador_re++;
		}

		Collections.sort(list);
		Element RE = xml.put(REeDI, "RelacaoRE");
		for (String valor : list) {
			xml.addValueToElement(RE, xml.put("NumeroRE", valor));
		}
	}

	/**
	 * Reads section "FAT_n". The key for the registration number depends on the type in lower
	 * case; for example, type "RAS" reads num_ras.
	 */
	private void adicionaInfosDeCapaIniRP_RFIni(Element registro) {
		Section sectionALer = wini.get("FAT_".concat(String
				.valueOf(numero_registro)));

		String num_registro = sectionALer.get("num_".concat(tipoArquivoUpperCase
				.toLowerCase())) != null ? sectionALer.get("num_"
				.concat(tipoArquivoUpperCase.toLowerCase())) : "";
		String cod_fat = sectionALer.get("cod_fat") != null ? sectionALer
				.get("cod_fat") : "";
		String cod_fat_sisc = sectionALer.get("cod_fat_sisc") != null ? sectionALer
				.get("cod_fat_sisc") : "";
		String tipoDeFatura = tipoArquivoUpperCase.equalsIgnoreCase("RAS") ? "RP"
				: "RF";

		xml.addValueToElement(registro, xml.put(
				"Codigo".concat(tipoArquivoUpperCase), num_registro));
		xml.addValueToElement(registro, xml.put("Numero".concat(tipoDeFatura),
				cod_fat_sisc));
		xml.addValueToElement(registro, xml.put("NumeroDocumento", cod_fat));
	}
	
	/**
	 * Writes one Operacao for each entry up to quant_nbs, reading the keys nbs_N, id_nbs_N,
	 * valor_fat_N and valor_ext_N, while every operation shares the same data_fat. Both amounts
	 * get ",00" when they have no comma, and a missing quant_nbs makes parseInt throw
	 * NumberFormatException.
	 */
	private void adicionaInfosDeRP_RFIni(Element element) {
		Section sectionALer = wini.get("FAT_".concat(String
				.valueOf(numero_registro)));
		int qtd_nbs = Integer.parseInt(sectionALer.get("quant_nbs"));
		while (contador_nbs <= qtd_nbs) {
			Element operacaoAtual = xml.put(element,"Operacao");
			
			String nbs = sectionALer.get("nbs_".concat(String.valueOf(contador_nbs))) != null ? sectionALer.get("nbs_".concat(String.valueOf(contador_nbs))) : "";
			String id_nbs = sectionALer.get("id_nbs_".concat(String.valueOf(contador_nbs))) != null ? sectionALer.get("id_nbs_".concat(String.valueOf(contador_nbs))) : "";
			String data = sectionALer.get("data_fat") != null ? sectionALer.get("data_fat") : "";
			String valor_fat = sectionALer.get("valor_fat_".concat(String.valueOf(contador_nbs))) != null ? sectionALer.get("valor_fat_".concat(String.valueOf(contador_nbs))) : "";
			String valor_ext = sectionALer.get("valor_ext_".concat(String.valueOf(contador_nbs))) != null ? sectionALer.get("valor_ext_".concat(String.valueOf(contador_nbs))) : "";
			if(valor_fat.indexOf(",") == -1)
				valor_fat = valor_fat.concat(",00");
			if(valor_ext.indexOf(",") == -1)
				valor_ext = valor_ext.concat(",00");
			
			xml.addValueToElement(operacaoAtual, xml.put("Nbs", nbs));
			xml.addValueToElement(operacaoAtual, xml.put("IdNbs", id_nbs));
			xml.addValueToElement(operacaoAtual, xml.put("DataCriacao", data));
			xml.addValueToElement(operacaoAtual, xml.put("ValorPago", valor_fat));
			xml.addValueToElement(operacaoAtual, xml.put("ValorPagoComRecursosNoExterior", valor_ext));
			contador_nbs++;
		}
	}
}
