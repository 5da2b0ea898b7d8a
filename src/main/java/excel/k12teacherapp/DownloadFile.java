/*
 * Downloads a zip archive described by a JSON array on a background thread, unpacks it, and
 * reports the outcome to a DownloadFileInterface callback. When external storage is not mounted,
 * the archive goes into the app's private files directory and Extract1 unpacks it there; otherwise
 * it is written under the external storage root and Extract unpacks it into the
 * .SarasRepository/.Extracted tree. Unless the archive is CategoryImages.zip, the manifest XML
 * named after the archive is then read from the extracted folder and returned wrapped with its
 * directory path. downloadUrl must set ZIP_FILE_NAME and reset mExtractFailed before calling an
 * extract method, because both extract methods read the name and report failure only through that
 * flag.
 */
package excel.k12teacherapp;

import android.content.Context;
import android.os.AsyncTask;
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

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Takes JSONArray parameters, publishes no progress and yields a String result; as with any
 * AsyncTask, an instance can be executed only once.
 */
public class DownloadFile extends AsyncTask<JSONArray, Integer, String> {

    private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
    /**
     * Root that Extract unpacks into; each archive gets a subfolder named after it without the
     * ".zip" suffix.
     */
    private static final String EXTRACTED_FOLDER_PATH = Environment.getExternalStorageDirectory() + File.separator + ".SarasRepository" + File.separator + ".Extracted";
    private static final String INTERNAL_EXTRACTED_FOLDER_PATH = Environment.getDataDirectory() + File.separator + ".SarasRepository" + File.separator + ".Extracted";
    /**
     * Extract1 only creates or deletes this folder; its entries are written under the app's files
     * directory instead.
     */
    private static final String INTERNAL_PATH = Environment.getDataDirectory() + File.separator + ".SarasRepository" + File.separator + ".Extracted";
    /**
     * Extract opens the archive from this folder plus ZIP_FILE_NAME.
     */
    private static final String DOWNLOADED_FOLDER_PATH = Environment.getExternalStorageDirectory() + File.separator + ".SarasRepository" + File.separator + ".Downloads";

    private static final String INTERNAL_DOWNLOADED_FOLDER_PATH = Environment.getDataDirectory() + File.separator + ".SarasRepository" + File.separator + ".Downloads";


    private String TAG = "DownloadeFile";

    /**
     * Holds the current archive name; the extract methods and the manifest lookup all derive their
     * paths from it, so downloadUrl assigns it before any of them run.
     */
    private String ZIP_FILE_NAME = "";

    /**
     * Supplies getFilesDir and openFileOutput for the branch used when external storage is not
     * mounted.
     */
    private Context mCtx;

    /**
     * Set when the last Extract() or Extract1() call did not complete.
     */
    private boolean mExtractFailed = false;


    /**
     * Receives the single result string in onPostExecute.
     */
    private DownloadFileInterface mdownloadFileInterface;

    public DownloadFile(Context context, DownloadFileInterface activity) {
        this.mCtx = context;
        this.mdownloadFileInterface = activity;
    }

    @Override
    protected String doInBackground(JSONArray... args) {

        // Each array is processed in turn, but only the last result is kept; with no arguments the
        // result stays null and null reaches the callback.
        int count = args.length;
        Log.d(TAG, "count :: " + count);

        String str = null;
        for (int i = 0; i < count; i++) {

            Log.i(TAG, "args[" + i + "]");

            str = downloadUrl(args[i]);
        }

        return str;

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {


    }

    @Override
	protected void onPostExecute(String result)
    {
    	 // Runs on the main thread; result may be null, "File Exists", "true", "false" or the
    	 // wrapped manifest text.
    	 mdownloadFileInterface.xmlData(result);

    }

    /**
     * Expects index 0 as the URL, 1 as the local directory (used only when external storage is
     * mounted), 2 as the archive file name and 3 as the overwrite flag; any value not read because
     * of a JSONException stays null.
     */
    private String downloadUrl(JSONArray args) {

        String fileUrl = null;
        String localDirectoryName = null;
        String zipFileName = null;
        String overwrite = null;
        try {


            Log.d(TAG, "args.getString(0) :: " + args.getString(0));
            Log.d(TAG, "args.getString(1) :: " + args.getString(1));
            Log.d(TAG, "args.getString(2) :: " + args.getString(2));
            Log.d(TAG, "args.getString(3) :: " + args.getString(3));
            Log.d(TAG, "fileUrl :: " + args.getString(0) + " == 22/09228912-439D-436B-8E76-B1DCF8066904.zip");

            fileUrl = args.getString(0);
            Log.d("DownloaderPlugin", "fileUrl :: " + args.getString(0) + " == 22/09228912-439D-436B-8E76-B1DCF8066904.zip");
            localDirectoryName = args.getString(1);
            zipFileName = args.getString(2);
            // Only the exact string "false" prevents a re-download; any other value lets an
            // existing file be replaced.
            overwrite = args.getString(3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("DownloaderPlugin", "inside downloadUrl ");
        try {


            System.out.println("*** Download starts*** ");

            ZIP_FILE_NAME = zipFileName;

            // Picks the storage branch: not mounted means private app storage with Extract1,
            // mounted means external storage with Extract.
            Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            Log.d("SDCARD", "Status before if ::" + isSDPresent.toString());

            if (!isSDPresent) {
                System.out.println("SD Card Absent.......................................");
                Log.d("SDCARD", "Absent.......................................");


                File file22 = new File(zipFileName);


                if (!file22.exists()) {
                    System.out.println("See dir :::::" + file22.getName().toString());
                    file22.mkdirs();
                }

                File file = new File(mCtx.getFilesDir(), zipFileName);


                // With overwrite "false", an existing copy skips download, extraction and manifest
                // reading altogether.
                if (overwrite.equals("false")) {
                    if (file.exists()) {
                        Log.d("DownloaderPlugin", "File already exist ::" + file.getName().toString());
                        return "File Exists";
                    }
                }

                URL url2 = new URL(fileUrl);

                HttpURLConnection c2 = (HttpURLConnection) url2.openConnection();
                c2.setRequestMethod("GET");
                c2.setDoOutput(true);
                Log.d("DownloaderPlugin", "url2 to be connect is :: " + c2.getURL());
                c2.connect();

                Log.d("DownloaderPlugin", "download begining");
                Log.d("DownloaderPlugin", "download url:" + url2);

                InputStream inputStream = new BufferedInputStream(url2.openStream());
                try {

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;


                    FileOutputStream fileOutput = null;

                    try {
                        Log.d("DownloaderPlugin", "Filename is :: " + zipFileName);


                        // MODE_PRIVATE writes into getFilesDir() and replaces any earlier file of
                        // that name; openFileOutput rejects names containing a path separator, so
                        // zipFileName must be a plain name here.
                        fileOutput = mCtx.openFileOutput(zipFileName, Context.MODE_PRIVATE);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        throw e;
                    }

                    try {
                        // Copies in 1024-byte chunks until read returns a value that is not
                        // positive.
                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            fileOutput.write(buffer, 0, bufferLength);
                        }
                    } finally {
                        // The nested finally blocks close both streams even when the copy fails;
                        // the IOException still propagates to the outer catch, which returns
                        // "false".
                        fileOutput.close();
                    }
                } finally {
                    inputStream.close();
                }


                Log.d("DownloaderPlugin", "Download complete in" + zipFileName);
                System.out.println("*** Download End*** ");

                System.out.println("*** Extracted Starts*** ");
                // Reset here because the flag is an instance field that only the extract methods
                // set, never clear.
                mExtractFailed = false;
                Extract1();
                System.out.println("*** Extracted Ends*** ");
                if (mExtractFailed)
                    return "false";


                // CategoryImages.zip, matched in any letter case, has no manifest, so success is
                // reported as "true".
                if (ZIP_FILE_NAME.equalsIgnoreCase("CategoryImages.zip"))
                    return "true";
                else {

                    String manifestPath = null;
                    // For "Lesson1.zip" this builds .../files/Lesson1/Lesson1.zip.xml; the replace
                    // below removes every ".zip", giving .../files/Lesson1/Lesson1.xml.
                    manifestPath = "/data/data/com.excel.k12teacherapp/files/" + ZIP_FILE_NAME.replace(".zip", "") + "/" + ZIP_FILE_NAME + ".xml";
                    System.out.println("inside Else manifestpath4 :: " + manifestPath);
                    Log.i("Calendar", "manifestpath4 : " + manifestPath);
                    manifestPath = manifestPath.replace(".zip", "");
                    System.out.println("inside Else manifestpath3 :: " + manifestPath);
                    Log.i("Calendar", "manifestpath3 : " + manifestPath);

                    BufferedInputStream bis = null;
                    // Sized from File.length(), which is 0 for a missing file; a missing manifest
                    // then makes FileInputStream throw, and the outer catch returns "false".
                    byte[] buffer1 = new byte[(int) new File(manifestPath).length()];
                    try {
                        bis = new BufferedInputStream(new FileInputStream(manifestPath));
                        bis.read(buffer1);
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.d("DownloaderPlugin", "Exception while Extracting :::::::::::::::::::::::  " + e.toString());
                            }
                        }
                    }

                    System.out.println("*** read manifest end*** ");
                    Log.d("DownloaderPlugin", "read manifest end in sdcard absent");
                    String s1 = "<ExtractedDirectoryPath>" + "/data/data/com.excel.k12teacherapp/files/" + ZIP_FILE_NAME.replace(".zip", "") + "/" + "</ExtractedDirectoryPath>";
                    // Bytes are decoded with the platform default charset, and the extracted
                    // directory path is appended after the manifest inside one FromDownloader
                    // element.
                    return "<FromDownloader>" + new String(buffer1) + s1 + "</FromDownloader>";

                }
            } else {
                System.out.println("SD Card Present ////////////////////////");
                Log.d("SDCARD", "Present////////////////");


                // Starts with a separator before the storage root, e.g. "/" +
                // "/storage/emulated/0" + "/" + dir; File tolerates the doubled slash. The archive
                // path below joins this path and zipFileName with no separator between them, so
                // localDirectoryName must end with one for the file to land inside it.
                String path = File.separator + SDCARD_PATH + File.separator + localDirectoryName;

                Log.d("DownloaderPlugin", "DIRECTORY CALLED /sdcard/" + localDirectoryName + " created");

                File file22 = new File(path);


                if (!file22.exists()) {
                    Log.d("DownloaderPlugin", "directory /sdcard/" + localDirectoryName + " created");
                    file22.mkdirs();
                }

                // Used only for the overwrite check; the write below builds the same string again
                // as path1.
                File file = new File(path + zipFileName);

                if (overwrite.equals("false")) {
                    if (file.exists()) {
                        Log.d("DownloaderPlugin", "File already exist");
                        return "File Exists";
                    }
                }


                URL url2 = new URL(fileUrl);

                HttpURLConnection c2 = (HttpURLConnection) url2.openConnection();
                c2.setRequestMethod("GET");
                c2.setDoOutput(true);
                Log.d("DownloaderPlugin", "url2 to be connect is :: " + c2.getURL());
                c2.connect();

                Log.d("DownloaderPlugin", "download begining");
                Log.d("DownloaderPlugin", "download url:" + url2);

                InputStream inputStream = new BufferedInputStream(url2.openStream());
                try {
                    String path1 = path + zipFileName;

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;


                    // FileOutputStream truncates any existing file at this path before the copy.
                    FileOutputStream fileOutput = new FileOutputStream(path1);

                    try {
                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            fileOutput.write(buffer, 0, bufferLength);
                        }
                    } finally {
                        fileOutput.close();
                    }
                } finally {
                    inputStream.close();
                }


                Log.d("DownloaderPlugin", "Download complete in" + zipFileName);
                System.out.println("*** Download End*** ");

                System.out.println("*** Extracted Starts*** ");
                mExtractFailed = false;
                // Extract reads from DOWNLOADED_FOLDER_PATH plus ZIP_FILE_NAME, not from path1.
                Extract();
                System.out.println("*** Extracted Ends*** ");
                if (mExtractFailed)
                    return "false";

                System.out.println("*** read manifest starts*** ");

                if (ZIP_FILE_NAME.equalsIgnoreCase("CategoryImages.zip"))
                    return "true";
                else {
                    Log.d("DownloaderPlugin", "inside else of sdcard");
                    // For "Lesson1.zip" this resolves to /<storage
                    // root>/.SarasRepository/.Extracted/Lesson1/Lesson1.xml.
                    String manifestPath = File.separator + SDCARD_PATH + File.separator + ".SarasRepository/.Extracted/" + ZIP_FILE_NAME.replace(".zip", "") + "/" + ZIP_FILE_NAME.replace(".zip", "") + ".xml";


                    Log.d("DownloaderPlugin", "manifestpath " + manifestPath);

                    BufferedInputStream bis = null;
                    byte[] buffer1 = new byte[(int) new File(manifestPath).length()];
                    try {
                        bis = new BufferedInputStream(new FileInputStream(manifestPath));
                        bis.read(buffer1);
                    } finally {
                        if (bis != null) {
                            try {
                                bis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.d("DownloaderPlugin", "Exception while Extracting :::::::::::::::::::::::  " + e.toString());
                            }
                        }
                    }


                    System.out.println("*** read manifest end*** ");
                    Log.d("DownloaderPlugin", "read manifest end in sdcard present");

                    // Points at the folder that Extract wrote into, with a trailing slash.
                    String s1 = "<ExtractedDirectoryPath>" + File.separator + SDCARD_PATH + File.separator + ".SarasRepository/.Extracted/" + ZIP_FILE_NAME.replace(".zip", "") + "/" + "</ExtractedDirectoryPath>";

                    return "<FromDownloader>" + new String(buffer1) + s1 + "</FromDownloader>";
                }

            }
        } catch (IOException e) {
            Log.d("DownloaderPlugin", "Error here :::::: " + e);
            e.printStackTrace();
            return "false";
        }

    }

    /**
     * Unpacks files/<ZIP_FILE_NAME> into files/<name without .zip>/ and sets mExtractFailed on any
     * IOException; entries already written before a failure stay on disk.
     */
    private void Extract1() {
        File file = new File(INTERNAL_PATH);


        System.out.println("file in extract1 ::" + file.getName().toString());

        // File.delete removes a directory only when it is empty, so an existing populated folder
        // is left in place.
        if (!file.exists()) {
            file.mkdirs();
        } else {
            file.delete();
        }
        try {


            ZipInputStream zipIputStream = new ZipInputStream(
                    new FileInputStream("/data/data/com.excel.k12teacherapp/files/" + ZIP_FILE_NAME));


            ZipEntry zipEntry = null;
            while ((zipEntry = zipIputStream.getNextEntry()) != null) {
                System.out.println("ZIP FILE NAME ::" + ZIP_FILE_NAME);
                System.out.println("************* Extracting::::::::: " + zipEntry.getName() + "...");
                // Backslashes become forward slashes so that "img\a.png" lands in an img
                // subfolder; after that the second replace finds nothing to change.
                String extractedFilePath1 = "/data/data/com.excel.k12teacherapp/files" + File.separator + ZIP_FILE_NAME.replace(".zip", "") + "/" + zipEntry.getName().replace("\\", "/").replace("\\\\", "\\");
                System.out.println("inner file name of inernal extracted Path ::" + extractedFilePath1);
                String unzipFilePath = ZIP_FILE_NAME.replace(".zip", "") + "/" + zipEntry.getName().replace("\\", "/").replace("\\\\", "\\");
                System.out.println("*** inner file name2 :::::::  " + unzipFilePath);

                File extractedFilePath = new File(extractedFilePath1);

                // Entries whose canonical path leaves the archive's folder, such as "../x", are
                // skipped without being written.
                if (!isInsideFolder(new File("/data/data/com.excel.k12teacherapp/files" + File.separator + ZIP_FILE_NAME.replace(".zip", "")), extractedFilePath)) {
                    zipIputStream.closeEntry();
                    continue;
                }

                System.out.println("innerfile ::" + extractedFilePath.getName().toString());


                // Clears a stale file before rewriting; for a directory, delete only succeeds when
                // it is empty.
                if (extractedFilePath.exists()) {
                    extractedFilePath.delete();
                }
                if (!zipEntry.isDirectory()) {
                    // Parents are created per file because an entry can arrive before, or without,
                    // its directory entry.
                    extractedFilePath.getParentFile().mkdirs();

                    System.out.println("innerFile.getParentFile().mkdirs() :: " + extractedFilePath.getParentFile().mkdirs());

                    FileOutputStream outputStream = new FileOutputStream(extractedFilePath1);//create file output stream
                    System.out.println("outputStream :: " + outputStream.toString());
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 2048);
                    //creating buffered output stream and creting 2ndbuffer size
                    byte[] buffer = new byte[2048];
                    //creating a buffer to read the data
                    int bitOutputRead = 0;
                    // ZipInputStream returns -1 at the end of the current entry, so each loop
                    // copies exactly one entry.
                    while ((bitOutputRead = zipIputStream.read(buffer, 0, 2048)) != -1) {
                        bufferedOutputStream.write(buffer, 0, bitOutputRead);
                        System.out.println("data writr in bufferrdoutstream......." + bufferedOutputStream);
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();

                } else {
                    System.out.println("*********** Only one folder exist ***********");
                    extractedFilePath.mkdirs();
                }

                // Closing the entry lets getNextEntry advance to the following one.
                zipIputStream.closeEntry();
            }

            //close stream here
            zipIputStream.close();
            System.out.println("Unzipping complete");
        } catch (IOException e) {
            System.err.println("******** Exception occured while extracting the ZIP file: " + e.getMessage());
            e.printStackTrace();
            mExtractFailed = true;
        }

    }

    /**
     * Does the same as Extract1 on external storage, but closes each output stream and the zip
     * stream in finally blocks, so a failure partway through the archive still releases them
     * before mExtractFailed is set.
     */
    private void Extract() {
        File file = new File(EXTRACTED_FOLDER_PATH);


        if (!file.exists()) {
            file.mkdirs();
        } else {
            file.delete();
        }
        try {


            ZipInputStream zipIputStream = new ZipInputStream(
                    new FileInputStream(DOWNLOADED_FOLDER_PATH + File.separator + ZIP_FILE_NAME));
            try {

            System.out.println(DOWNLOADED_FOLDER_PATH + File.separator + ZIP_FILE_NAME);
            ZipEntry zipEntry = null;
            while ((zipEntry = zipIputStream.getNextEntry()) != null) {
                System.out.println("************* Extracting: " + zipEntry.getName() + "...");
                // For "Lesson1.zip" and entry "img\a.png" this gives
                // EXTRACTED_FOLDER_PATH/Lesson1/img/a.png.
                String extractedFilePath1 = EXTRACTED_FOLDER_PATH + File.separator + ZIP_FILE_NAME.replace(".zip", "") + "/" + zipEntry.getName().replace("\\", "/").replace("\\\\", "\\");
                System.out.println("*** inner file name : " + extractedFilePath1);


                File extractedFilePath = new File(extractedFilePath1);

                // Skips any entry that would resolve outside EXTRACTED_FOLDER_PATH/<name>.
                if (!isInsideFolder(new File(EXTRACTED_FOLDER_PATH + File.separator + ZIP_FILE_NAME.replace(".zip", "")), extractedFilePath)) {
                    zipIputStream.closeEntry();
                    continue;
                }


                if (extractedFilePath.exists()) {
                    extractedFilePath.delete();
                }
                if (!zipEntry.isDirectory()) {
                    extractedFilePath.getParentFile().mkdirs();

                    FileOutputStream outputStream = new FileOutputStream(extractedFilePath1);//create file output stream
                    System.out.println("ineere file in extrct ::" + extractedFilePath1);
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream, 2048);//creating buffered output stream and creting 2ndbuffer size
                    byte[] buffer = new byte[2048];//creating a buffer to read the data
                    int bitOutputRead = 0;

                    try {
                        while ((bitOutputRead = zipIputStream.read(buffer, 0, 2048)) != -1) {
                            bufferedOutputStream.write(buffer, 0, bitOutputRead);
                        }

                        bufferedOutputStream.flush();
                    } finally {
                        bufferedOutputStream.close();
                    }

                } else //folder only
                {
                    System.out.println("*********** Only one folder exist ***********");
                    extractedFilePath.mkdirs();
                }

                zipIputStream.closeEntry();
            }

            } finally {
                //close stream here
                zipIputStream.close();
            }
            System.out.println("Unzipping complete");
        } catch (IOException e) {
            System.err.println("******** Exception occured while extracting the ZIP file: " + e.getMessage());
            e.printStackTrace();
            mExtractFailed = true;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links. A target passes only if it equals the base
     * or starts with the base plus a separator, so for base "Lesson1" the sibling "Lesson10" fails
     * while "Lesson1/a.png" passes. The getCanonicalPath calls can throw IOException, which the
     * callers' catch blocks treat as an extraction failure.
     */
    private static boolean isInsideFolder(File baseFolder, File target) throws IOException {
        String basePath = baseFolder.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

}
