/*
 * Downloads the zip at downloadInput.fileUrl into the app's internal download folder on a
 * background thread and extracts it with ZipFileExtraction. For ordinary packages it then reads
 * and deletes the extracted XML manifest and returns its text and the extracted path in a
 * DownloadResult. Early outcomes travel as strings through publishProgress to onProgressUpdate:
 * "true", "false", or a percentage for LessonImages.zip. onPostExecute sends the final result to a
 * Handler, an Insertion task or the Cordova callback, chosen by DownloadInput flags. A parallel
 * Runnable downloads the same URL only to time it, and mHandler turns that timing into a
 * network-speed broadcast.
 */
package excel.download;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.norratec.AsyncTaskManager;

import excel.database.Insertion;
import excel.k12teacherapp.HandlerManagerSingleton;
import excel.k12teacherapp.ResponseHandler;
import excel.serversync.Constants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DownloadFile extends AsyncTask<String, String, DownloadResult> {

    private DownloadInput downloadInput;
    private Context context;
    private DecimalFormat mDecimalFormatter = new DecimalFormat("##.##");

    public DownloadFile(Context context, DownloadInput downloadInput) {
        this.downloadInput = downloadInput;
        this.context = context;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {

        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection conection = null;
        String path = null, extractedDirPath;
        String dirPath;
        DownloadResult result = new DownloadResult();
        result.setCallBack(downloadInput.callBack);
        Log.d("DownloaderPlugin", "fileUrl :: " + downloadInput.fileUrl + " == 22/09228912-439D-436B-8E76-B1DCF8066904.zip");
        result.setServerZipFilePath(downloadInput.fileUrl);
        Log.d("DownloaderPlugin", "inside downloadUrl ");
        try {

            System.out.println("*** Download starts*** ");

            // Extraction, the manifest lookup and the LessonImages.zip checks in onProgressUpdate
            // all read zipFileName, so it must be copied from fileName before any of them run.
            downloadInput.zipFileName = downloadInput.fileName;
            System.out.println("SD Card Present ////////////////////////");
            Log.d("SDCARD", "Present////////////////");

            dirPath = File.separator + (excel.k12teacherapp.Constants.getInternalDownloadedFolderPath(context)) + File.separator;

            Log.d("DownloaderPlugin", "DIRECTORY CALLED " + "/sdcard/" + downloadInput.dirName + " created");

            File dirName = new File(dirPath);

            if (!dirName.exists()) {
                Log.d("DownloaderPlugin", "directory " + "/sdcard/"
                        + downloadInput.dirName + " created");
                dirName.mkdirs();
            }

            path = dirPath + downloadInput.fileName;


            File file = new File(path);
            // When overwrite is "false", an existing file is not fetched again. The "true" sent
            // here reaches the callback through onProgressUpdate, and the null return then sends
            // onPostExecute down its failure branch. overwrite must be non-null.
            if (downloadInput.overwrite.equals("false") && file.exists()) {
                Log.d("DownloaderPlugin", "File already exist");
                String progress = "true";

                publishProgress(progress);
                return null;
            }

            // Only spaces are percent-encoded. The speed thread starts after this line, so it also
            // reads the encoded URL.
            downloadInput.fileUrl = downloadInput.fileUrl.replace(" ", "%20");
            URL url2 = new URL(downloadInput.fileUrl);

            // This connection supplies the content length. The bytes themselves are read through
            // url2.openStream(), which opens a second connection to the same URL.
            conection = (HttpURLConnection) url2.openConnection();
            conection.setRequestMethod("GET");

            conection.setDoOutput(false);

            Log.d("DownloaderPlugin", "url2 to be connect is :: " + conection.getURL());
            // connecting
            conection.connect();
            Log.d("downpFileName", "download zipFileName"+downloadInput.zipFileName);

            Log.d("DownloaderPlugin", "download begining");
            Log.d("DownloaderPlugin", "download url:" + url2);
            Thread myThread = null;
            myThread = new Thread(networkSpeedThread);
            // The speed thread fetches the whole file again on its own connection, so the file is
            // transferred twice while this read runs.
            myThread.start(); // Starts the network speed measurement
            // downloading url
            input = new BufferedInputStream(url2.openStream());

            // output stream
            byte data[] = new byte[8192];
            int count, total = 0;
            output = new FileOutputStream(file);
            long fileSize;
            int downloadProgress;
            // getContentLengthLong exists only from API 24. Older devices use the int form, which
            // gives -1 for an unknown length.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileSize = conection.getContentLengthLong();
            } else {
                fileSize = conection.getContentLength();
            }

            // A non-empty lessonPlanZipSize replaces the header length and must parse as an int.
            // Otherwise a length of 0 or below becomes 1 so the division cannot be by zero. With
            // 1, any read gives a percentage far above 100, so no progress is published.
            if (!downloadInput.lessonPlanZipSize.isEmpty()) {
                fileSize = Integer.parseInt(downloadInput.lessonPlanZipSize);
            } else if (fileSize <= 0) {
                fileSize = 1;
            }

           if(downloadInput.zipFileName.equalsIgnoreCase("LessonImages.zip")) {

               while ((count = input.read(data)) > 0) {
                   total += count;
                   // Download fills 90% of the bar and leaves the rest for extraction. For
                   // example, fileSize 1000 and total 500 give 50, scaled to 45. Only 1 to 99 is
                   // published; 100 comes after extraction succeeds. total * 100L keeps the
                   // product in long.
                   downloadProgress = (int) ((total * 100L) / fileSize);
                   downloadProgress = (int) (downloadProgress * 0.9);

                   if (downloadProgress < 100 && downloadProgress > 0) {
                       publishProgress("" + (int) downloadProgress);
                   }

                   Log.d("LP", "total bytes ==== " + total);
                   // writing data to file
                   output.write(data, 0, count);

               }
           } else {
               while ((count = input.read(data)) > 0) {

                   // writing data to file
                   output.write(data, 0, count);

               }
           }

            // flushing output
            output.close();

               Log.d("DownloaderPlugin", "Download complete in" + downloadInput.fileName);
            System.out.println("*** Download End*** ");
            System.out.println("*** Extracted Starts*** ");
            // A cancelled task stops before extracting, and AsyncTask then calls onCancelled
            // instead of onPostExecute.
            if (isCancelled()) {
                return null;
            }
            // Supporting-file and content packages extract straight into preLoadedDirectoryPath +
            // folderInside and skip the manifest step. Their result path is the preloaded
            // directory itself.
            if (downloadInput.isSupportingFiles > 0 || downloadInput.isContent > 0) {

                extractedDirPath = downloadInput.preLoadedDirectoryPath + downloadInput.folderInside;
                result.setPath(downloadInput.preLoadedDirectoryPath);
                // This mutates the shared input. 1 is passed in place of isSupportingFiles for
                // this extraction.
                downloadInput.isZipFolderRequired = 0;
                ZipFileExtraction zipFileExtraction = new ZipFileExtraction();
                boolean isExtracted = zipFileExtraction.Extract(downloadInput.zipFileName, extractedDirPath,
                        1, downloadInput.isZipFolderRequired, context);
                if (!isExtracted) {
                    System.out.println("*** Extraction failure *** ");
                    publishProgress("false");
                    return null;
                }

                // For LessonImages.zip, 100 is published only after a successful extraction, and
                // onProgressUpdate completes the callback with it.
                if(downloadInput.zipFileName.equalsIgnoreCase("LessonImages.zip")){
                    publishProgress("100");
                }
                if (isCancelled()) {
                    return null;
                }
                return result;
            } else {

                excel.k12teacherapp.Constants.writeLogToFile("Time Taken: download zip file completed: " + Calendar.getInstance().getTimeInMillis());
                ZipFileExtraction zipFileExtraction = new ZipFileExtraction();
                // An empty target is passed for ordinary packages. The manifest below is then read
                // from <extracted folder>/<zip name without .zip>/.
                boolean isExtracted = zipFileExtraction.Extract(downloadInput.zipFileName, "",
                        downloadInput.isSupportingFiles, downloadInput.isZipFolderRequired, context);
                // A failed extraction is reported, but execution still continues to the manifest
                // read.
                if (!isExtracted) {
                    System.out.println("*** Extraction failure *** ");
                    publishProgress("false");
                }
            }
            System.out.println("*** Extracted Ends*** ");
            System.out.println("*** read manifest starts*** ");
            excel.k12teacherapp.Constants.writeLogToFile("Time Taken: zip file extract completed : " + Calendar.getInstance().getTimeInMillis());

            // CategoryImages.zip publishes "true" and falls through to the final return null, so
            // onPostExecute receives no result.
            if (downloadInput.zipFileName.equalsIgnoreCase("CategoryImages.zip")) {

               publishProgress("true");

            } else {
                Log.d("DownloaderPlugin", "inside else of sdcard");
                // The manifest name is the zip name without .zip plus fileType: for example,
                // Unit1.zip with ".xml" gives <extracted>/Unit1/Unit1.xml. replace removes every
                // ".zip" in the name, not only the suffix.
                String manifest_path = File.separator + (excel.k12teacherapp.Constants.getInternalExtractedFolderPath(context))
                        + File.separator + downloadInput.zipFileName.replace(".zip", "") + "/"
                        + downloadInput.zipFileName.replace(".zip", "") + downloadInput.fileType;

                extractedDirPath = File.separator
                        + (excel.k12teacherapp.Constants.getInternalExtractedFolderPath(context)) + File.separator
                        + downloadInput.zipFileName.replace(".zip", "");

                Log.d("DownloaderPlugin", "manifestpath " + manifest_path);

                File manifestfile = new File(manifest_path);
                // The buffer is sized from the file length and filled by one read call. A missing
                // manifest throws FileNotFoundException, which the outer IOException catch
                // handles.
                byte buffer[] = new byte[(int) manifestfile.length()];
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(new FileInputStream(
                            manifest_path));
                    bis.read(buffer);
                } finally {
                    if (null != bis) {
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
                // The extracted directory, with a trailing slash, is wrapped in an
                // ExtractedDirectoryPath element so that onPostExecute can append it after the
                // manifest XML.
                String xmlPath = "<ExtractedDirectoryPath>"
                        + File.separator
                        + (excel.k12teacherapp.Constants.getInternalExtractedFolderPath(context)) + File.separator
                        + downloadInput.zipFileName.replace(".zip", "") + "/" + "</ExtractedDirectoryPath>";

                // The bytes are decoded with the platform default charset. The manifest file is
                // deleted once its text is in memory.
                String manifestData = new String(buffer);
                File deleteManifest = new File(manifest_path);
                if (deleteManifest.exists()) {
                    deleteManifest.delete();
                }

                // For preloaded assets, the listed resources are handled first, and then the whole
                // extracted directory is deleted.
                if (downloadInput.isPreloadedAsset == 1) {
                    extractLearningResourcePathsAndMove(manifestData, downloadInput.preLoadedDirectoryPath + downloadInput.folderInside, extractedDirPath);
                    excel.k12teacherapp.Constants.deleteFiles(extractedDirPath);
                }

                    Log.d("arrayOfTaskIdNatv XMl ", manifestData);
                    result.setXmlData(manifestData);
                    result.setPath(xmlPath);
                    if (isCancelled()) {
                        return null;
                    }
                    return result;

            }
        } catch (IOException e) {
            Log.d("DownloaderPlugin", "Error here :::::: " + e);
            e.printStackTrace();
            // The text is "false" directly followed by the exception message. onProgressUpdate
            // cannot parse it as a number and forwards it as is.
            String progress = "false" + e.getMessage();
            publishProgress(progress);

        } finally {
            // These run on every path, including early returns. After a successful copy, output is
            // already closed, and closing a FileOutputStream again does nothing.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conection != null) {
                conection.disconnect();
            }
        }
        return null;
    }

    private static class SpeedInfo {
        double kilobits = 0;
        double downspeed = 0;
    }

    /**
     * Converts a byte count and elapsed milliseconds into rates. Bytes per second divided by 125
     * gives kilobits per second: 250000 bytes in 2000 ms gives 125000 bytes/s and 1000 kilobits/s.
     */
    private SpeedInfo calculate(double durationInMillis, double numberOfBytes) {
        double oneThousand = 1000;
        SpeedInfo speedInfo = new SpeedInfo();
        speedInfo.downspeed = (numberOfBytes / durationInMillis) * oneThousand;
        speedInfo.kilobits = speedInfo.downspeed / 125; // kilobits per sec
        return speedInfo;
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs
     * this task. Only what 2 from the speed thread is handled here.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 2) {
                super.handleMessage(msg);
            } else {
                SpeedInfo speedInfo = (SpeedInfo) msg.obj;
                DecimalFormat f = new DecimalFormat("#.##");
                double kb = speedInfo.kilobits;
                Intent intent = new Intent();
                // The unit depends on the kilobit figure. Below 0.99 it is multiplied by 1000 and
                // labelled Bytes/s; up to 1000 it is labelled KB/s; above 1000 it is divided by
                // 1000 and labelled MB/s. For example, 0.5 gives "500 Bytes/s", 1000 gives "1000
                // KB/s" and 1500 gives "1.5 MB/s".
                double mb = kb / 1000;
                if (mb <= 1) {
                    if (kb < 0.99) {
                        String value = f.format(kb * 1000) + " Bytes/s";
                        intent.putExtra("networkSpeed", value);
                    } else {
                        String value = f.format(kb) + " KB/s";
                        intent.putExtra("networkSpeed", value);
                    }
                } else {
                    String value = f.format(mb) + " MB/s";
                    intent.putExtra("networkSpeed", value);
                }
                // The unformatted figure travels with the text, and the status extra marks this
                // broadcast as a network-speed update.
                intent.putExtra("networkSpeedInKBPS", kb);
                intent.setAction(Constants.SERVER_SYNC_BROADCAST);
                intent.putExtra("status", Constants.ServerSyncBroadcastAction.NETWORK_SPEED);
                context.sendBroadcast(intent);
            }
        }
    };

    /**
     * Runs on its own Thread. It reads a fresh connection to the end, counting bytes, and posts a
     * SpeedInfo to mHandler. Timing starts after getInputStream, so connection setup is excluded.
     * Any failure simply posts nothing.
     */
    private final Runnable networkSpeedThread = new Runnable() {
        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            InputStream iStream = null;
            try {
                int SOCKET_READ_TIMEOUT = 3 * 1024;
                String fileURL = downloadInput.fileUrl;
                URL url = new URL(fileURL);

                URLConnection con = url.openConnection();

                con.setUseCaches(false);
                int totalSize = 0;
                iStream = con.getInputStream();
                byte bufferC[] = new byte[SOCKET_READ_TIMEOUT];
                int numRead;
                long startTime = System.currentTimeMillis();
                while ((numRead = iStream.read(bufferC)) != -1) {
                    totalSize += numRead;
                }
                long endTime = System.currentTimeMillis();
                // A transfer timed at 0 ms counts as 1 ms so the rate stays finite.
                double diffTime = ((endTime - startTime) == 0) ? 1 : (endTime - startTime);//Dividing by zero is exception, just to make sure that wont happen
                //Send downloaded bytes and elapsed time to calculate speed and display it
                Message msg = Message.obtain(mHandler, 2,
                        calculate(diffTime, totalSize));
                msg.arg1 = (int) totalSize;
                mHandler.sendMessage(msg);
            } catch (Exception ex) {
                // speed measurement is best effort; failures are ignored
            } finally {
                if (null != iStream) {
                    try {
                        iStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
    };

    /**
     * Unregisters the task first, then routes a non-null result. The order of priority is a
     * Handler, then isNatvieAdd, then the Cordova callback.
     */
    @Override
    protected void onPostExecute(DownloadResult downloadResult) {
        super.onPostExecute(downloadResult);
        try {
            AsyncTaskManager.getInstance().removeTask(DownloadFile.this);
            if (downloadResult != null) {

                if (downloadInput.isReturnResultRequired) {

                    // The Handler receives what 1 with the DownloadResult on success and what 0 on
                    // failure.
                    Message msg = Message.obtain(downloadInput.handler, 1, downloadResult);
                    msg.sendToTarget();

                } else if (downloadInput.isNatvieAdd.length() != 0) {

                    // isNatvieAdd must parse as an int; otherwise the catch below reports failure.
                    // Values 1, 2 and 3 each build the same Insertion task on the result. Any
                    // other number only sends taskID with what 1 to the HandlerManagerSingleton
                    // handler.
                    if (Integer.parseInt(downloadInput.isNatvieAdd) == 1) {
                        Insertion db = new Insertion(context, downloadInput.callbackContext, downloadInput.taskID, downloadInput.userId,
                                downloadInput.isPreloadedAsset, downloadInput.contentCreatedBy,
                                downloadInput.fileType, downloadInput.resourceType);
                        db.execute(downloadResult);

                    } else if (Integer.parseInt(downloadInput.isNatvieAdd) == 2 ||
                            Integer.parseInt(downloadInput.isNatvieAdd) == 3) {
                        Insertion db = new Insertion(context, downloadInput.callbackContext, downloadInput.taskID, downloadInput.userId,
                                downloadInput.isPreloadedAsset, downloadInput.contentCreatedBy, downloadInput.fileType,
                                downloadInput.resourceType);
                        db.execute(downloadResult);
                    } else {

                        Message msg = Message.obtain(HandlerManagerSingleton.getInstance(null).getHandler(),
                                1, downloadInput.taskID);
                        msg.sendToTarget();
                    }
                } else {
                    // Manifest downloads answer with the manifest XML followed by the
                    // ExtractedDirectoryPath element, all inside FromDownloader. Supporting-file
                    // and content downloads answer with the preloaded directory path only.
                    if (downloadInput.isSupportingFiles <= 0 && downloadInput.isContent <= 0) {

                        String response = "<FromDownloader>" + downloadResult.getXmlData()
                                + downloadResult.getPath() + "</FromDownloader>";
                        downloadInput.callbackContext.success(response);

                    } else {
                        downloadInput.callbackContext.success(downloadResult.getPath());
                    }
                }
            } else {

                // A null result also arrives after paths that already reported "true", namely a
                // kept existing file and CategoryImages.zip. Manifest-style downloads then get
                // success("false"), and the others get error("error").
                if (downloadInput.isReturnResultRequired) {

                    Message msg = Message.obtain(downloadInput.handler, 0, downloadResult);
                    msg.sendToTarget();

                } else {
                    if (downloadInput.isSupportingFiles <= 0 && downloadInput.isContent <= 0) {
                        downloadInput.callbackContext.success("false");
                    } else {
                        downloadInput.callbackContext.error("error");
                    }
                }

            }
        } catch (Exception e) {
            // Any exception while routing falls back to the same reporting as a null result.
            e.printStackTrace();
            if (downloadInput.isReturnResultRequired) {
                Message msg = Message.obtain(downloadInput.handler, 0, downloadResult);
                msg.sendToTarget();

            } else {
                if (downloadInput.isSupportingFiles <= 0 && downloadInput.isContent <= 0) {
                    downloadInput.callbackContext.success("false");
                } else {
                    downloadInput.callbackContext.error("error");
                }
            }
        }

    }

    /**
     * A numeric LessonImages.zip value from 0 to 100 becomes a LESSON_PLAN_PROGRESS broadcast, and
     * "100" also completes the callback. Every other value, such as "true", "false" or "false"
     * plus a message, becomes success for manifest-style downloads or error("this error") for
     * supporting-file and content downloads. These values are dropped when results go to a
     * Handler.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        System.out.println("arrayOfTaskIdNatv Exception ");
        Log.d("values", "inside values " + values[0]);
        int downloadProgress = 0;
        boolean progProg = false;
        try {
            downloadProgress = Integer.parseInt(values[0]);
            progProg = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (downloadInput.zipFileName.equalsIgnoreCase("LessonImages.zip")  && (progProg && downloadProgress <= 100)) {
            Intent intentProgressUI = new Intent();
            intentProgressUI.setAction(Constants.SERVER_SYNC_BROADCAST);
            intentProgressUI.putExtra("status", Constants.ServerSyncBroadcastAction.LESSON_PLAN_PROGRESS);
            intentProgressUI.putExtra("downloadProgress", values[0]);
            context.sendBroadcast(intentProgressUI);
            if (values[0].equals("100")) {
                downloadInput.callbackContext.success(values[0]);
            }
        } else {
            if (!downloadInput.isReturnResultRequired) {
                if (downloadInput.isSupportingFiles <= 0 && downloadInput.isContent <= 0) {
                    downloadInput.callbackContext.success(values[0]);
                } else {
                    downloadInput.callbackContext.error("this error");
                }
            }
        }
    }

    /**
     * @param data,
     * @param targetPath,
     * @param path
     * @return This method is used to read the assetpath,packagePath and Href
     * from
     * xml and copy files.
     */
    private boolean extractLearningResourcePathsAndMove(String data, String targetPath, String path) {

        // sourceDirectory holds targetPath, which the caller gives as preLoadedDirectoryPath +
        // folderInside. path is the extracted directory.
        String targetDirectory = path;
        String sourceDirectory = targetPath;
        JSONArray folderArray;

        try {
            folderArray = getAllPathsLearningResourcePathsFromXMLDoument(data);
            if (folderArray.length() != 0) {
                for (int i = 0; i < folderArray.length(); i++) {
                    JSONObject jsonObject = folderArray.getJSONObject(i);
                    String assetPath = jsonObject.getString("assetpath");
                    String extension = FilenameUtils.getExtension(jsonObject.getString("href"));
                    // Each entry starts from sourceDirectory. An href ending in html or htm, in
                    // any case, switches it to <preloaded content folder>/<packagePath>. That
                    // entry is skipped if packagePath resolves outside the folder, for example
                    // "../x".
                    targetDirectory = sourceDirectory;
                    extension = extension.toLowerCase();
                    if (extension.equals("html") || extension.equals("htm")) {
                        String preLoadedContentPath = excel.k12teacherapp.Constants.getInternalPreLoadedContentFolderPath(context);
                        targetDirectory = preLoadedContentPath + "/" + jsonObject.getString("packagePath");
                        if (!isInsideDirectory(preLoadedContentPath, targetDirectory)) {
                            continue;
                        }

                    }
                    // getPath keeps only the directory part: "media/img/a.png" gives "media/img/".
                    // That part is joined under path, and the entry is skipped if it escapes path.
                    String retValue = FilenameUtils.getPath(assetPath);
                    String assetDirectory = (path + File.separator + retValue).replace("\\", "/");
                    if (!isInsideDirectory(path, assetDirectory)) {
                        continue;
                    }
                    excel.k12teacherapp.Constants.copyFilesFromSourceToDestination(targetDirectory, assetDirectory);
                }
                // true means the manifest listed at least one entry, even if every entry was
                // skipped. An empty list or a JSON error gives false.
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * trailing separator blocks a sibling that shares a prefix: base /data/app accepts /data/app/x
     * but not /data/appx. Equal paths count as inside, and an IOException counts as outside.
     */
    private static boolean isInsideDirectory(String baseDir, String childPath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String child = new File(childPath).getCanonicalPath();
            return child.equals(base) || child.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps assetpath values of LearningResource elements, skipping empty ones and those starting
     * with "http". An exception on an element skips that element.
     */
    private List<String> getLearningResourcePathsFromXMLDoument(String data) {
        Document doc = ResponseHandler.getXMLDocumentObj(data);
        List<String> learningResourceList = new ArrayList<String>();
        NodeList nList = doc.getElementsByTagName("LearningResource");

        if (nList.getLength() != 0) {
            String assetPath = null;
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    try {
                        assetPath = eElement.getAttribute("assetpath") == null ? ""
                                : eElement.getAttribute("assetpath");

                        if (assetPath.length() != 0 && !assetPath.startsWith("http")) {
                            learningResourceList.add(assetPath);
                        }
                    } catch (Exception e) {

                    }

                }
            }
        }

        return learningResourceList;
    }

    /**
     * ToolBox and Atlas read LearningToolsResource elements; every other resourceType reads
     * LearningResource. Each element with a non-empty assetpath not starting with "http" yields an
     * object with keys assetpath, href (from the Href attribute) and packagePath. Excluded
     * elements never reach the copy step.
     */
    private JSONArray getAllPathsLearningResourcePathsFromXMLDoument(String data) {
        Document doc = ResponseHandler.getXMLDocumentObj(data);
        List<String> learningResourceList = new ArrayList<>();
        NodeList nList;
        JSONArray arrayList = new JSONArray();
        if (downloadInput.resourceType.equals("ToolBox") || downloadInput.resourceType.equals("Atlas")) {
            nList = doc.getElementsByTagName("LearningToolsResource");
        } else {
            nList = doc.getElementsByTagName("LearningResource");
        }

        if (nList.getLength() != 0) {
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    JSONObject jsonObject = new JSONObject();
                    String assetPath, packagePath;
                    String href;

                    try {
                        assetPath = eElement.getAttribute("assetpath") == null ? ""
                                : eElement.getAttribute("assetpath");
                        packagePath = eElement.getAttribute("packagePath") == null ? ""
                                : eElement.getAttribute("packagePath");
                        href = eElement.getAttribute("Href") == null ? ""
                                : eElement.getAttribute("Href");
                        if (assetPath.length() != 0 && !assetPath.startsWith("http")) {
                            learningResourceList.add(assetPath);
                            jsonObject.put("assetpath", assetPath);
                            jsonObject.put("href", href);
                            jsonObject.put("packagePath", packagePath);
                            arrayList.put(jsonObject);
                        }
                    } catch (Exception e) {

                    }

                }
            }
        }

        return arrayList;
    }

}
