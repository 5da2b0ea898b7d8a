/*
 * Callback that receives the downloader's final result string when its work completes.
 */
package excel.k12teacherapp;

public interface DownloadFileInterface
{
	
	public void xmlData(String xmlData);

}
