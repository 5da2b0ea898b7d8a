/*
 * Holds one listed file's absolute path and whether its checkbox is ticked.
 */
package excel.filebrowser;

public class FileMeta {

	String filePath;
	boolean selectedStatus;

}
