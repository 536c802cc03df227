/*
 * Builds web client options from an INI file and an optional certificate document, then registers
 * them under this action's web client instance name through WebClient.configureInstance.
 */
package com.dortevan.suitegtm.commons.webnavigation.due.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.IniWebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.impl.LegacySoftwayCryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.due.context.WebContext;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;

import org.apache.commons.lang3.StringUtils;

public class SetupWebClientFromIniAction extends AbstractWebConfigurationAction<WebContext> {

	private String iniFilePath;
	private String document;

	public SetupWebClientFromIniAction(final String iniFilePath, final String document) {
		this.iniFilePath = iniFilePath;
		this.document = document;
	}

	@Override
	protected int doConfigurationAction(final WebContext navigationContext) throws EnvironmentConfigurationException {
	    IniWebClientOptions options = new IniWebClientOptions(new LegacySoftwayCryptoStrategy());
	    // These defaults are set before loading, so matching keys in the INI section override
	    // them.
	    options.setUseLaxRedirectStrategy(true);
	    options.setLoadClientCertificatesFromOS(true);
	    options.setAcceptAnyServerCertificate(false);
		// Loading can write back to the INI file. A key the crypto strategy flags that is stored
		// without the crypto{...} wrapper is encoded and saved in wrapped form.
		options.loadFromIni(iniFilePath);

		// certificado selecionado a partir da interface
		if (StringUtils.isNotEmpty(document)) {
			options.setCertificateSelected(true);
			options.setCertificate(document);
		}

		WebClient.configureInstance(getWebClientInstanceName(), options);
		return 0;
	}

}
