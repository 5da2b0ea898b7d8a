/*
 * Runs as a Cordova plugin that, for the "Decryption" action, works out off the UI thread where a
 * content file should be unpacked into the app's cache directory, then hands the job to
 * DecryptFolder. execute starts decryptAsync. Its doInBackground calls decryptMethod, which reads
 * four arguments, scans an LR_list.json for Ebook pages and either answers at once or fills a
 * DecryptInput. onPostExecute then starts DecryptFolder or reports the error. decryptMethod resets
 * the two dependency fields before checkForDependecyFileExistance fills them, so that order must
 * hold. decryptionErrorHandler wipes the cache and reports through the last stored callback.
 */
package excel.plugins;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import excel.k12teacherapp.Constants;
import excel.k12teacherapp.DecryptFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class Decryption extends CordovaPlugin {

    /**
     * Set in execute before the task starts; checkForDependecyFileExistance and
     * decryptionErrorHandler read this field rather than a parameter to find the cache directory.
     */
    private Context context;
    /**
     * Holds only the most recent call's callback, so if calls overlap, decryptionErrorHandler
     * reports to the latest caller.
     */
    private CallbackContext callBackContext;
    final String ERROR_MESSAGE = "Failed to play content, error while processing";
    /**
     * Appended to the folder of the page being opened, e.g. page folder "/sd/pkgs/book/ch1" gives
     * "/sd/pkgs/book/ch1/assets/data/LR_list.json".
     */
    String readDependencyFilePath = "/assets/data/LR_list.json";
    String writeDependencyFilePath = "/LR_list_decrypted.json";


    /**
     * Source paths that must be decrypted along with the page; replaced on every call and passed
     * on to DecryptFolder.
     */
    ArrayList<String> dependeciesFilesList = new ArrayList();
    /**
     * True when at least one listed dependency already has decrypted output in the cache;
     * decryptMethod then keeps the cache instead of wiping it.
     */
    private boolean dependencyDecryptedFileExits = false;


    @Override
    public boolean execute(String method, JSONArray data, CallbackContext callbackContext) {
        // Stored before dispatch so decryptionErrorHandler can report failures for this call.
        this.callBackContext = callbackContext;

        try {
            if (method.equals("Decryption")) {
                context = cordova.getActivity().getApplicationContext();
                String assetPath = "file:/android_asset/";
                // The file work runs in the background, so execute returns at once and the outcome
                // arrives later through the callback.
                new decryptAsync(data, callbackContext, assetPath, context).execute();
            } else {
                System.out.println("Error sending method name");
                callbackContext.error(ERROR_MESSAGE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(ERROR_MESSAGE);
        }
        // Returns true even for unknown actions; the error for them has already been sent through
        // the callback.
        return true;
    }


    /**
     * Carries the call's arguments to the background thread and delivers a DecryptInput back to
     * the UI thread.
     */
    class decryptAsync extends AsyncTask<Void, Void, DecryptInput> {

        JSONArray data;
        Context context;
        String assetPath;
        CallbackContext callbackContext;

        public decryptAsync(JSONArray data, CallbackContext callbackContext, String assetPath,
                            Context context) {
            this.callbackContext = callbackContext;
            this.data = data;
            this.assetPath = assetPath;
            this.context = context;
        }

        @Override
        protected DecryptInput doInBackground(Void... params) {
            // decryptMethod may already have sent success itself when the target is cached; it
            // then returns a DecryptInput with status false and no error message.
            DecryptInput result = decryptMethod(data, callbackContext, assetPath);
            return result;
        }

        @Override
        protected void onPostExecute(DecryptInput result) {
            super.onPostExecute(result);
            if (result == null) {
                System.out.println("result object is null");
                callbackContext.error(ERROR_MESSAGE);
            } else if (result.status) {
                try {
                    new DecryptFolder(result.sourceLocation, result.targetLocation,
                            result.fileName, result.callbackContext, context,
                            result.fileExtension, decryptionErrorHandler, getPrivateDirectory(context),
                            result.workBookType,result.dependeciesFilesList)
                            .startDecryption();


                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error(ERROR_MESSAGE);
                }

            } else if (!callbackContext.isFinished()) {
                System.out.println("Result object--" + result.errorMessage);
                callbackContext.error(result.errorMessage);
            }
        }
    }

    /**
     * Arguments: 0 is the file path with %20 for spaces, 1 is the shell folder whose parent is the
     * package root, 2 is the folder holding dependency files, and 3 is the workbook type. Example:
     * file "/sd/pkgs/book/ch1/page.html" and shell "/sd/pkgs/book" give packagePath "/sd/pkgs" and
     * targetLoc "/data/data/<pkg>/cache/book/ch1/page.html".
     */
    private DecryptInput decryptMethod(JSONArray data, CallbackContext callbackContext, String assetPath) {

        DecryptInput result = null;
        try {
            Activity activity = cordova.getActivity();

            result = new DecryptInput();
            String internalPath = data.getString(0).toString();
            // Only %20 is decoded; other percent escapes stay in the path.
            internalPath = internalPath.replace("%20", " ");

            String folderTobeDecryptPath = data.getString(1).toString();
            // This parent folder is the prefix that gets swapped for the cache directory when
            // building target paths.
            File packageFile = new File(folderTobeDecryptPath).getParentFile();
            String packagePath = packageFile.getAbsolutePath();

            String shellPath = data.getString(1).toString();
            String readDependeciesfilePath = data.getString(2).toString();
            String workBookType = data.getString(3).toString();


            File sourceLocation = new File(internalPath);
            String fileName = internalPath
                    .substring(internalPath.lastIndexOf('/') + 1);
            Constants.printLoc("fileName--" + fileName);
            String nestedDirName = sourceLocation.getParent().toString()
                    .replaceFirst(assetPath, "");
            String sourceLocationPath = sourceLocation.getParent();
            String targetPath;

            // Free space is measured in the app's external storage folder and compared against the
            // length of the single source file, even when a whole folder is handed on later.
            long availabeMemory = getAvailableSpace(activity);
            long fileSize = sourceLocation.length();

            File hiddenDirectory = getPrivateDirectory(activity);
            String targetLoc = sourceLocation.toString().replace(packagePath,
                    hiddenDirectory.toString());
            String fileType = FilenameUtils.getExtension(fileName);


            // Cleared so that a previous call's dependency state does not affect this one.
            dependencyDecryptedFileExits = false;
            dependeciesFilesList = new ArrayList();

            // Only Ebook pages ending in html or htm get a dependency scan; for other content the
            // list stays empty.
            if ("Ebook".equalsIgnoreCase(workBookType)) {
                if (fileType.equals("html") || fileType.equals("htm")) {

                    checkForDependecyFileExistance(internalPath, readDependeciesfilePath, packagePath);
                    result.dependeciesFilesList = dependeciesFilesList;

                }

            }

            if (new File(targetLoc).exists() && dependeciesFilesList.size() == 0) {
                targetPath = "file://" + targetLoc;
                System.out.println("targetPath<><>" + targetPath);
                callbackContext.success(targetPath);
                return result;
            }


            // When the target is missing and no dependency output was found, the whole cache
            // directory is deleted, so the cache holds content from one package at a time.
            if (!new File(targetLoc).exists() && !dependencyDecryptedFileExits) {
                // try Clean directory again
                FileUtils.deleteDirectory(new File(hiddenDirectory.toString()));
            }

            File myDirectory = getPrivateDirectory(activity);

            if (sourceLocation.exists()) {


                // For example, "/sd/pkgs/book/ch1" minus "/sd/pkgs" gives "/book/ch1", which
                // splits into "", "book", "ch1". The leading empty element resolves to the parent
                // itself.
                String relativePath = sourceLocationPath.replace(packagePath, "");
                String[] path = relativePath.split(File.separator);
                createDirectoryPath(path, myDirectory);


                // HTML pages need the shell's framework and support files copied next to them in
                // the cache.
                if (fileType.equals("html") || fileType.equals("htm")) {

                    // copy framework, shell and common support files
                    copyFrameworkAndShell(myDirectory, shellPath);
                }


                // This is the cache mirror of the source's folder, e.g.
                // "/data/data/<pkg>/cache/book/ch1".
                File fileWithinMyDir = new File(myDirectory.getAbsolutePath()
                        + relativePath);


                Constants.printLoc("fileWithinMyDir-- --" + fileWithinMyDir);


                long bytes = fileWithinMyDir.length();
                // Integer division happens before widening to double, so bytesKb holds whole
                // kilobytes; it is only printed.
                double bytesKb = bytes / 1024;

                System.out.println("bytesKb : " + bytesKb);

                // Free space must be strictly greater than the source file's size.
                if (availabeMemory > fileSize) {
                    Constants.printLoc("sourceDirectory-- -- "
                            + sourceLocation.getParent());

                    // For HTML the whole source folder maps onto the mirrored cache folder; any
                    // other type maps a single file to that folder plus its file name.
                    if (fileType.equals("html") || fileType.equals("htm")) {

                        result.sourceLocation = sourceLocation.getParentFile();
                        result.targetLocation = fileWithinMyDir;
                        result.workBookType = workBookType;
                    } else {
                        result.sourceLocation = sourceLocation;
                        result.targetLocation = new File(fileWithinMyDir,
                                fileName);
                    }

                    result.status = true;
                    result.fileExtension = fileType;
                    // The base name without extension, e.g. "page" for "page.html".
                    result.fileName = FilenameUtils.removeExtension(fileName);
                    result.callbackContext = callbackContext;
                } else {
                    // insufficient memory
                    result.status = false;
                    result.errorMessage = "Failed to play content, insufficient Memory!!";
                }
            } else {
                // file doesn't exists
                result.status = false;
                result.errorMessage = "Failed to play content, file doesn't exists";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing argument at index 0 to 3, is reported with the same
            // file-missing message.
            result.status = false;
            result.errorMessage = "Failed to play content, file doesn't exits";
        }
        return result;

    }

    /**
     * Carries the result from the background step to onPostExecute. errorMessage is set only on
     * failure, and dependeciesFilesList only for Ebook HTML pages.
     */
    private class DecryptInput {
        boolean status;
        File sourceLocation;
        File targetLocation;
        String fileName;
        String fileExtension;
        CallbackContext callbackContext;
        String errorMessage;
        String workBookType;
        ArrayList<String> dependeciesFilesList;
    }

    /**
     * For each entry of interactivity_list and game_list in the page's LR_list.json, it queues
     * source paths whose decrypted copy is missing and sets dependencyDecryptedFileExits when a
     * copy is present. It returns true when nothing was found missing; decryptMethod ignores this
     * value and reads the fields instead. targetDirPath is argument 2 of the call.
     */
    private boolean checkForDependecyFileExistance(String filePath, String targetDirPath, String packageDirPath) {
        boolean deptAvailable = true;
        try {

            File sourceLocation = new File(filePath);
            File directory = sourceLocation.getParentFile();
            File readDependeciesfilePath = new File(directory + readDependencyFilePath);

            // A missing list, an empty file or a missing LR_list object all mean no dependencies,
            // leaving the list empty.
            if (!readDependeciesfilePath.exists()) {
                return deptAvailable;
            }

            JSONArray interactivity_list = null;
            JSONArray game_list = null;
            String json = readFileData(readDependeciesfilePath.getAbsolutePath());


            if (json == null || json.isEmpty()) {
                return deptAvailable;
            }

            if (json != null && !json.isEmpty()) {
                JSONObject jsonObject = new JSONObject(json);

                JSONObject LR_list = jsonObject.optJSONObject("LR_list");
                if (LR_list == null) {
                    return deptAvailable;
                }

                interactivity_list = LR_list.optJSONArray("interactivity_list");
                game_list = LR_list.optJSONArray("game_list");
                // Replaced again here; decryptMethod reads the field after this returns, so it
                // sees this list.
                dependeciesFilesList = new ArrayList();
                if (interactivity_list != null) {


                    for (int i = 0; i < interactivity_list.length(); i++) {
                        String interaction = interactivity_list.optString(i);
                        if (interaction != null && !interaction.isEmpty()) {
                            // The regex removes "../" steps (it matches a dot, any character and a
                            // slash), so entries resolve under targetDirPath.
                            interaction = interaction.replaceAll("\\../", "");
                            interaction = interaction.replaceAll("%20", " ");
                            String sourceFilePath = targetDirPath + File.separator + interaction;
                            // The package prefix is stripped so the destination mirrors the source
                            // under the cache. Example: "/sd/pkgs/book/lr" minus "/sd/pkgs" gives
                            // "/book/lr", so the destination is
                            // "/data/data/<pkg>/cache/book/lr/quiz/q.html".
                            String packageName = targetDirPath.replace(packageDirPath, "");
                            String destFilePath = getPrivateDirectory(context).toString() + packageName + File.separator + interaction;
                            if (!new File(destFilePath).exists()) {
                                deptAvailable = false;
                                // A missing source is skipped, but the entry still counts as
                                // unavailable.
                                if (!new File(sourceFilePath).exists()) {
                                    continue;
                                }

                                dependeciesFilesList.add(sourceFilePath);

                                // for Html based lr we will copy extracted folder also
                                if (FilenameUtils.getExtension(sourceFilePath).contains("htm")) {

                                    String sourceEncryptedFileName = FilenameUtils.removeExtension(sourceFilePath);
                                    String destEncryptedFileName = FilenameUtils.removeExtension(destFilePath);

                                    File sourceFile = new File(sourceFilePath);
                                    String sourceFolderPath = sourceFilePath.replace(File.separator + sourceFile.getName(), "");

                                    File destFile = new File(destFilePath);
                                    String destcryptedFolderPath = destFilePath.replace(File.separator + destFile.getName(), "");


                                    // The destination path without extension is the expected
                                    // extracted folder, e.g. ".../quiz/q".
                                    if (!new File(destEncryptedFileName).exists()) {

                                        if (new File(sourceEncryptedFileName).exists()) {
                                            deptAvailable = false;
                                            dependeciesFilesList.add(sourceEncryptedFileName);

                                        } else if (new File(destcryptedFolderPath).exists()) {
                                            // The containing folder already being in the cache
                                            // counts as decrypted output.
                                            dependencyDecryptedFileExits = true;
                                        } else {

                                            // Failing both, the whole containing source folder is
                                            // queued, e.g. "/sd/pkgs/book/lr/quiz".
                                            deptAvailable = false;
                                            if (new File(sourceFolderPath).exists()) {
                                                dependeciesFilesList.add(sourceFolderPath);
                                            }


                                        }

                                    } else {
                                        dependencyDecryptedFileExits = true;
                                    }
                                }


                            } else {
                                dependencyDecryptedFileExits = true;
                            }


                        }
                    }
                }


                // Game entries follow the same rules as interactivity entries, with destinations
                // under the same cache mirror.
                if (game_list != null) {

                    for (int i = 0; i < game_list.length(); i++) {
                        String gameFile = game_list.optString(i);
                        if (gameFile != null && !gameFile.isEmpty()) {
                            gameFile = gameFile.replaceAll("\\../", "");
                            gameFile = gameFile.replaceAll("%20", " ");
                            String sourceFilePath = targetDirPath + File.separator + gameFile;
                            String packageName = targetDirPath.replace(packageDirPath, "");
                            String gameDestpath = getPrivateDirectory(context).toString() + packageName + File.separator + gameFile;
                            if (!new File(gameDestpath).exists()) {
                                deptAvailable = false;
                                if (!new File(sourceFilePath).exists()) {
                                    continue;
                                }

                                dependeciesFilesList.add(sourceFilePath);

                                // for Html based lr we will copy extracted folder also
                                if (FilenameUtils.getExtension(sourceFilePath).contains("htm")) {

                                    String sourceEncryptedFileName = FilenameUtils.removeExtension(sourceFilePath);
                                    String destEncryptedFileName = FilenameUtils.removeExtension(gameDestpath);

                                    File sourceFile = new File(sourceFilePath);
                                    String sourceFolderPath = sourceFilePath.replace(File.separator + sourceFile.getName(), "");

                                    File destFile = new File(gameDestpath);
                                    String destcryptedFolderPath = gameDestpath.replace(File.separator + destFile.getName(), "");


                                    if (!new File(destEncryptedFileName).exists()) {

                                        if (new File(sourceEncryptedFileName).exists()) {
                                            deptAvailable = false;
                                            dependeciesFilesList.add(sourceEncryptedFileName);

                                        } else if (new File(destcryptedFolderPath).exists()) {
                                            dependencyDecryptedFileExits = true;
                                        } else {

                                            deptAvailable = false;
                                            if (new File(sourceFolderPath).exists()) {
                                                dependeciesFilesList.add(sourceFolderPath);
                                            }


                                        }

                                    } else {
                                        dependencyDecryptedFileExits = true;
                                    }
                                }


                            } else {
                                dependencyDecryptedFileExits = true;
                            }


                        }
                    }
                }


            }
        } catch (Exception e) {

        }
        // Parse and file errors are swallowed, so the caller gets whatever was collected before
        // the failure.
        return deptAvailable;
    }

    /**
     * Joins lines with the system line separator and drops the final character, which is the
     * trailing newline when the separator is one character. An empty or unreadable file makes the
     * method return null.
     */
    public String readFileData(String path) {

        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(path));
            StringBuilder sb = new StringBuilder();
            String lineSeparator = System.getProperty("line.separator");
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append(lineSeparator);
            }
            sb.deleteCharAt(sb.length()-1);
            br.close();
            return sb.toString();

        } catch (Exception e) {

        } finally {
            try {
                br.close();
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * This fixed cache path is built from the package name, and it is the same folder that
     * decryptMethod and decryptionErrorHandler delete.
     */
    private File getPrivateDirectory(Context context) {
        String privateDir = "/data/data/" + context.getPackageName()
                + "/cache/";


        return new File(privateDir);

    }

    /**
     * Creates one level at a time with mkdir, each under the previous one, leaving existing
     * folders alone; it returns the deepest folder.
     */
    private File createDirectoryPath(String[] path, File parent) {

        File childDir = parent;
        for (int i = 0; i < path.length; i++) {
            File childObj = new File(parent, path[i]);

            if (!childObj.exists() && !childObj.isDirectory()) {
                childObj.mkdir();
            }
            parent = childObj;
        }

        childDir = parent;

        return childDir;
    }

    /**
     * Copies framework, shell, activitiesCommon, SupportingFiles and app-initializer.js from
     * shellPath into cache/<shell name>, each only if it is absent, so later pages reuse them. An
     * IOException is printed and swallowed, so decryption continues without them.
     */
    private void copyFrameworkAndShell(File myDirectory, String shellPath) {
        try {
            File shellFile = new File(shellPath);
            String shellName = shellFile.getName();
            File shell = new File(myDirectory, shellName);
            // E.g. shellPath "/sd/pkgs/book" gives
            // "/data/data/<pkg>/cache/book/app-initializer.js".
            File appInitializer = new File(myDirectory, shellName
                    + File.separator + "app-initializer.js");
            String framework = shellPath + File.separator + "framework";
            String shellSourcePath = shellPath + File.separator + "shell";
            String appInitializerSourcePath = shellPath + File.separator
                    + "app-initializer.js";
            String activityCommon = shellPath + File.separator
                    + "activitiesCommon";
            String supportingFile = shellPath + File.separator
                    + "SupportingFiles";

            if (!new File(shell, "framework").exists()) {
                FileUtils.copyDirectoryToDirectory(new File(framework), shell);
            }
            if (!new File(shell, "shell").exists()) {
                FileUtils.copyDirectoryToDirectory(new File(shellSourcePath),
                        shell);
            }
            // A stream copy of a single file; the output is closed before the input.
            if (!appInitializer.exists()) {
                FileInputStream in = new FileInputStream(new File(
                        appInitializerSourcePath));
                try {
                    FileOutputStream out = new FileOutputStream(appInitializer);
                    try {
                        IOUtils.copy(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
            if (!new File(shell, "activitiesCommon").exists()) {
                FileUtils.copyDirectoryToDirectory(new File(activityCommon),
                        shell);
            }
            if (!new File(shell, "SupportingFiles").exists()) {
                FileUtils.copyDirectoryToDirectory(new File(supportingFile),
                        shell);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Free bytes are available blocks times block size. Both are cast to long first because, for
     * example, 1,000,000 blocks of 4096 bytes is 4,096,000,000, beyond the int range. The line
     * labelled KB prints bytes.
     */
    public static long getAvailableSpace(Context context) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().toString()
                + "/Android/data/"+context.getPackageName());
        long bytesAvailable = (long) stat.getAvailableBlocks()
                * (long) stat.getBlockSize();

        System.out.println("SpaceKB :" + bytesAvailable);
        System.out.println("SpaceMB :" + bytesAvailable / (1024 * 1024));
        System.out.println("SpaceGB :" + bytesAvailable / (1024 * 1024 * 1024));

        return bytesAvailable;
    }


    /**
     * Given to DecryptFolder. Any message wipes the cache directory and sends a failure to the
     * last stored callback; if the deletion throws, no error is sent.
     */
    private Handler decryptionErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                File hiddenDirectory = getPrivateDirectory(context);
                FileUtils.deleteDirectory(hiddenDirectory);
                callBackContext.error("Failed to play content, please try again");
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    };


}
