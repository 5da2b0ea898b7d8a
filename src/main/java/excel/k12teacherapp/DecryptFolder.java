/*
 * Decrypts a file or folder tree into a target directory and reports the resulting file URL
 * through a Cordova callback. startDecryption first walks the chosen sources with
 * copyAndDecryptFolderToInternalStorage, which only creates directories and queues one
 * input/output path pair per file in fileStream. It then starts background tasks for at most
 * BATCH_SIZE pairs at a time; each task decrypts or plainly copies its file and passes a boolean
 * status through decryptionHandler to decryptionProcess. That method updates the shared counters,
 * starts the next batch once a whole batch has finished, and answers the callback when no file is
 * left. The queue and counters are never reset, so startDecryption is meant to run once per
 * instance.
 */
package excel.k12teacherapp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.crypto.Cipher;

import org.apache.commons.io.FilenameUtils;
import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class DecryptFolder {

    File targetLocation, privateDirectoryPath;
    File sourceLocation;
    String fileExtension, fileName, decryptedFilePath,workBookType;
    Handler errorHandler;
    Context context;
    CallbackContext callbackContext;
    private ArrayList<FileInputOutputStream> fileStream ;
    /**
     * totalFileCount starts as the queue size and counts down as tasks report, while
     * decryptedFileCount counts up, so their sum stays equal to the queue size.
     */
    private int totalFileCount, decryptedFileCount;
    ArrayList<String> dependeciesFilesList;

    /**
     * Caps how many tasks start together, and is also the step decryptionProcess uses to tell that
     * a batch has fully finished.
     */
    private int BATCH_SIZE = 50;
    /**
     * JSON key carrying each task's boolean result from onPostExecute to decryptionHandler.
     */
    private String DECRYPTED_STATUS = "status";

    int batchCount = 0;
    Cipher cipher = null;
    long encryptStartTime = 0;
    /**
     * Compared case-insensitively with workBookType to switch on e-book handling both here and in
     * the background task.
     */
    String eBook = "Ebook";

    private int fileIndex = 0;  //Index required to get the parallel processed file path.

    public DecryptFolder(File sourceLocation, File targetLocation, String fileName,
                         CallbackContext callbackContext, Context context,
                         String fileExtension, Handler errorHandler,
                         File privateDirectoryPath,
                         String workBookType,
                         ArrayList<String> dependeciesFilesList) {
        try {
            this.sourceLocation = sourceLocation;
            this.targetLocation = targetLocation;
            this.fileName = fileName;
            this.context = context;
            this.fileExtension = fileExtension;
            this.errorHandler = errorHandler;
            this.callbackContext = callbackContext;
            fileStream = new ArrayList<FileInputOutputStream>();
            this.privateDirectoryPath = privateDirectoryPath;
            this.workBookType = workBookType;
            this.dependeciesFilesList = dependeciesFilesList;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startDecryption() throws Exception {
        encryptStartTime = System.currentTimeMillis();
        if (fileExtension.equalsIgnoreCase("html") || fileExtension.equalsIgnoreCase("htm")) {

            File active = new File(sourceLocation, fileName);

            // If sourceLocation holds an entry named exactly fileName, only that entry and its
            // sibling fileName.ext are queued; otherwise the whole source tree is walked.
            if(active.exists())
            {
                this.decryptedFilePath="file://"+ this.targetLocation+File.separator+fileName+"."+fileExtension;
                File inputStream = new File(this.targetLocation, fileName);
                copyAndDecryptFolderToInternalStorage(active, inputStream);
                String jsFileName = fileName + "." + fileExtension;
                File jsSourceFile = new File(sourceLocation, jsFileName);
                active = new File(this.targetLocation, jsFileName);
                copyAndDecryptFolderToInternalStorage(jsSourceFile, active);
            }
            else
            {
                this.decryptedFilePath="file://"+ this.targetLocation + File.separator+fileName+"."+fileExtension;
                copyAndDecryptFolderToInternalStorage(sourceLocation, targetLocation);
            }

            if(workBookType.equalsIgnoreCase(eBook))
            {

                if(dependeciesFilesList != null && dependeciesFilesList.size() > 0)
                {
                    for (String filePath : dependeciesFilesList)
                    {
                        File filePath1 = new File(filePath);
                        // Each dependency path is rebuilt under privateDirectoryPath from the
                        // marker folder onward, so a/MARKER/b/c.js becomes private/MARKER/b/c.js;
                        // a path without the marker is skipped.
                        String[] temp = filePath.split("OxfordAdvantage");
                        if(temp.length > 1) {
                            String tmpName = privateDirectoryPath.toString() + File.separator + "OxfordAdvantage" + temp[1];
                            File inputStream = new File(tmpName);
                            copyAndDecryptFolderToInternalStorage(filePath1, inputStream);
                        }
                    }
                }
            }
        } else {
            // For non-HTML content the reported URL is the target folder itself.
            this.decryptedFilePath="file://"+ this.targetLocation;
            copyAndDecryptFolderToInternalStorage(sourceLocation, targetLocation);

        }
        // If nothing was queued, no task starts and decryptionProcess is never reached, so the
        // callback is answered here.
        totalFileCount = fileStream.size();
        Constants.printLoc("Decryption start time---" + System.currentTimeMillis() + " file count--" + totalFileCount);
        // An empty queue means no task ever starts to call decryptionProcess.
        if (totalFileCount == 0) {
            callbackContext.success(this.decryptedFilePath);
            return;
        }

        cipher = EncryptionUtil.getInstance().generateChipher();
        // Starts only the first batch; later batches are started from decryptionProcess.
        callAsyncDecrypt(fileStream);
    }

    /**
     * Mirrors the directory structure of srcFile under desFile right away, but only queues files;
     * no file content is read or written until the background tasks run.
     */
    public void copyAndDecryptFolderToInternalStorage(File srcFile, File desFile) throws Exception {
        if (srcFile.isDirectory()) {
            if (!desFile.exists()) {
                desFile.mkdir();
            }
            String[] fileList = srcFile.list();
            // list() returns null when the directory cannot be read, and that folder is then
            // silently skipped.
            if(fileList == null){
                return;
            }

            for (int i = 0; i < fileList.length; i++) {
                copyAndDecryptFolderToInternalStorage(new File(srcFile, fileList[i]),
                        new File(desFile, fileList[i]));
            }
        } else {
            Constants.printLoc("file path------" + srcFile.getAbsolutePath());
            // Parent folders are created now so that the FileOutputStream opened later in the task
            // does not fail.
            if (!desFile.getParentFile().exists()) {
                desFile.getParentFile().mkdirs();
            }
            // Queue order is walk order, which decryptionProcess relies on when it slices the next
            // batch by position.
            fileStream.add(new FileInputOutputStream(srcFile.getAbsolutePath(),desFile.getAbsolutePath(), ++fileIndex));
        }
    }

    public void callAsyncDecrypt(ArrayList<FileInputOutputStream> fileInputStream) {
        // With 120 queued pairs this starts 50 tasks; with 12 it starts all 12.
        int iterateCount = fileInputStream.size() > BATCH_SIZE ? BATCH_SIZE : fileInputStream.size();
        Constants.printLoc("Decrypt Batch size----" + iterateCount + " batch No" + ++batchCount);
        for (int i = 0; i < iterateCount; i++) {
            fetchData(fileInputStream.get(i), true);
        }
    }

    /**
     * Parallel tasks share the thread pool executor and run at the same time; otherwise
     * AsyncTask's serial executor runs them one after another.
     */
    private void fetchData(FileInputOutputStream stream, boolean isParrallel) {
        if (isParrallel) {
            new AsyncDecrypt().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stream);
        } else {
            new AsyncDecrypt().execute(stream);
        }

    }

    public class AsyncDecrypt extends AsyncTask<FileInputOutputStream, Void ,Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(FileInputOutputStream... voids)
        {
            // Stays false if decrypting or copying throws, including on OutOfMemoryError, so the
            // task then reports a failure instead of crashing.
            Boolean isCompleted = false;
            try {
               long decryptStartTime =  System.currentTimeMillis();
               Constants.printLoc("Decrypt start time---"+voids[0].inFile+" index="+voids[0].index);

                // Only e-book files taken from sourceLocation are sorted by type; dependency files
                // from elsewhere always go through decryption.
                if (eBook.equalsIgnoreCase(workBookType) && voids[0].inFile.startsWith(sourceLocation.getAbsolutePath())) {

                    // contains("htm") matches both htm and html, so pages and mp4 videos are
                    // decrypted while other assets are treated as stored unencrypted.
                    if(FilenameUtils.getExtension(voids[0].inFile).contains("htm") || FilenameUtils.getExtension(voids[0].inFile).contains("mp4"))
                    {
                        Log.d("EncryptedContent Ebook", ""+voids[0].inFile);
                        EncryptionUtil.getInstance().decryptAESDotNetCompatible(new FileInputStream(voids[0].inFile), new FileOutputStream(voids[0].outFile));
                        isCompleted = true;
                        Constants.printLoc("Decrypt time taken ---"+voids[0].inFile+"------"+ (System.currentTimeMillis()-decryptStartTime)/1000+"sec");
                    }
                    else
                    {
                        Log.d("EncryptedContent js", ""+voids[0].inFile);
                        // Non-page, non-video e-book assets are copied byte for byte to the output
                        // path.
                        EncryptionUtil.getInstance().copyUnEncryptedFileToDestination(new FileInputStream(voids[0].inFile), new FileOutputStream(voids[0].outFile));
                        isCompleted = true;
                    }
                }
                else
                    {
                    Log.d("EncryptedContent nonEB", ""+voids[0].inFile);
                    EncryptionUtil.getInstance().decryptAESDotNetCompatible(new FileInputStream(voids[0].inFile), new FileOutputStream(voids[0].outFile));
                    isCompleted = true;
                        Constants.printLoc("Decrypt time taken ---"+voids[0].inFile+"------"+ (System.currentTimeMillis()-decryptStartTime)/1000+"sec");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            catch (OutOfMemoryError me)
            {
                me.printStackTrace();
            }
            return isCompleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            Constants.printLoc("File decrypted status---"+result);
            // The status is wrapped as JSON and handled directly instead of being posted, so
            // decryptionProcess runs at once on the thread that runs onPostExecute.
            Message msg = new Message();
            JSONObject object = new JSONObject();
            try {
                object.put(DECRYPTED_STATUS,result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            msg.obj = object.toString();
            decryptionHandler.handleMessage(msg);
        }
    }

    private Handler decryptionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Any parse failure is only printed, and that file is then never counted, so the
                // callback would not be answered.
                JSONObject object = new JSONObject(msg.obj.toString());
                boolean result = object.getBoolean(DECRYPTED_STATUS);
                decryptionProcess(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called once per finished task; AsyncTask runs onPostExecute on the main thread, so these
     * counter updates do not overlap.
     */
    private  void decryptionProcess(boolean result){
        totalFileCount = totalFileCount-1;
        decryptedFileCount = decryptedFileCount+1;
        Constants.printLoc("Decryption completed file number" + decryptedFileCount + "/" + totalFileCount);

        // A failed file is reported to errorHandler, but the remaining files keep going and
        // success is still sent at the end.
        if(!result) {
            Message msg = new Message();
            errorHandler.handleMessage(msg);
        }

        if (totalFileCount == 0) {
            Constants.printLoc("Completed decrypting all the files -- " + (System.currentTimeMillis() - encryptStartTime) / 1000);
            callbackContext.success(this.decryptedFilePath);
        } else {
            // With 120 files, after 50 finish the next slice is 50 to 100; after 100 finish only
            // 20 remain, so it is 100 to 120; after 120 the callback fires.
            int listSize = totalFileCount > BATCH_SIZE ? BATCH_SIZE : totalFileCount;
            // Start the next batch once every file of the current batch has finished.
            if (decryptedFileCount % BATCH_SIZE == 0) {
                // The slice is copied into a new list, and callAsyncDecrypt starts every pair in
                // it, since it holds at most BATCH_SIZE entries.
                callAsyncDecrypt(new ArrayList<FileInputOutputStream>(fileStream.subList(decryptedFileCount, decryptedFileCount + listSize)));
            }
        }
    }

}
