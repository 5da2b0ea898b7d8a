package excel.k12teacherapp;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Two append-only text files under <external storage>/myClass/LogTraces. Each is resolved on first use and
 * then cached in a static field.
 */
public class LogFile {

	private static File logFile;
	private static File timeLogFile;			

	/*Spawn an asynctask to write to log file, in order to avoid blocking
	 * the UI thread
	 * */
	public void writeFile(String aString){
		// Each call starts a new AsyncTask. Default execute runs tasks one at a time, so lines are
		// written in call order.
		Logoperations aLogoperations = new Logoperations();
		aLogoperations.execute(aString);
	}
	
	public void writeTestInputsToFile(String aString){
		
	}
	
	public void writeTestTimeLog(String aString){
		TimeLogoperations aLogoperations = new TimeLogoperations();
		aLogoperations.execute(aString);
	}

	/*AsyncTask to write to time log file, in order to avoid blocking
	 * the UI thread
	 * */
	private class TimeLogoperations extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			BufferedWriter writer;  
			try {
				if(null == timeLogFile){
					getTimeLogDirectory();
				}				
				// Opens in append mode and closes after each line, so nothing stays buffered
				// between calls.
				writer = new BufferedWriter(new FileWriter(timeLogFile,true)); 
				writer.append(params[0]);  
				writer.newLine();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return null;
		}
		
	}
	
	/*AsyncTask to write to text file, in order to avoid blocking
	 * the UI thread
	 * */
	private class Logoperations extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {
			BufferedWriter writer;  
			try {
				if(null == logFile){
					getLogDirectory();
				}				
				// Opens in append mode and closes after each line, so nothing stays buffered
				// between calls.
				writer = new BufferedWriter(new FileWriter(logFile,true)); 
				writer.append(params[0]);  
				writer.newLine();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}			
			return null;
		}
		
	}
	
	/*Method to create log file inside <external storage>/myClass/LogTraces folder */
	private static void getLogDirectory(){
		// Failures here are only printed. logFile is still set, so a later write fails with an
		// IOException that doInBackground catches.
		String appPath = Environment.getExternalStorageDirectory().toString();
		File appDir = new File(appPath + "/myClass");
		if(!appDir.isDirectory())
			appDir.mkdirs();
		
		File logPath = new File(appDir, "LogTraces");
		if(!logPath.isDirectory()){
			logPath.mkdir();
		}
		
		logFile = new File(logPath.getAbsolutePath()+"/","log.txt");
		if (!logFile.exists()){
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/*Method to create time log file inside <external storage>/myClass/LogTraces folder */
	private static void getTimeLogDirectory(){
		String appPath = Environment.getExternalStorageDirectory().toString();
		File appDir = new File(appPath + "/myClass");
		if(!appDir.isDirectory())
			appDir.mkdirs();
		
		File logPath = new File(appDir, "LogTraces");
		if(!logPath.isDirectory()){
			logPath.mkdir();
		}
		
		timeLogFile = new File(logPath.getAbsolutePath()+"/","timeLog.txt");
		if (!timeLogFile.exists()){
			try {
				timeLogFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on the calling thread. It truncates only log.txt, not timeLog.txt, and leaves the CSV
	 * header "Request-Type,TimeTaken" as its first line.
	 */
	public static void clearLog(){
		if(null == logFile){		    
			getLogDirectory();
		}
		if(null != logFile){
			BufferedWriter writer;  
			try {
				writer = new BufferedWriter(new FileWriter(logFile,false)); 
				writer.append("Request-Type,TimeTaken");  
				writer.newLine();
				writer.close();	
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}
}
