/*
 * Holds a process-wide show-dialog flag, true by default, behind static accessors, and lazily
 * creates one shared instance under the class lock.
 */
package com.dortevan.suitegtm.importit.siscomexweb.action.configuration;

public class ExibeDialog{

	
	private static ExibeDialog uniqueInstance;
	/**
	 * Static, so reading or changing it does not need getInstance.
	 */
	static boolean exibeDialog = true;
	
	public static synchronized ExibeDialog getInstance(){
		
		if(uniqueInstance==null){
			
			uniqueInstance = new ExibeDialog();
		}
		
		return uniqueInstance;
	}
	
	public static boolean getExibeDialog()
	{
		return exibeDialog;
	}
	
	public static void setExibeDialog(boolean parametroExibeDialog)
	{
		exibeDialog = parametroExibeDialog;
	}
	
}
