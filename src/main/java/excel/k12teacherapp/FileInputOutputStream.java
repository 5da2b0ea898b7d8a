/*
 * Holds an input path, an output path and an int index, each set once by the constructor.
 */
package excel.k12teacherapp;

public class FileInputOutputStream {
	String  			inFile;
	String				outFile;
	int        			index;
	
	public FileInputOutputStream(String inFile, String outFile, int index){
		this.inFile = inFile;
		this.outFile = outFile;
		this.index = index;
	}
}
