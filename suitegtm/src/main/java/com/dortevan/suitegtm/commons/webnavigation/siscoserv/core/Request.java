/*
 * Holds a target URL with its ordered actions, and turns parameter lists into form fields.
 * getParams walks the list in order and adds one pair for each parameter whose type string equals
 * dynamic, fixed or onPage, ignoring case. Parameters of any other type are dropped. Pairs keep
 * the input order, and duplicate keys are all kept.
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.core;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.nodes.Document;

public class Request
{
	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String FILE = "FILE";
	
	private String url;
	
	private List<AbstractAction> actions;
	
	public Request(String url, List<AbstractAction> actions)
	{
		this.url = url;
		this.actions = actions;
	}
	
	/**
	 * Monta os pares chave/valor dos parâmetros; os do tipo onPage sem valor
	 * são lidos do documento (por id ou pelo input de mesmo nome).
	 */
	public static List<NameValuePair> getParams(List<AbstractParam> params, Document document) throws UnsupportedEncodingException
	{
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		
		// A null list gives an empty result rather than an exception.
		if(params != null)
		{
			for(AbstractParam abstractParam : params)
			{
				// The choice is made on the type string, not the runtime class, so the cast below
				// needs the two to agree.
				if(Dynamic.DYNAMIC.equalsIgnoreCase(abstractParam.getType()))
				{
					Dynamic dynamic = (Dynamic) abstractParam;
					parameters.add(new BasicNameValuePair(dynamic.getKey(), dynamic.getValue()));
				}
				
				if(Fixed.FIXED.equalsIgnoreCase(abstractParam.getType()))
				{
					Fixed fixed = (Fixed) abstractParam;
					parameters.add(new BasicNameValuePair(fixed.getKey(), fixed.getValue()));
				}
				
				if(OnPage.ON_PAGE.equalsIgnoreCase(abstractParam.getType()))
				{
					OnPage onPage  = (OnPage) abstractParam;
					
					String defaultValue = onPage.getValue();
					
					// The page is read only when the configured value is null or empty; a
					// non-empty value always wins.
					if(StringUtils.isEmpty(defaultValue))
					{
						
						try
						{
							// With no document the value becomes empty. If no element has this id,
							// getElementById returns null and attr throws. The catch then leaves
							// defaultValue as it was.
							defaultValue = document != null ? document.getElementById(abstractParam.getKey()).attr("value") : "";
						}
						catch(Exception e)
						{
							// nao precisa tratar
						}
						
						try
						{
							// The name lookup runs only when the id lookup found nothing or an
							// empty value. For key "cpf" it selects input[name=cpf] and returns
							// the value of the first match that has one, or an empty string when
							// none does.
							if(StringUtils.isEmpty(defaultValue))
							{
								defaultValue = document != null ? document.select("input[name=" + abstractParam.getKey() + "]").
										attr("value") : "";
							}
						}
						catch(Exception e)
						{
							// nao precisa tratar
						}
					}
					
					// The pair is added even when both lookups fail, so its value can be empty or
					// null.
					parameters.add(new BasicNameValuePair(onPage.getKey(), defaultValue));
				}
			}
		}
		
		return parameters;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<AbstractAction> getActions() {
		return actions;
	}

	public void setActions(List<AbstractAction> actions) {
		this.actions = actions;
	}

}
