/*
 * Shares one Handler across activities through one instance created when the class loads, and
 * getHandler returns the handler stored most recently, or null if none was stored.
 */
package excel.k12teacherapp;

import android.os.Handler;

/*Singleton class to share handler object between activity*/
public class HandlerManagerSingleton {
	private static HandlerManagerSingleton singleInstance = new HandlerManagerSingleton();
	private Handler handler;

	private HandlerManagerSingleton(){}
	
	public static HandlerManagerSingleton getInstance(Handler aHandler){
		
		if( null == singleInstance){
			singleInstance = new HandlerManagerSingleton();
		}
		
		// A null argument leaves the stored handler unchanged, so getInstance(null) only reads it.
		if(null != aHandler){
			singleInstance.handler = aHandler;			
		}
		
		return singleInstance;
	}
	
	public Handler getHandler(){
		return handler;	
	}
	
}
