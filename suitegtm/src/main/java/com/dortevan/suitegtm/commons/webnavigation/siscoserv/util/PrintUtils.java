/*
 * Prints a list of actions to standard output, one block per action, showing its method, its
 * action and each parameter as key: value(type).
 */
package com.dortevan.suitegtm.commons.webnavigation.siscoserv.util;

import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.AbstractAction;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.AbstractParam;
import com.dortevan.suitegtm.commons.webnavigation.siscoserv.core.Post;

import java.util.List;

public class PrintUtils {

	public static void printaAcoes(List<AbstractAction> actions) {
		if (actions == null)
			return;
			
		Post post;
		for (AbstractAction a : actions) {
			// Each element is cast to Post to reach its parameters, so any other action type
			// throws ClassCastException. A null list prints nothing.
			post = (Post) a;
			System.out.print(a.getMethod() + " (");
			System.out.println(a.getAction() + ")");
			List<AbstractParam> params = post.getParams();
			for (AbstractParam ap : params) {
				System.out.print(ap.getKey() + ": "
						+ ap.getValue() + "(" + ap.getType() + ") , ");
			}
			System.out.println("\n");
		}			

	}
}
