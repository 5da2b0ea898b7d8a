/*
 * Holds app-wide static settings: preference keys, asset page URLs and storage paths, several of
 * them mutable and shared across the process. It also provides static helpers for file copying and
 * recursive deletion, resolving a content Uri to a readable file, small conversions, and clearing
 * local data. The deletion helpers form a chain: deletePrelodedForSyllabusChange builds folder
 * names from class records and passes them to deleteOldSyllabusFiles. That method deletes those
 * folders, then the shared supporting files through deleteSupportingFiles, then a cache folder.
 */
package excel.k12teacherapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import com.norratec.WebConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Constants {
	public final static String IS_ZIP_REQUIRED = "isZipRequired";
	public final static String PRE_LOADED_CONTENT_FOLDER = "OxfordAdvantage";

	public static boolean encryptionRequired;
	public static boolean isBitmapToCacheRequired;

	public static String REVIEW_FLAG = "0";
	public static String REPORT_FLAG = "0", OrgCode = "";
	public static String erpTokenId = "";
	public static int FLAG = 0;
	public static String TESTPAGE_URL = "file:///android_asset/www/layout/corporate/testpage.html";
	public static String COURSEBROWSING_URL = "file:///android_asset/www/layout/corporate/CourseBrowsing.html";
	public static String TESTREPORT_URL = "file:///android_asset/www/layout/corporate/TestReport.html";

	public static final String PREPACKAGE_FRAMEWORK = "framework";
	public static final String PREPACKAGE_SHELL = "shell";
	public static final String PREPACKAGE_APP_INITIALIZER = "app-initializer.js";
	public static final String PREPACKAGE_ACTIVITIES_COMMON = "activitiesCommon";
	public static final String PREPACKAGE_SUPPORTING_FILES = "SupportingFiles";

	public static final int REQUEST_EXTERNAL_STORAGE_ACCESS_PLUGIN = 300;
	public static final String CREATED_BY_STANDARD = "standard";

	public static final String PRE_LOADED_LESSONPLAN_IMAGES_FOLDER = "LessonImages";
	public static final String PRE_LOADED_TEST_IMAGES_FOLDER = "TestImages";
	public static final String DISCLAMIER_FOLDER = "Disclaimers/Disclaimers.zip";
	public static final String XML_INPUT_TEXT = "XmlInputText";

	// TEACHER CONNECT PLUGIN CONSTANTS
	public static final String LIVE_CLASS_PREFERENCE_NAME = "TeacherConnectPreference";
	public static final String LIVE_CLASS_SCHEDULE_DETAIL_ID = "TeacherConnect_ScheduleDetailId";
	public static final String LIVE_CLASS_LESSON_PLAN_ID = "TeacherConnect_LessonPlanAssetId";
	public static final String LIVE_CLASS_USER_IDENTIFIER = "TeacherConnect_UserId";
	public static final String LIVE_CLASS_BUSINESS_IDENTIFIER = "TeacherConnect_BusinessIdentifier";

	// SERVER DATE TIME PLUGIN CONSTANTS
	public static final String SERVER_TIMER_PREFERENCE_NAME = "Timer";
	public static final String SERVER_DATE_TIME = "ServerDateTime";

	// CALLBACK PLUGIN CONSTANTS
	public static final String CALLBACK_REQUEST = "request";
	public static final String CALL_BACK = "callBack";
	public static final String RESPONSE = "response";
	public static final String RESPONSE_CODE = "responseCode";
	public static int MAXIMUM_TIME_DIFFERENCE_IN_HOURS = 1;
	// SDCard Path
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory()
			.toString();

	// Path where the zip content will be extracted
	public static final String EXTRACTED_FOLDER_PATH = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ ".SarasRepository"
			+ File.separator
			+ ".Extracted";
	/**
	 * Rooted at Environment.getDataDirectory(), the system data directory, not the app's own
	 * storage; the string is identical to INTERNAL_PATH.
	 */
	public static final String INTERNAL_EXTRACTED_FOLDER_PATH = Environment
			.getDataDirectory()
			+ File.separator
			+ ".SarasRepository"
			+ File.separator
			+ ".Extracted";
	public static final String INTERNAL_PATH = Environment.getDataDirectory()
			+ File.separator + ".SarasRepository" + File.separator
			+ ".Extracted";

	/**
	 * Despite the name, getExternalFilesDir resolves to this app's private folder on external
	 * storage and creates it if absent. When that storage is unavailable it returns null, and
	 * toString then throws NullPointerException.
	 */
	public static String getInternalDownloadedFolderPath(Context ctx) {
		return ctx
				.getExternalFilesDir(
						File.separator + ".SarasRepository" + File.separator
								+ ".Downloads").toString();
	}

	public static String getInternalExtractedFolderPath(Context ctx) {
		return ctx
				.getExternalFilesDir(
						File.separator + ".SarasRepository" + File.separator
								+ ".Extracted").toString();
	}

	// Path where the zip files will be downloaded
	public static final String DOWNLOADED_FOLDER_PATH = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ ".SarasRepository"
			+ File.separator + ".Downloads";
	public static final String INTERNAL_DOWNLOADED_FOLDER_PATH = Environment
			.getDataDirectory()
			+ File.separator
			+ ".SarasRepository"
			+ File.separator
			+ ".Downloads";
	public static final String INTERNAL_PRE_LOADED_CONTENT_FOLDER_PATH = Environment
			.getDataDirectory()
			+ File.separator
			+ Constants.PRE_LOADED_CONTENT_FOLDER;
	public static final String EXTERNAL_PRE_LOADED_CONTENT_FOLDER_PATH = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ Constants.PRE_LOADED_CONTENT_FOLDER;

	/**
	 * Root for every preloaded-content deletion below: deleteSupportingFiles and
	 * deleteOldSyllabusFiles append names to this path.
	 */
	public static String getInternalPreLoadedContentFolderPath(Context ctx) {
		return ctx.getExternalFilesDir(
				File.separator + Constants.PRE_LOADED_CONTENT_FOLDER)
				.toString();
	}

	public static void printLoc(String msg) {
		System.out.println(msg);
	}

	public static void writeLogToFile(String msg) {
		new LogFile().writeFile(msg);
	}

	public static void writeLogWithTimeToFile(String msg) {
		new LogFile().writeTestTimeLog(msg);
	}

	/**
	 * Function to recursively delete all the files inside the folders and the
	 * parent folder if it exists else deletes the file
	 * 
	 * @param fileOrDirectory
	 *            Input - accepts the parent folder or file
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		// Children go depth-first before the directory itself, because File.delete only removes an
		// empty directory; failures are not reported.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles()) {
				child.delete();
				deleteRecursive(child);
			}

		fileOrDirectory.delete();
	}

	/**
	 * A directory always yields true, even if some entries stayed; a plain file yields
	 * File.delete's result, so a path that does not exist gives false.
	 */
	public static Boolean deleteFiles(String url) {

		Boolean returnStatus = false;
		
		File folder = new File(url);
		if (folder.isDirectory()) {
			deleteRecursive(folder);
			returnStatus = true;
		} else {
			if (folder.delete()) {
				returnStatus = true;
			} else {
				returnStatus = false;
			}
		}
		return returnStatus;
	}

	/**
	 * Directories are created and walked name by name; files are streamed in 1 KB chunks to the
	 * matching target path. Any failure is logged and rethrown, and whatever was already copied
	 * stays in place.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
		try {
			if (sourceLocation.isDirectory()) {
				if (!targetLocation.exists() && !targetLocation.mkdirs()) {
					throw new IOException("Cannot create dir "
							+ targetLocation.getAbsolutePath());
				}

				String[] children = sourceLocation.list();
				for (int i = 0; i < children.length; i++) {
					copyDirectory(new File(sourceLocation, children[i]),
							new File(targetLocation, children[i]));
				}
			} else {
				// make sure the target's parent directory exists
				File directory = targetLocation.getParentFile();
				if (directory != null && !directory.exists()
						&& !directory.mkdirs()) {
					throw new IOException("Cannot create dir "
							+ directory.getAbsolutePath());
				}

				InputStream in = new FileInputStream(sourceLocation);
				OutputStream out = new FileOutputStream(targetLocation);

				// Copy the bits from instream to outstream
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("tag", e.getMessage()); // Print the Exception reason in the
											// logcat.
			throw e;
		}
	}

	/**
	 * Compares the Uri authority with two fixed document-provider authorities; since equals is
	 * called on the literal, a Uri without an authority returns false.
	 */
	public static boolean isDriveUri(Uri uri) {
		return "com.google.android.apps.docs.storage".equals(uri.getAuthority())
				|| "com.google.android.apps.docs.storage.legacy".equals(uri
						.getAuthority());
	}

	/**
	 * Copies the document behind the Uri into the app cache and returns the copy's path. The query
	 * must yield a cursor with at least one row, as the name is read unchecked. A copy failure is
	 * only logged, so the path comes back even if the file is missing or partial.
	 */
	public static String getPathFromDrive(Context context, Uri uri) {
		File fileCopy = null;
		String displayName = "";
		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, null);
		int sizeIndex = cursor
				.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		int sizeIndex2 = cursor
				.getColumnIndex(OpenableColumns.SIZE);
		cursor.moveToFirst();
		displayName = cursor.getString(sizeIndex);
		String sizeIndex3 = Long.toString(cursor.getLong(sizeIndex2));

		// getName drops any directory part of the display name, so "docs/report.pdf" is copied to
		// <cache>/report.pdf.
		fileCopy = new File(context.getCacheDir(), new File(displayName).getName());
		try {
			InputStream inputStream = context.getContentResolver()
					.openInputStream(uri);
			FileOutputStream outputStream = new FileOutputStream(fileCopy);
			int read = 0;
			final byte[] buffers = new byte[8192];
			while ((read = inputStream.read(buffers)) != -1) {
				outputStream.write(buffers, 0, read);
			}

			Log.e("File Size", "Size " + fileCopy.length());
			inputStream.close();
			outputStream.close();

			Log.e("File Path", "Path " + fileCopy.getPath());
			Log.e("File Size", "Size " + fileCopy.length());
		} catch (Exception e) {
			Log.e("Exception", e.getMessage());
		}
		return fileCopy.getPath();
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri
				.getAuthority());
	}

	/**
	 * Resolves a content Uri in two queries: first the Uri's display name and size, then a
	 * MediaStore lookup for a row whose _data ends with that name and whose _size equals that
	 * size. Returns "" when either value is missing or no row matches.
	 */
	public static String getFilePATH(Context context, Uri uri) {
		Uri selectedUri = MediaStore.Files.getContentUri("external");
		String selection = "_data";
		String fileName = null;
		String fileSize = null;
		String path = "";
		String[] filePathColumn = { MediaStore.MediaColumns.DATA };

		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, null);
		if (cursor != null && cursor.getCount() > 0) {
			int sizeIndex = cursor
					.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			int sizeIndex2 = cursor
					.getColumnIndex(OpenableColumns.SIZE);
			cursor.moveToFirst();

			fileName = cursor.getString(sizeIndex);
			fileSize = cursor.getString(sizeIndex2);
			cursor.close();
		}

		if (fileName != null && fileSize != null) {
			int PathIndex;

			selection = "_data LIKE ? AND _size=?";
			// Example: name "a.pdf" and size "2048" bind "%a.pdf" and "2048", matching
			// .../Download/a.pdf of that size; "%" or "_" inside the name also act as LIKE
			// wildcards.
			String[] selectionArgs = { "%" + fileName, fileSize };

			Cursor cursorNew = context.getContentResolver().query(selectedUri,
					filePathColumn, selection, selectionArgs, null);
			if (cursorNew != null && cursorNew.getCount() > 0) {
				cursorNew.moveToFirst();

				PathIndex = cursorNew.getColumnIndex(filePathColumn[0]);

				if (cursorNew.getString(PathIndex) != null) {
					path = cursorNew.getString(PathIndex);
				}
				cursorNew.close();
			}
		}
		return path;
	}

	/**
	 * Every single quote becomes the entity &#39;, so "it's" becomes "it&#39;s"; other characters
	 * are untouched.
	 */
	public static String stringToASCII(String normalString) {
		return normalString.replaceAll("'", "&#39;");
	}

	/**
	 * Moves rather than copies: the source is deleted after copying, and the destination comes
	 * first in the arguments. Any exception skips the deletion and returns false. The deletion's
	 * own result is only printed and does not change the return value.
	 */
	public static boolean copyFilesFromSourceToDestination(
			String sDestinationFolder, String sSourceFolder) {

		boolean status = true;
		try {

			File source = new File(sSourceFolder);
			if (source.isDirectory()) {
				File folder = new File(sDestinationFolder);

				if (!folder.exists()) {
					folder.mkdirs();
				}

				String[] children = source.list();

				for (int i = 0; i < children.length; i++) {
					File file = new File(source.toString() + File.separator
							+ children[i]);
					if (file.isDirectory()) {
						// copyDirectoryToDirectory nests the subfolder inside the destination, so
						// src/sub lands at dest/sub, beside the plain files copied below.
						FileUtils.copyDirectoryToDirectory(file, new File(
								sDestinationFolder));
					} else {
						copyDirectory(file, new File(sDestinationFolder
								+ File.separator + children[i]));
					}
				}

			} else {
				// For a single-file source, the destination string is the target file path, not a
				// folder to copy into.
				copyDirectory(source, new File(sDestinationFolder));
			}

			// DELETE FILES FROM SOURCE
			if (deleteFiles(sSourceFolder)) {
				System.out.println("deleted");
			} else {
				System.out.println("not deleted");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("tag", e.getMessage()); // Print the Exception reason in the
											// logcat.
			status = false;
		}

		return status;
	}

	/**
	 * Multiplies in long arithmetic, so "30" gives 2,592,000,000 without int overflow; non-numeric
	 * text throws NumberFormatException.
	 */
	public static long daysToMillis(String sDays) {
		int iDays = Integer.parseInt(sDays);
		long iMillis = 86400000L * iDays;
		return iMillis;
	}

	/**
	 * Date.getYear counts years since 1900, so 100 or more means year 2000 or later; a 1970 epoch
	 * date gives 70 and is rejected.
	 */
	public static boolean validateServerDate(Date sReceivedDate) {
		if (sReceivedDate.getYear() >= 100) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Appends the delimiter after each element, then cuts the last one: {"a","b"} with "," builds
	 * "a,b," and returns "a,b". An empty array with a non-empty delimiter gives a negative end
	 * index and throws StringIndexOutOfBoundsException.
	 */
	public static String convertStringArrayToString(String[] strArr, String delimiter) {

		StringBuilder sb = new StringBuilder();
		for (String str : strArr) {
			sb.append(str).append(delimiter);
		}

		return sb.substring(0, sb.length() - delimiter.length());
	}

	/**
	 * Empties every user table of the K12MyClass database obtained through sqliteHelper and keeps
	 * the schema. Names come from sqlite_master and are all collected before any DELETE runs;
	 * names starting with sqlite_ are SQLite's internal tables and are skipped.
	 */
	public static void deleteRecordsInAllTables(Context context) {
		sqliteHelper helper = new sqliteHelper(context);
		SQLiteDatabase db = helper.getDBBackgroundProcess("K12MyClass",
				context);

		Cursor c = db
				.rawQuery(
						"SELECT name FROM sqlite_master WHERE type='table'",
						null);
		try {
			List<String> tables = new ArrayList<String>(c.getCount());
			while (c.moveToNext()) {
				tables.add(c.getString(0));
			}
			for (String tableName : tables) {
				if (tableName.startsWith("sqlite_")) {
					continue;
				}
				db.execSQL("DELETE FROM " + tableName);

			}
		} finally {
			c.close();
		}
	}

	/**
	 * An entry that is already gone only makes deleteFiles return false, which is ignored here.
	 */
	public static void deleteSupportingFiles(Context ctx) {
		/** deleting preloaded supporting files */
		/** deleting preloaded framework file **/
		String path = Constants.getInternalPreLoadedContentFolderPath(ctx)
				+ File.separator + Constants.PREPACKAGE_FRAMEWORK;
		deleteFiles(path);

		/** deleting preloaded shell file **/
		path = Constants.getInternalPreLoadedContentFolderPath(ctx)
				+ File.separator + Constants.PREPACKAGE_SHELL;
		deleteFiles(path);

		/** deleting preloaded app initializer file **/
		path = Constants.getInternalPreLoadedContentFolderPath(ctx)
				+ File.separator + Constants.PREPACKAGE_APP_INITIALIZER;
		deleteFiles(path);

		/** deleting preloaded activities common file **/
		path = Constants.getInternalPreLoadedContentFolderPath(ctx)
				+ File.separator + Constants.PREPACKAGE_ACTIVITIES_COMMON;
		deleteFiles(path);

		/** deleteing preloaded supporting files */
		path = Constants.getInternalPreLoadedContentFolderPath(ctx)
				+ File.separator + Constants.PREPACKAGE_SUPPORTING_FILES;
		deleteFiles(path);
	}

	/**
	 * Function to delete old syllabus native prepackage folders based on the
	 * new syllabus older folder names.
	 * 
	 * @param classFolders
	 *            in syllabus
	 */
	public static void deleteOldSyllabusFiles(
			ArrayList<String> classFolders, Context ctx) {
		// The order is class folders, then supporting files, then the cache folder named like
		// PRE_LOADED_CONTENT_FOLDER; an exception at any step skips the rest and is only printed.
		try {

			for (int i = 0; i < classFolders.size(); i++) {
				Log.v("DeleteClassFolder", classFolders.get(i));
				String path = Constants
						.getInternalPreLoadedContentFolderPath(ctx)
						+ File.separator + classFolders.get(i);
				deleteFiles(path);
			}
			deleteSupportingFiles(ctx);
			// delete cache/OxfordAdvantage
			String cacheDir = new File("/data/data/" + ctx.getPackageName()
					+ "/cache/").getAbsolutePath();
			deleteFiles(cacheDir + "/OxfordAdvantage");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Folders are deleted only after the whole array is processed, so an exception anywhere in the
	 * loop leaves every folder in place. Entries with a missing or empty ClassName are skipped.
	 */
	public static void deletePrelodedForSyllabusChange(
			JSONArray javascriptResultArray, Context context) {
		try {

			ArrayList<String> classFolderNameList = new ArrayList<String>();
			for (int i = 0; i < javascriptResultArray.length(); i++) {
				JSONObject classNameObj = javascriptResultArray
						.getJSONObject(i);
				System.out.println("ClassNameFromSubjectDetails"
						+ javascriptResultArray);

				String ClassName = classNameObj.optString("ClassName", "");

				if (!ClassName.isEmpty()) {
					String ClassId = classNameObj.optString("ClassId", "");
					// "5-A" adds "Class5-A" and "Class5". A name without a hyphen yields itself,
					// so "7" adds "Class7" twice, and the second delete simply fails.
					String ClassNum = ClassName.split("-")[0];

					classFolderNameList.add("Class" + ClassName);
					classFolderNameList.add("Class" + ClassNum);

					// top-level folder of the first lesson resource of this class
					JSONArray planclasids = new sqliteHelper(context)
							.ExecQuery("select respath from LessonResources where PlanClassId in (select planclasid from Subject where ClassId = "
									+ DatabaseUtils.sqlEscapeString(ClassId)
									+ ") and respath like 'Class%'");
					// ClassId goes through sqlEscapeString, which quotes it as an SQL string
					// literal. Only the first row is used, with no ORDER BY choosing it. A respath
					// such as "Class5Eng/ch1/page.html" adds "Class5Eng"; one without "/" adds
					// nothing.
					if (planclasids.length() > 0) {
						String respaths = planclasids.getJSONObject(0)
								.optString("respath", "");

						if (null != respaths && respaths.length() > 0
								&& respaths.contains("/")) {
							classFolderNameList.add(respaths.substring(0,
									respaths.indexOf("/")));
						}
					}
				}
			}

			Constants.deleteOldSyllabusFiles(classFolderNameList, context);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads "assetId" from the "Scanner" preferences, passes it through WebConstants.decryptBase64
	 * and returns the second "="-separated segment. No stored value returns ""; a result without
	 * "=" throws inside the try and also returns "".
	 */
	public static String getAssetId(Context context) {
		try {

			SharedPreferences prefs = context.getSharedPreferences("Scanner",
					Context.MODE_PRIVATE);
			String
					ecodedasset = prefs.getString("assetId", "");
			String result = WebConstants
					.decryptBase64(ecodedasset);

			if (ecodedasset.isEmpty()) {
				return "";
			} else {
				String[] arrOfStr = result.split("=");
				String returnResult = arrOfStr[1];
				return returnResult;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}
	
	/**
	 * 24 hours gives 86,400,000, the same as daysToMillis("1").
	 */
	public static long hoursToMillis(int iHours) {
		 long iMillisPerHour = 3600000L;// 60*60*1000;
		 return  iMillisPerHour * iHours;
	}

}
