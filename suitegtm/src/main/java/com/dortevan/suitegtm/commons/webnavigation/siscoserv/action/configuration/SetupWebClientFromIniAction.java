/*
 * Configures the shared WebClient instance for this context. If one already exists and its options
 * have a certificate selected, it is configured again under this action's instance name with those
 * same options; if one exists without a selected certificate, nothing changes. Otherwise new
 * options are read from the INI at iniFilePath using the legacy crypto strategy, with lax
 * redirects, client certificates loaded from the operating system and server certificates not
 * accepted blindly.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.action.configuration;

import com.dortevan.suitegtm.commons.webnavigation.action.AbstractWebConfigurationAction;
import com.dortevan.suitegtm.commons.webnavigation.client.WebClient;
import com.dortevan.suitegtm.commons.webnavigation.client.options.IniWebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.client.options.WebClientOptions;
import com.dortevan.suitegtm.commons.webnavigation.client.options.strategy.impl.LegacySoftwayCryptoStrategy;
import com.dortevan.suitegtm.commons.webnavigation.exception.EnvironmentConfigurationException;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.context.WebContext;

public class SetupWebClientFromIniAction extends AbstractWebConfigurationAction<WebContext> {

  /**
   * Used only when no WebClient instance exists yet.
   */
  private String iniFilePath;

  public SetupWebClientFromIniAction(String iniFilePath) {
    this.iniFilePath = iniFilePath;
  }

  @Override
  protected int doConfigurationAction(WebContext navigationContext) throws EnvironmentConfigurationException {
  	// Reusing the earlier options keeps a certificate already chosen instead of reloading the INI.
  	if (WebClient.getInstance() != null) {
  		WebClientOptions optionsPreviamenteUsadas = WebClient.getInstance().getOptions();
  		if (optionsPreviamenteUsadas.isCertificateSelected()) {
  			WebClient.configureInstance(getWebClientInstanceName(), optionsPreviamenteUsadas);
  		}
  	}
  	else {
  		IniWebClientOptions options = new IniWebClientOptions(new LegacySoftwayCryptoStrategy());
      options.setUseLaxRedirectStrategy(true);
      options.setLoadClientCertificatesFromOS(true);
      options.setAcceptAnyServerCertificate(false);
      // The flags above are set before the INI is loaded.
      options.loadFromIni(iniFilePath);
      WebClient.configureInstance(getWebClientInstanceName(), options);
  	}
    return 0;
  }

}
