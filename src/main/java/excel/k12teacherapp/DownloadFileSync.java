/*
 * Downloads a zip file over HTTP, unpacks it, and returns the manifest XML found in the unpacked
 * folder. downloadUrl reads a url, folder name, file name and overwrite flag from a JSONArray,
 * then takes one of two paths. When external storage is not mounted, it saves into the app's
 * private files directory and calls Extract1. Otherwise it saves under external storage and calls
 * Extract. The ZIP_FILE_NAME field carries the file name from downloadUrl to both extract methods
 * and the manifest paths, so it must be set before either runs; results are the strings "false",
 * "File Exists", "true", or the manifest wrapped in FromDownloader tags.
 */
package excel.k12teacherapp;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class DownloadFileSync
{
	/**
	 * Context used for the private files directory and for opening private output files; set once
	 * by the constructor.
	 */
	private Context mCtx;

	/**
	 * Root of external storage as a string, e.g. /storage/emulated/0; the external-storage branch
	 * and its manifest path are built from it.
	 */
	private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();

	/**
	 * Folder that Extract creates and unpacks into, one subfolder per zip name without its
	 * extension.
	 */
	private static final String EXTRACTED_FOLDER_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + ".SarasRepository" + File.separator + ".Extracted";
	private static final String INTERNAL_EXTRACTED_FOLDER_PATH = Environment.getDataDirectory()
			+ File.separator + ".SarasRepository" + File.separator + ".Extracted";
	/**
	 * Folder under the data directory that Extract1 creates or deletes before unpacking; the
	 * unpacked files themselves go under getFilesDir().
	 */
	private static final String INTERNAL_PATH = Environment.getDataDirectory() + File.separator
			+ ".SarasRepository" + File.separator + ".Extracted";
	/**
	 * Folder Extract reads the zip named ZIP_FILE_NAME from.
	 */
	private static final String DOWNLOADED_FOLDER_PATH = Environment.getExternalStorageDirectory()
			+ File.separator + ".SarasRepository" + File.separator + ".Downloads";
	private static final String INTERNAL_DOWNLOADED_FOLDER_PATH = Environment.getDataDirectory()
			+ File.separator + ".SarasRepository" + File.separator + ".Downloads";

	private String TAG = "DownloadeFile";

	/**
	 * Name of the zip being handled, set by downloadUrl and read by Extract, Extract1 and the
	 * manifest path code; empty until the first download.
	 */
	private String ZIP_FILE_NAME = "";

	public DownloadFileSync(Context ctx)
	{
		mCtx = ctx;
	}

	
	protected void onPostExecute(String result) {
			}

	
	protected void onProgressUpdate(Integer... progress) {
				}

	
	/**
	 * Calls downloadUrl once per JSONArray in order and returns only the last result; with no
	 * arguments it returns null.
	 */
	protected String doInBackground(JSONArray... args) {
		String result = null;

		int count = args.length;
		Log.d(TAG,"count :: " +count);
		for (int i = 0; i < count; i++) {
			Log.i(TAG, "args[" + i + "]");
			result = downloadUrl(args[i]);
		}
		return result;
	}

	/**
	 * Expects index 0 url, 1 folder name, 2 file name, 3 overwrite flag; a missing index makes
	 * getString throw JSONException and the method returns "false" before any download.
	 */
	public String downloadUrl(JSONArray args) {
		String fileUrl = null;
		String folderName = null;
		String fileName = null;
		String overwrite = null;
		try {
			Log.d(TAG,"args.getString(0) :: "+args.getString(0));
			Log.d(TAG,"args.getString(1) :: "+args.getString(1));
			Log.d(TAG,"args.getString(2) :: "+args.getString(2));
			Log.d(TAG,"args.getString(3) :: "+args.getString(3));
			Log.d(TAG, "fileUrl :: "+args.getString(0)+" == 22/09228912-439D-436B-8E76-B1DCF8066904.zip");
			fileUrl = args.getString(0);
			Log.d("DownloaderPlugin", "fileUrl :: "+args.getString(0)+" == 22/09228912-439D-436B-8E76-B1DCF8066904.zip");
			folderName = args.getString(1);
			fileName = args.getString(2);
			overwrite = args.getString(3);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return "false";
		}
		Log.d("DownloaderPlugin", "inside downloadUrl ");
		try {
			System.out.println("*** Download starts*** " );
			String manifestpath;
			InputStream input = null;
			BufferedInputStream in1 = null;
			FileOutputStream output = null;
			int count;
			// Set before either branch so the extract methods and manifest paths see this
			// download's name.
			ZIP_FILE_NAME = fileName;
			byte[] buffer;
			// Only the MEDIA_MOUNTED state counts as present; any other state, such as read-only
			// or removed, takes the internal-storage branch.
			Boolean SD_CARD_PRESENT = Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED);
			Log.d("SDCARD", "Status before if ::" + SD_CARD_PRESENT.toString());
			if (SD_CARD_PRESENT == false) {
				System.out.println("SD Card Absent.......................................");
				Log.d("SDCARD", "Absent.......................................");
				// The private files directory is created if missing before the existence check
				// below.
				File createFolder = mCtx.getFilesDir();
				if (!createFolder.exists()) {
					System.out.println("See dir :::::" + createFolder.getName().toString());
					createFolder.mkdirs();
				}
				File f = new File(mCtx.getFilesDir(), fileName);

				// Only the exact string "false" keeps an existing file; any other value, e.g.
				// "true" or "no", downloads again and overwrites it.
				if (overwrite.equals("false") && f.exists()) {
					Log.d("DownloaderPlugin", "File already exist ::" + f.getName().toString());
					return "File Exists";
				} else {
					// urlConnection1 is configured and connected here, while the bytes are read
					// through url2.openStream() below; urlConnection1 is disconnected in the
					// finally block.
					URL url2 = new URL(fileUrl);
					HttpURLConnection urlConnection1 = (HttpURLConnection) url2.openConnection();
					urlConnection1.setRequestMethod("GET");
					urlConnection1.setDoOutput(true);
					Log.d("DownloaderPlugin",
							"url2 to be connect is :: " + urlConnection1.getURL());
					urlConnection1.connect();
					Log.d("DownloaderPlugin", "download begining");
					Log.d("DownloaderPlugin", "download url:" + url2);

					try {
					input = new BufferedInputStream(url2.openStream());
					buffer = new byte[1024];
					try {
						Log.d("DownloaderPlugin", "Filename is :: " + fileName);

						// openFileOutput with MODE_PRIVATE writes to getFilesDir()/fileName, the
						// same file f checked above and the file Extract1 opens; a
						// FileNotFoundException is logged and rethrown to the outer IOException
						// handler.
						output = mCtx.openFileOutput(fileName, Context.MODE_PRIVATE);

					} catch (FileNotFoundException e) {
						e.printStackTrace();
						throw e;
					}
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while ((count = input.read(buffer)) > 0) {

						output.write(buffer, 0, count);
					}

					output.close();
					} finally {
						// closeQuietly ignores null streams and close errors, so it can follow the
						// earlier close and still releases the streams when the copy throws.
						IOUtils.closeQuietly(output);
						IOUtils.closeQuietly(input);
						urlConnection1.disconnect();
					}
				}
				Log.d("DownloaderPlugin", "Download complete in" + fileName);
				// Extract a zip file
				System.out.println("*** Download End*** " );
				System.out.println("*** Extracted Starts*** " );
				// Extract1 reports its own IOExceptions and returns normally, so a failed unpack
				// shows up only as a missing manifest, which makes the FileInputStream below throw
				// and the method return "false".
				Extract1(); 
				System.out.println("*** Extracted Ends*** " );
				// A zip named CategoryImages.zip, in any letter case, has no manifest read and
				// ends with "true" once unpacked.
				if((ZIP_FILE_NAME.equalsIgnoreCase("CategoryImages.zip")) == true)
				{
					return "true";
				}
				else
				{
				manifestpath = mCtx.getFilesDir() + "/"
						+ ZIP_FILE_NAME.replace(".zip", "") + "/" + ZIP_FILE_NAME + ".xml";
			
					System.out.println("inside Else manifestpath4 :: " + manifestpath);
					Log.i("Calendar", "manifestpath4 : " + manifestpath);

				// Removes every ".zip" so the repeated name loses its extension, e.g. file
				// Lesson.zip gives getFilesDir()/Lesson/Lesson.zip.xml above and
				// getFilesDir()/Lesson/Lesson.xml here.
				manifestpath = manifestpath.replace(".zip", "");
				System.out.println("inside Else manifestpath3 :: " + manifestpath);
				Log.i("Calendar", "manifestpath3 : " + manifestpath);

				File f1 = new File(manifestpath);
				// The buffer is sized from the file length, cast to int, and filled by a single
				// read call.
				byte[] buffer1 = new byte[(int) f1.length()];
				try {
					in1 = new BufferedInputStream(new FileInputStream(manifestpath));
					in1.read(buffer1);
				} finally {
					if (in1 != null)
						try {
							in1.close();
						} catch (IOException e) {
							e.printStackTrace();
							Log.d("DownloaderPlugin",
									"Exception while Extracting :::::::::::::::::::::::  "
											+ e.toString());
						}
				}
				System.out.println("*** read manifest end*** ");
				Log.d("DownloaderPlugin", "read manifest end in sdcard absent");

				// For Lesson.zip this wraps getFilesDir() + /Lesson/ in ExtractedDirectoryPath
				// tags, telling the caller where the unpacked files are.
				String extrativepath = "<ExtractedDirectoryPath>" + mCtx.getFilesDir() + "/"
						+ ZIP_FILE_NAME.replace(".zip", "") + "/"
						+ "</ExtractedDirectoryPath>";

				// The manifest bytes are decoded with the platform default charset and placed
				// before the path inside FromDownloader tags; this string is the normal success
				// result.
				String sd_path = "<FromDownloader>" + new String(buffer1) + extrativepath
						+ "</FromDownloader>";
				return sd_path;
				}

			} else {
				System.out.println("SD Card Present ////////////////////////");
				Log.d("SDCARD", "Present////////////////");
				// SDCARD_PATH already begins with a separator, so the path starts with two, e.g.
				// //storage/emulated/0/Books; java.io.File collapses the duplicate.
				String dirpath = File.separator + SDCARD_PATH + File.separator + folderName;
				Log.d("DownloaderPlugin", "DIRECTORY CALLED /sdcard/" + folderName + " created");
				File file = new File(dirpath);
				if (!file.exists()) {
					Log.d("DownloaderPlugin", "directory /sdcard/" + folderName + " created");
					file.mkdirs();
				}

				// f is both the file checked for overwrite and the output target of the copy
				// below.
				File f = new File(dirpath + fileName);

				if (overwrite.equals("false") && f.exists()) {
					Log.d("DownloaderPlugin", "File already exist");
					return "File Exists";
				} else {
					URL url2 = new URL(fileUrl);
					HttpURLConnection urlConnection1 = (HttpURLConnection) url2.openConnection();

					urlConnection1.setRequestMethod("GET");
					urlConnection1.setDoOutput(true);
					Log.d("DownloaderPlugin",
							"url2 to be connect is :: " + urlConnection1.getURL());
					urlConnection1.connect();
					Log.d("DownloaderPlugin", "download begining");
					Log.d("DownloaderPlugin", "download url:" + url2);

					try {
					input = new BufferedInputStream(url2.openStream());
					buffer = new byte[1024];
					// FileOutputStream replaces any existing content of f.
					output = new FileOutputStream(f);

					while ((count = input.read(buffer)) > 0) {

						output.write(buffer, 0, count);
					}

					output.close();
					} finally {
						IOUtils.closeQuietly(output);
						IOUtils.closeQuietly(input);
					}
				}
				Log.d("DownloaderPlugin", "Download complete in" + fileName);
				// Extract a zip file
				System.out.println("*** Download End*** " );
				System.out.println("*** Extracted Starts*** " );
				// Extract reads ZIP_FILE_NAME from DOWNLOADED_FOLDER_PATH and unpacks under
				// EXTRACTED_FOLDER_PATH; like Extract1 it swallows its IOExceptions.
				Extract();
				System.out.println("*** Extracted Ends*** " );
				System.out.println("*** read manifest starts*** " );
				if((ZIP_FILE_NAME.equalsIgnoreCase("CategoryImages.zip")) == true)
				{
					return "true";
				}
				else
				{
				Log.d("DownloaderPlugin", "inside else of sdcard");
				// For Lesson.zip this is separator + SDCARD_PATH +
				// /.SarasRepository/.Extracted/Lesson/Lesson.xml, the manifest inside the folder
				// Extract filled.
				manifestpath = File.separator + SDCARD_PATH + File.separator
						+ ".SarasRepository/.Extracted/" + ZIP_FILE_NAME.replace(".zip", "") + "/"
						+ ZIP_FILE_NAME.replace(".zip", "") + ".xml";
				Log.d("DownloaderPlugin", "manifestpath " + manifestpath);

				File f1 = new File(manifestpath);
				byte[] buffer1 = new byte[(int) f1.length()];
				try {
					in1 = new BufferedInputStream(new FileInputStream(manifestpath));
					in1.read(buffer1);
				} finally {
					if (in1 != null)
						try {
							in1.close();
						} catch (IOException e) {
							e.printStackTrace();
							Log.d("DownloaderPlugin",
									"Exception while Extracting :::::::::::::::::::::::  "
											+ e.toString());
						}
				}
				System.out.println("*** read manifest end*** ");
				Log.d("DownloaderPlugin", "read manifest end in sdcard present");

				// Points the caller at the external .Extracted/Lesson/ folder for Lesson.zip, the
				// folder the manifest was read from.
				String extrativepath = "<ExtractedDirectoryPath>" + File.separator + SDCARD_PATH
						+ File.separator + ".SarasRepository/.Extracted/"
						+ ZIP_FILE_NAME.replace(".zip", "") + "/" + "</ExtractedDirectoryPath>";

				String sd_path = "<FromDownloader>" + new String(buffer1) + extrativepath
						+ "</FromDownloader>";
				
				return sd_path;
				}
			}

		} catch (IOException exception) {
			// Network errors, a malformed URL, file write failures and a missing manifest all end
			// here with "false"; runtime exceptions are not caught.
			Log.d("DownloaderPlugin", "Error here :::::: " + exception);

			exception.printStackTrace();
			return "false";
		}
	}

	// Extracts the downloaded zip file into the app's internal files directory.

	private void Extract1() {
		// INTERNAL_PATH is created when missing and otherwise passed to delete(), which
		// java.io.File carries out only on an empty directory; entries are written under
		// getFilesDir(), not here.
		File internalFile = new File(INTERNAL_PATH);
		System.out.println("file in extract1 ::" + internalFile.getName().toString());
		if (!internalFile.exists()) {
			internalFile.mkdirs();
		} else {
			internalFile.delete();
		}

		/** Size of buffer */
		final int BUFFER_SIZE = 2048;

		try {

			// Same path openFileOutput wrote the download to.
			String fileName = mCtx.getFilesDir() + "/" + ZIP_FILE_NAME;

			/** Reading zip file */
			ZipInputStream zipInputStream = null;
			zipInputStream = new ZipInputStream(new FileInputStream(fileName));
			try {
			ZipEntry zipEntry = null;

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				// Each entry goes to getFilesDir()/zip name minus .zip/entry name with backslashes
				// turned into slashes, e.g. entry img\a.png of Lesson.zip lands at
				// getFilesDir()/Lesson/img/a.png.
				System.out.println("ZIP FILE NAME ::" + ZIP_FILE_NAME);
				System.out.println("************* Extracting::::::::: " + zipEntry.getName() + "...");
				// inner file name with complete directory path
				String innerFilePath2 = mCtx.getFilesDir().getPath() + File.separator
						+ ZIP_FILE_NAME.replace(".zip", "") + "/"
						+ zipEntry.getName().replace("\\", "/").replace("\\\\", "\\");
				System.out.println(
						"inner file name of inernal extracted Path ::" + innerFilePath2);

				String fileName2 = ZIP_FILE_NAME.replace(".zip", "") + "/"
						+ zipEntry.getName().replace("\\", "/").replace("\\\\", "\\");

				System.out.println("*** inner file name2 :::::::  " + fileName2);
				File innerFile2 = new File(innerFilePath2);
				System.out.println("innerfile ::" + innerFile2.getName().toString());

				// Entries whose canonical path falls outside the zip's own folder, such as ../x,
				// are skipped so nothing is written beyond it.
				if (!isInsideFolder(new File(mCtx.getFilesDir().getPath() + File.separator
						+ ZIP_FILE_NAME.replace(".zip", "")), innerFile2)) {
					zipInputStream.closeEntry();
					continue;
				}

				// if the re-zipped file has a file with same name of an
				// existing extracted file just delete it
				if (innerFile2.exists()) {
					// An existing file of the same name is removed first; for a directory delete()
					// succeeds only when it is empty.
					innerFile2.delete();
				}

				/* If the file is not directory */
				if (!zipEntry.isDirectory()) {
					/* Create a new file, to save the extracted file */
					File fileToWrite = new File(innerFilePath2);
					/* Get the Parent folder of the file */
					File fileParent2 = fileToWrite.getParentFile();
					/* Create Parent folder */
					fileParent2.mkdirs();
					System.out.println(
							"innerFile.getParentFile().mkdirs() :: " + innerFile2.getParentFile().mkdirs());

					FileOutputStream fileOutputStream = new FileOutputStream(innerFilePath2);
					System.out.println("outputStream :: "+fileOutputStream.toString());
					BufferedOutputStream bufferOutputStream = new BufferedOutputStream(
							fileOutputStream, BUFFER_SIZE);
					try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int size = 0;

					/* Read the Zip File data and store the value into file */
					while ((size = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
						// read returns -1 at the end of the current entry, so only this entry's
						// bytes are copied.
						bufferOutputStream.write(buffer, 0, size);
						System.out.println(
								"data writr in bufferrdoutstream......." + bufferOutputStream);
					}

					/* Close the streams */
					bufferOutputStream.flush();
					bufferOutputStream.close();
					} finally {
						IOUtils.closeQuietly(bufferOutputStream);
					}

				}
				/* if the entry is a directory, create it */
				else {
					System.out.println("*********** Only one folder exist ***********");
					// Directory entries only create the folder; files inside them arrive as
					// separate entries.
					innerFile2.mkdirs();
				}

				// Closing the entry positions the stream for the next getNextEntry call.
				zipInputStream.closeEntry();

			}

			/* Close the ZipInputStream */
			zipInputStream.close();
			System.out.println("Unzipping complete");
			} finally {
				IOUtils.closeQuietly(zipInputStream);
			}
		} catch (IOException ioException) {
			// Errors are printed and not rethrown, so downloadUrl carries on to the manifest read.
			System.err.println(
					"******** Exception occured while extracting the ZIP file: "
							+ ioException.getMessage());
			ioException.printStackTrace();
		}

	}

	// Returns whether the file lies inside the given folder.
	private static boolean isInsideFolder(File baseFolder, File file) throws IOException {
		// Canonical paths resolve .. segments and symbolic links before comparison.
		String basePath = baseFolder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator keeps a sibling with a longer name out, e.g. base /f/Lesson does
		// not contain /f/Lesson2/a.png.
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}

	// Extracts the downloaded zip file into the extracted folder on external storage.
	private void Extract() {
		// Same create-or-delete step as Extract1, applied to the external .Extracted folder.
		File newf = new File(EXTRACTED_FOLDER_PATH);
		if (!newf.exists()) {
			newf.mkdirs();
		} else {
			newf.delete();
		}

		/** Size of buffer */
		final int BUFFER_SIZE = 2048;

		try {

			// The source zip is DOWNLOADED_FOLDER_PATH/ZIP_FILE_NAME.
			ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(
					DOWNLOADED_FOLDER_PATH + File.separator + ZIP_FILE_NAME));
			try {
			System.out.println(DOWNLOADED_FOLDER_PATH + File.separator + ZIP_FILE_NAME);
			ZipEntry zipEntry = null;

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {

				System.out.println("************* Extracting: " + zipEntry.getName() + "...");
				// Target is EXTRACTED_FOLDER_PATH/zip name minus .zip/entry name with backslashes
				// as slashes, e.g. .Extracted/Lesson/img/a.png.
				String innerFilePath = EXTRACTED_FOLDER_PATH + File.separator
						+ ZIP_FILE_NAME.replace(".zip", "") + "/"
						+ zipEntry.getName().replace("\\", "/").replace("\\\\", "\\");
				System.out.println("*** inner file name : " + innerFilePath);

				File innerFile = new File(innerFilePath);

				// Same containment check as Extract1: entries resolving outside the zip's folder
				// are skipped.
				if (!isInsideFolder(new File(EXTRACTED_FOLDER_PATH + File.separator
						+ ZIP_FILE_NAME.replace(".zip", "")), innerFile)) {
					zipInputStream.closeEntry();
					continue;
				}

				// if the re-zipped file has a file with same name of an
				// existing extracted file just delete it
				if (innerFile.exists()) {
					// Removes a same-named earlier file so the new entry replaces it.
					innerFile.delete();
				}

				/* If the file is not directory */
				if (!zipEntry.isDirectory()) {
					/* Get the Parent folder of the file */
					File fileParent = innerFile.getParentFile();
					/* Create Parent folder */
					fileParent.mkdirs();
					FileOutputStream fileOutputStream = new FileOutputStream(innerFilePath);
					System.out.println("ineere file in extrct ::" + innerFilePath);
					BufferedOutputStream bufferOutputStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);
					try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int size = 0;

					/* Read the Zip File data and store the value into file */
					while ((size = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
						// Copies until read returns -1 at the end of this entry.
						bufferOutputStream.write(buffer, 0, size);
					}

					/* Close the streams */
					bufferOutputStream.flush();
					bufferOutputStream.close();
					} finally {
						IOUtils.closeQuietly(bufferOutputStream);
					}

				}
				/* if the entry is a directory, create it */
				else {
					System.out.println("*********** Only one folder exist ***********");
					innerFile.mkdirs();
				}

				zipInputStream.closeEntry();

			}

			/* Close the ZipInputStream */
			zipInputStream.close();
			System.out.println("Unzipping complete");
			} finally {
				IOUtils.closeQuietly(zipInputStream);
			}
		} catch (IOException ioException) {
			// Errors are printed and not rethrown, so the caller goes on to read the manifest.
			System.err.println(
					"******** Exception occured while extracting the ZIP file: "
							+ ioException.getMessage());
			ioException.printStackTrace();
		}

	}

}
