/*
 * Manual entry point that passes a hard-coded local XML file path to LiXmlObject and calls
 * getObject.
 */
package com.dortevan.suitegtm.xmlconversion.test;

import com.dortevan.suitegtm.xmlconversion.li.LiXmlObject;

public class Test {

	public static void main(String[] args) throws Exception {
		
		String path = "C:\\Users\\sampleuser\\Desktop\\EST_PROPRIA_LI_PS1620111_2301201510391239.xml";
		
		LiXmlObject liXmlObject = new LiXmlObject(path);
		// The cast throws ClassCastException if getObject returns any other type.
		liXmlObject = (LiXmlObject) liXmlObject.getObject();

	}

}
