/*
 * Stores the metadata of a downloaded content package in the local SQLite database on a background
 * thread, then reports the outcome. doInBackground takes the extraction directory from the
 * download path. JSON data goes to LP_JsonDataManager on the UI thread. XML data is parsed and
 * routed by the root tags it contains. Lesson-plan packages pass through a fixed chain of private
 * steps, where each step writes its tables and then calls the next one, and only the last step
 * reports "true" through the Cordova callback. Learning-resource packages update one asset row
 * keyed by the task id and then signal a shared Handler instead. SQL is built by concatenation,
 * with document and caller text quoted through sqlLiteral.
 */
package excel.database;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import excel.JsonParser.LP_JsonDataManager;
import excel.JsonParser.LP_JsonParserInput;
import excel.download.DownloadResult;
import excel.k12teacherapp.Constants;
import excel.k12teacherapp.HandlerManagerSingleton;
import excel.k12teacherapp.ResponseHandler;
import excel.k12teacherapp.sqliteHelper;
import excel.serversync_prepackage_dataparser.TestParsingInput;
import excel.serversync_prepackage_dataparser.TestParsing_Manager;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The AsyncTask result is always null. Outcomes travel instead through callbackContext, Handler
 * messages, or the parsers this task hands its input to.
 */
public class Insertion extends AsyncTask<DownloadResult, String, String> {

    /**
     * Receives "true", "false", or "false" followed by the exception text. success is used for
     * both outcomes, so the receiver must tell them apart by the message text. sendStatus falls
     * back to the handler when this is null.
     */
    CallbackContext callbackContext;
    String taskId, userId;
    JSONArray array = null;
    String fileType;
    private Context context;
    /**
     * Empty by default, which sends learning-resource packages to the LearningResources tag and
     * the LessonResources table. Only "ToolBox" or "Atlas" select the tool tables, and only the
     * second constructor sets this field.
     */
    String resourceType = "";
    /**
     * Neither constructor assigns this field, so it keeps Java's default of false unless it is set
     * before execute. While it is false, every insert loop in the lesson-plan chain is skipped,
     * and only the deletes and the empty-list updates run.
     */
    boolean isPrepackagedTableRequired;
    /**
     * Zero means the content was extracted under the download's directory, so relative paths get
     * that directory prefixed. A nonzero value keeps relative paths and cuts http resource paths
     * so they start at "Class". The flag is also written as text into several isPreloaded columns.
     */
    int isPreloadedAsset;
    /**
     * Written into the CreatedBy columns. When isPreloadedAsset is 0, it also limits which
     * chapter-plan and task rows are deleted before they are inserted again.
     */
    String createdBy;
    /**
     * Set only by the first constructor and null with the second. It is passed to both the JSON
     * parser and the test parser.
     */
    private String classId;

    /**
     * Target of the sendStatus messages when callbackContext is null. Only the first constructor
     * sets it.
     */
    private Handler handler;

    /**
     * Used by callers that supply a Handler and a class id. resourceType stays empty here, so
     * learning resources go to the LessonResources table.
     */
    public Insertion(Context context, CallbackContext callbackContext, String taskId, String userId, int isPreloadedAsset,
                     String createdBy, String fileType, Handler handler, String classId) {
        this.callbackContext = callbackContext;
        this.taskId = taskId;
        this.userId = userId;
        this.isPreloadedAsset = isPreloadedAsset;
        this.fileType = fileType;
        this.createdBy = createdBy;
        this.context = context;
        this.handler = handler;
        this.classId = classId;
    }

    /**
     * Used for downloads whose resourceType selects the ToolBox or Atlas tables. handler and
     * classId stay null with this constructor.
     */
    public Insertion(Context context, CallbackContext callbackContext, String taskId, String userId, int isPreloadedAsset,
                     String createdBy, String fileType, String resourceType) {
        this.callbackContext = callbackContext;
        this.taskId = taskId;
        this.userId = userId;
        this.isPreloadedAsset = isPreloadedAsset;
        this.fileType = fileType;
        this.createdBy = createdBy;
        this.context = context;
        this.resourceType = resourceType;
    }

    /**
     * Turns any value into a single-quoted SQLite literal with embedded quotes doubled, so it's
     * becomes 'it''s'. String.valueOf turns null into the text null, so a null value is stored as
     * that four-letter string and not as SQL NULL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Only data[0] is read, and any further results are ignored. The method returns null on every
     * path. An exception thrown anywhere below ends the method in the catch without any callback
     * from this method.
     */
    protected String doInBackground(DownloadResult... data) {

        try {

            // Example: <ExtractedDirectoryPath>/data/pkg/</ExtractedDirectoryPath> becomes
            // /data/pkg/. This string is later prefixed to relative asset paths, so it must keep
            // its trailing separator for the joined paths to be valid.
            String directoryPath = data[0].getPath().replace("<ExtractedDirectoryPath>", "")
                                                    .replace("</ExtractedDirectoryPath>", "");

            // fileType must not be null. Only the exact string .json selects the JSON path; any
            // other value, including .JSON, is parsed as XML.
            if (this.fileType.equals(".json")) {

                //Create an instance of LP_JsonParserInput.
                final LP_JsonParserInput input = new LP_JsonParserInput();

                //set values that are to be passed to the input object,
                //these values will be then passed to the managers to use them.
                input.dataObject = new JSONObject(data[0].getXmlData());
                // The input object is captured by the Runnable below, so every field must be
                // filled here before the parse is posted to another thread.
                input.directoryPath = directoryPath;
                input.isPreloadedAsset = this.isPreloadedAsset;
                // Each path builds its own sqliteHelper from the context instead of sharing one.
                input.dataBaseHelper = new sqliteHelper(this.context);
                input.userId = this.userId;
                input.classId = classId;
                input.taskId = this.taskId;
                input.createdBy = this.createdBy;
                input.callbackContext = callbackContext;

                //send the context into input.
                input.context = this.context;

                //run the parsing on the main UI thread.
                ((Activity) context).runOnUiThread(new Runnable() {
                    // Parsing runs on the UI thread and not on this worker. The context must be an
                    // Activity, or the cast throws ClassCastException, which the outer catch
                    // absorbs. doInBackground returns without waiting for the parse to finish.
                    @Override
                    public void run() {

                        //call parse function on the LP_JsonDataManager class.
                        new LP_JsonDataManager(input).parse();
                    }
                });

            } else {

                // The text from getXmlData is parsed as XML here. A malformed document throws into
                // the outer catch, and no callback is made.
                Document document = ResponseHandler.getXMLDocumentObj(data[0].getXmlData());

                // The order of the branches decides which handler owns a document. A
                // QuestionsAndChoices tag, or Tests together with resource, wins over every later
                // check, so such a document never reaches the learning-resource or lesson-plan
                // branches. normalize merges adjacent text nodes before a handler walks the tree.
                if (document.getElementsByTagName("QuestionsAndChoices").getLength() != 0 || (document.getElementsByTagName("Tests").getLength() != 0 && document.getElementsByTagName("resource").getLength() != 0)) {
                    document.getDocumentElement().normalize();
                    QuestionsAndChoicesParseAndIns(document, directoryPath, taskId, userId, callbackContext, isPreloadedAsset, createdBy);
                } else if (document.getElementsByTagName("Assignments").getLength() != 0) {
                    document.getDocumentElement().normalize();
                    AssignmentsParseAndINs(document, directoryPath, taskId, callbackContext);
                } else if (document.getElementsByTagName("LearningResources").getLength() != 0 || document.getElementsByTagName("LearningToolsResources").getLength() != 0) {
                    document.getDocumentElement().normalize();
                    LearningResourceParseAndINs(document, directoryPath, taskId, isPreloadedAsset, callbackContext);
                } else if (document.getElementsByTagName("TeacherClassLessonPlanDetails").getLength() != 0) {
                    document.getDocumentElement().normalize();
                    insertPrePackagedLessonPlanMetaDataDetails(document, directoryPath, taskId, userId,
                                                                callbackContext, isPrepackagedTableRequired, isPreloadedAsset, createdBy);
                } else {
                    // Documents that match no branch are echoed back. The raw data and the path
                    // are joined with no separator and wrapped in FromDownloader tags.
                    callbackContext.success("<FromDownloader>"
                                            + data[0].getXmlData() + data[0].getPath()
                                            + "</FromDownloader>");
                }
            }

        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        return null;
    }

    /**
     * Entry point of the lesson-plan chain, which only forwards to the first step. The order is
     * fixed: resource categories, lesson resources, chapter plans, lesson plans, lesson stages,
     * then skills. Only the skills step reports "true".
     */
    private void insertPrePackagedLessonPlanMetaDataDetails(Document document,
                                                            String directoryPath, String taskId, String userId,
                                                            CallbackContext callbackContext, boolean isPrepackagedTableRequired, int isPreloadedAsset,
                                                            String createdBody) {
        insertPrePackagedResourceCategory(document, directoryPath, taskId, userId,
                                          callbackContext, isPrepackagedTableRequired, isPreloadedAsset, createdBody);
    }

    /**
     * Writes userDefinemetadata elements into UserDefineMetadata, then calls the next step. That
     * call sits inside this try, so an exception escaping a later step outside that step's own try
     * is also reported from here.
     */
    private void insertPrePackagedResourceCategory(Document document,
                                                   String directoryPath, String taskId, String userId,
                                                   CallbackContext callbackContext, boolean isPrepackagedTableRequired, int isPreloadedAsset,
                                                   String createdBy) {
        sqliteHelper sqLiteHelper = new sqliteHelper(context);
        // getElementsByTagName on the Document returns matching elements at any depth, in document
        // order.
        NodeList LearningResourcesCateg = document
                .getElementsByTagName("userDefinemetadata");
        try {
            // Repository folder name read from the app's private preferences, with an empty
            // default. Matches of it in the text are rewritten below.
            String repoName = context.
                    getSharedPreferences("com.excel.k12teacherapp",
                                         context.MODE_PRIVATE)
                                     .getString("com.excel.k12teacherapp.localStorage.REPOSITORY_VD", "");

            if (LearningResourcesCateg.getLength() != 0) {
                if (isPrepackagedTableRequired) {

                    // Each element becomes one inserted row. No existing row is looked up first,
                    // so importing the same package again inserts the rows again.
                    for (int k = 0; k < LearningResourcesCateg.getLength(); k++) {
                        Element element = (Element) LearningResourcesCateg
                                .item(k);
                        String packageId = element.getAttribute("packageID");
                        String textValue = element.getAttribute("text");

                        if (textValue.contains("http://")
                            || textValue.contains("https://")) {
                            textValue = textValue.replace("uri=\"", "src=\"");
                            textValue = textValue.replace("uri='", "src=\"");
                        }

                        if (textValue != null
                            && textValue != ""
                            && textValue.toLowerCase()
                                        .contains(repoName.toLowerCase())) {
                            // repoName is used as a regular expression with case-insensitive
                            // matching, so characters in it that have regex meaning change what
                            // matches. Example: with repoName Repo1, both Repo1/img.png and
                            // repo1/img.png become LessonImages/img.png.
                            textValue = textValue.replaceAll(
                                "(?i)" + repoName,
                                "LessonImages");
                        }

                        // isPreloaded is written as '1' for every row here, whatever
                        // isPreloadedAsset holds.
                        String cols = sqlLiteral(packageId) + ","
                                      + sqlLiteral(Constants.stringToASCII(textValue)) + ","
                                      + sqlLiteral(userId) + ",'" + 1 + "'," + sqlLiteral(createdBy);
                        String values = "(" + cols + ") ";
                        String qry = "insert into UserDefineMetadata (packageId ,text,UserID,isPreloaded,CreatedBy) values"
                                     + values;
                        // Each row runs as its own statement, and no transaction is opened in this
                        // code.
                        sqLiteHelper.ExecQuery(qry);
                    }
                }
            } else {
                // When no metadata elements are present, the existing rows for this user are blanked
                // and marked preloaded, and nothing is inserted.
                String query4 = "update UserDefineMetadata set text = '',isPreloaded = '1',"
                                + "CreatedBy = " + sqlLiteral(createdBy)
                                + " where UserID=" + sqlLiteral(userId);

                sqLiteHelper.ExecQuery(query4);
            }
            // Runs after either branch, so the chain continues even when no metadata rows were
            // written.
            insertPrePackagedTCTResourceResp(document, directoryPath, taskId,
                                             userId, callbackContext, isPrepackagedTableRequired, isPreloadedAsset,
                                             createdBy);
        } catch (Exception e) {
            callbackContext.success("false" + e.toString());
        }
    }

    /**
     * Writes every resource element as a LessonResources row. Columns the document does not carry
     * get fixed defaults: empty text, IsShared 0 and Downloaded 1.
     */
    private void insertPrePackagedTCTResourceResp(Document document,
                                                  String directoryPath, String taskId, String userId,
                                                  CallbackContext callbackContext, boolean isPrepackagedTableRequired, int isPreloadedAsset,
                                                  String createdBy) {

        sqliteHelper sqLiteHelper = new sqliteHelper(context);
        NodeList LearningResources = document.getElementsByTagName("resource");
        try {
            if (LearningResources.getLength() != 0) {
                if (isPrepackagedTableRequired) {

                    for (int k = 0; k < LearningResources.getLength(); k++) {
                        Element element = (Element) LearningResources.item(k);
                        String rid = element.getAttribute("resId");
                        String rnme = element.getAttribute("resName");
                        rnme = Constants.stringToASCII(rnme);
                        String rpath = element.getAttribute("resPath");

                        if (isPreloadedAsset != 0) {
                            if (rpath.startsWith("http")) {
                                int index = rpath.indexOf("Class");
                                if (index > 0) {
                                    rpath = rpath.substring(index);
                                }
                            }
                        } else {
                            if (!rpath.isEmpty() && !rpath.startsWith("http")) {
                                rpath = directoryPath + rpath;
                            }
                        }

                        // Stored in the LessonPlanAssetId column, which links the resource to its
                        // lesson plan.
                        String lp = element.getAttribute("lessonPlanAssetId");

                        String cols;
                        String values;
                        String qry;
                        String ExtractedDirPath = "";
                        String isShared = "0";
                        String Theme = "";
                        String Description = "";
                        String SubTheme = "";
                        String MetaDataName = element
                                .getAttribute("metadataName");
                        String StageDesc = "";
                        String code = element.getAttribute("code");
                        String resType = element.getAttribute("assetTypeName");
                        // Only resType is renamed. AssetTypeName below reads the same attribute
                        // again and keeps ScormResource, passed only through
                        // Constants.stringToASCII.
                        if (resType.equals("ScormResource")) {
                            resType = "Digital Assets";
                        }
                        String inclassQuizStatus;
                        String sdid = element
                                .getAttribute("scheduleDetailId");
                        String assetId = element.getAttribute("assetId");
                        String scheduleUserId = element
                                .getAttribute("scheduleUserId");
                        String MarkAsCompleteBit = element
                                .getAttribute("isMarked");
                        String AssetTypeName = element
                                .getAttribute("assetTypeName");
                        AssetTypeName = Constants.stringToASCII(AssetTypeName);
                        inclassQuizStatus = "";
                        String downloaded = "1";
                        // Carries the preload flag as text into IsPreLoadedAsset, so 0 becomes
                        // '0'.
                        String udid = isPreloadedAsset + "";
                        String AssetSubTypeName = element
                                .getAttribute("assetSubTypeName");
                        String AssetTypeId = element
                                .getAttribute("assetTypeId");

                        String userID = userId;

                        String OrderId = element.getAttribute("orderId");
                        String CreatedBy = createdBy;
                        String SubjectId = element.getAttribute("subjectId");
                        String PlanClassId = element.getAttribute("planClassId");

                        String SharedByName = element
                                .getAttribute("sharedByName");
                        String SharedByOrgName = element
                                .getAttribute("sharedByOrgName");
                        // An absent orderId becomes 0. A non-numeric one makes Long.parseLong
                        // throw NumberFormatException, which ends this step and the rest of the
                        // chain with "false" followed by the exception text.
                        if (OrderId.isEmpty()) OrderId = "0";

                        // orderId is inserted as a bare number
                        cols = sqlLiteral(userID) + "," + sqlLiteral(SubjectId) + ","
                               + sqlLiteral(PlanClassId) + "," + sqlLiteral(rid) + "," + sqlLiteral(rnme)
                               + "," + sqlLiteral(Constants.stringToASCII(rpath)) + "," + sqlLiteral(lp)
                               + "," + sqlLiteral(ExtractedDirPath) + "," + sqlLiteral(sdid)
                               + "," + sqlLiteral(isShared) + "," + sqlLiteral(Theme) + ","
                               + sqlLiteral(SubTheme) + "," + sqlLiteral(Description) + ","
                               + sqlLiteral(MetaDataName) + "," + sqlLiteral(StageDesc) + "," + sqlLiteral(code)
                               + "," + sqlLiteral(resType) + "," + sqlLiteral(inclassQuizStatus)
                               + "," + sqlLiteral(assetId) + "," + sqlLiteral(scheduleUserId)
                               + "," + sqlLiteral(MarkAsCompleteBit) + ","
                               + sqlLiteral(AssetTypeName) + "," + sqlLiteral(udid) + "," + sqlLiteral(downloaded)
                               + "," + sqlLiteral(AssetSubTypeName) + "," + sqlLiteral(AssetTypeId)
                               + "," + Long.parseLong(OrderId) + "," + sqlLiteral(CreatedBy) + ","
                               + sqlLiteral(SharedByName) + "," + sqlLiteral(SharedByOrgName);

                        values = "(" + cols + ") ";

                        // The 30 columns listed here line up one for one with the 30 values in
                        // cols. Adding or moving a column needs the same change to the value list
                        // at the same position.
                        qry = "insert into LessonResources (UserId,SubjectId,PlanClassId,resid,resname,respath,"
                              + "LessonPlanAssetId,ExtractedDirPath,ScheduleDetailId,IsShared,Theme ,Description ,"
                              + "SubTheme ,MetaDataName,StageDesc,code,resType,inclassQuizStatus,assetId,"
                              + "scheduleUserId,MarkAsCompleteBit,AssetTypeName,IsPreLoadedAsset,Downloaded,"
                              + "AssetSubTypeName,AssetTypeId,orderId,CreatedBy,SharedByName,SharedByOrgName) values"
                              + values;
                        sqLiteHelper.ExecQuery(qry);
                    }
                }
            } else {
                // When no resource elements are present, this user's rows with an empty assetId are
                // blanked and marked preloaded and downloaded.
                String query4 = "update LessonResources set  resname= '',respath='',Downloaded= '1',"
                                + "MarkAsCompleteBit='',IsPreLoadedAsset='1'"
                                + " where UserId = " + sqlLiteral(userId)
                                + " and assetId=''";
                sqLiteHelper.ExecQuery(query4);
            }
            insertPrePackagedChapterPlanDetails(document, directoryPath, taskId,
                                                userId, callbackContext, isPrepackagedTableRequired,
                                                isPreloadedAsset, createdBy);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.success("false" + e.toString());
        }
    }

    /**
     * Rebuilds ChapterPlanGeneralInfo rows from the ChapterPlans elements, and TaskDetails rows
     * from their child elements.
     */
    private void insertPrePackagedChapterPlanDetails(Document document,
                                                     String directoryPath, String taskId, String userId,
                                                     CallbackContext callbackContext, boolean isPrepackagedTableRequired, int isPreloadedAsset,
                                                     String createdBy) {
        sqliteHelper sqLiteHelper = new sqliteHelper(context);
        NodeList ChapterPlanDetails = document
                .getElementsByTagName("ChapterPlans");
        try {
            // For non-preloaded content, this user's non-preloaded rows from the same creator are
            // deleted first, so an import replaces them instead of adding to them. The delete runs
            // even when the document has no ChapterPlans or the insert loop is skipped.
            if (isPreloadedAsset == 0) {
                String createdByClause = " and CreatedBy =" + sqlLiteral(createdBy);
                String query1 = "delete from ChapterPlanGeneralInfo where UserId="
                                + sqlLiteral(userId)
                                + " and isPreloaded='"
                                + isPreloadedAsset
                                + "'" + createdByClause;
                sqLiteHelper.ExecQuery(query1);
                String query2 = "delete from TaskDetails where UserId=" + sqlLiteral(userId)
                                + " and isPreloaded='" + isPreloadedAsset
                                + "'" + createdByClause;
                sqLiteHelper.ExecQuery(query2);
            }
            if (ChapterPlanDetails.getLength() != 0) {
                if (isPrepackagedTableRequired) {
                    // last inserted task description and preloaded flag, reused by the update below
                    String description = "";
                    // Starts at 1, so an update that runs before any task insert marks rows as
                    // preloaded. After each task insert it takes the value of isPreloadedAsset.
                    int taskIsPreloaded = 1;

                    for (int i = 0; i < ChapterPlanDetails.getLength(); i++) {
                        Node p = ChapterPlanDetails.item(i);
                        Element chapterPlanElm = (Element) p;
                        String chapterId = chapterPlanElm
                                .getAttribute("chapterId");
                        // This local classId hides the field of the same name. It comes from the
                        // class attribute and is written into TaskDetails.TopicName.
                        String classId = chapterPlanElm.getAttribute("class");

                        // ChapterPlanGeneralInfo information

                        String cols = sqlLiteral(userId) + "," + sqlLiteral(chapterId)
                                      + "," + sqlLiteral(chapterPlanElm.getAttribute("class"))
                                      + ","
                                      + sqlLiteral(Constants.stringToASCII(chapterPlanElm
                                                                .getAttribute("subject")))
                                      + "," + sqlLiteral(Constants.stringToASCII(chapterPlanElm
                                                                        .getAttribute("chapter")))
                                      + "," + sqlLiteral(Constants.stringToASCII(chapterPlanElm
                                                                        .getAttribute("concepts")))
                                      + ","
                                      + sqlLiteral(Constants.stringToASCII(chapterPlanElm
                                                                .getAttribute("generalObjectives")))
                                      + ","
                                      + sqlLiteral(Constants.stringToASCII(chapterPlanElm
                                                                .getAttribute("learningOutcomes")))
                                      + ",'1'," + sqlLiteral(createdBy);
                        String values = "(" + cols + ") ";
                        // isPreloaded is written as '1' for every chapter row, unlike the task
                        // rows below, which take isPreloadedAsset.
                        String qry = "insert into ChapterPlanGeneralInfo (UserId,TopicId, Class, SubjectName, Topics,Concepts,GeneralObjectives,LearningOutComes,isPreloaded,CreatedBy) values"
                                     + values;
                        sqLiteHelper.ExecQuery(qry);

                        // taskDetails Information
                        NodeList nList = ChapterPlanDetails.item(i)
                                                           .getChildNodes();
                        Node n = p.getFirstChild();
                        // A chapter with no child nodes gets no new tasks. Its existing
                        // TaskDetails rows are updated with the description and flag left by the
                        // last task inserted for an earlier chapter. Example: if the previous
                        // chapter's last task had description Read and isPreloadedAsset is 0, this
                        // chapter's rows get Description 'Read' and isPreloaded '0'. Before any
                        // task insert, they get '' and '1'.
                        if (nList.getLength() == 0) {
                            String query4 = "update TaskDetails set TopicName =" + sqlLiteral(classId)
                                            + ",Description = " + sqlLiteral(description)
                                            + ",isPreloaded='" + taskIsPreloaded
                                            + "' where UserId=" + sqlLiteral(userId)
                                            + " and TopicId= " + sqlLiteral(chapterId);
                            sqLiteHelper.ExecQuery(query4);
                        } else if (isPrepackagedTableRequired) {
                            while (n.getNextSibling() != null) {
                                n = n.getNextSibling();
                                if (n.getNodeType() == 1) {
                                    Element taskDetails = (Element) n;
                                    String Day = taskDetails
                                            .getAttribute("day");
                                    // Kept after the loop, so it feeds the update branch of any
                                    // later chapter that has no children.
                                    description = Constants.stringToASCII(taskDetails
                                                                                   .getAttribute("description"));
                                    String cols1 = sqlLiteral(userId) + ","
                                                   + sqlLiteral(chapterId) + "," + sqlLiteral(classId) + ","
                                                   + sqlLiteral(Day) + "," + sqlLiteral(description)
                                                   + ","
                                                   + sqlLiteral(Constants.stringToASCII(taskDetails
                                                                                     .getAttribute("resourcesRequired")))
                                                   + ","

                                                   + sqlLiteral(Constants.stringToASCII(taskDetails
                                                                                     .getAttribute("homeWork")))
                                                   + ",'" + isPreloadedAsset + "',"

                                                   + sqlLiteral(createdBy);
                                    String values1 = "(" + cols1 + ") ";
                                    String qry2 = "insert into TaskDetails (UserId,TopicId,TopicName,Day,Description,ResourcesRequired,HomeWork,isPreloaded,CreatedBy) values"
                                                  + values1;
                                    sqLiteHelper.ExecQuery(qry2);
                                    // Records the flag of the last inserted task for the update
                                    // branch of later chapters.
                                    taskIsPreloaded = isPreloadedAsset;
                                    // End Task Details insertion
                                }
                            }
                        }
                    }
                }
            } else {
                // When no chapter plan elements are present, this user's rows with an empty TopicId
                // are blanked.
                String query3 = "update ChapterPlanGeneralInfo set SubjectName='',Class = '',Topics = '',Concepts =''"
                                + " where UserId="
                                + sqlLiteral(userId)
                                + " and TopicId=''";
                sqLiteHelper.ExecQuery(query3);
            }
            // Runs after either branch and after the deletes above.
            insertPrePackagedLessonPlanDetails(document, directoryPath, taskId,
                                               userId, callbackContext, isPrepackagedTableRequired,
                                               isPreloadedAsset, createdBy);
        } catch (Exception e) {
            callbackContext.success("false" + e.toString());
        }
    }

    /**
     * Inserts one LessonPlanAsset row per LessonPlan element, with isPreloaded fixed at '1' and
     * the order id stored as a number.
     */
    private void insertPrePackagedLessonPlanDetails(Document document,
                                                    String directoryPath, String taskId, String userId,
                                                    CallbackContext callbackContext, boolean isPrepackagedTableRequired, int isPreloadedAsset,
                                                    String createdBy) {
        sqliteHelper sqLiteHelper = new sqliteHelper(context);
        NodeList LPAssetlist = document.getElementsByTagName("LessonPlan");
        try {
            if (LPAssetlist.getLength() != 0) {
                if (isPrepackagedTableRequired) {
                    for (int k = 0; k < LPAssetlist.getLength(); k++) {
                        Element element = (Element) LPAssetlist.item(k);

                        String lessonPlanName = element
                                .getAttribute("lessonPlanName");
                        lessonPlanName = Constants.stringToASCII(lessonPlanName);
                        String lpAssetId = element
                                .getAttribute("lessonPlanAssetId");

                        if (lessonPlanName.contains("EVS -")) {
                            System.out.println("asdf ");
                        }
                        String themeId = element.getAttribute("themeId");
                        String conceptId = element.getAttribute("conceptId");
                        String topicId = element.getAttribute("chapterId");

                        String scheduleDetailId = element
                                .getAttribute("scheduleDetailId");
                        String scheduleUserId = element
                                .getAttribute("scheduleUserId");
                        String isMarked = element.getAttribute("isMarked");

                        String orderdString = element.getAttribute("orderId");

                        String sharedByName = element
                                .getAttribute("sharedByName");
                        String sharedByOrgName = element
                                .getAttribute("sharedByOrgName");
                        String CreatedBy = createdBy;
                        // Same orderId rule as the resource step: an empty value becomes 0, and a
                        // non-numeric value throws and ends the chain with "false".
                        if (orderdString.isEmpty()) orderdString = "0";
                        String cols = sqlLiteral(userId) + "," + sqlLiteral(lessonPlanName) + ","
                                      + sqlLiteral(lpAssetId) + "," + sqlLiteral(themeId) + "," + sqlLiteral(conceptId) + ","
                                      + sqlLiteral(topicId) + "," + sqlLiteral(scheduleDetailId) + ","
                                      + sqlLiteral(scheduleUserId) + "," + sqlLiteral(isMarked) + ",'1',"
                                      + Long.parseLong(orderdString) + "," + sqlLiteral(sharedByName) + "," +
                                      sqlLiteral(sharedByOrgName) + "," + sqlLiteral(CreatedBy);
                        String values = "(" + cols + ") ";
                        String qry = "insert into LessonPlanAsset (UserId,LessonPlanname, LessonPlanId, ThemeId, ConceptId,"
                                     + "TopicId,ScheduleDetailID, ScheduleUserID,IsMarked,isPreloaded,orderId,SharedByName,SharedByOrgName,CreatedBy) values"
                                     + values;
                        sqLiteHelper.ExecQuery(qry);
                    }
                }
            } else {
                // With no LessonPlan elements, this user's rows with an empty LessonPlanId are
                // blanked. orderId is set to an empty string here, not to a number.
                String query4 = "update LessonPlanAsset set  LessonPlanname='',ThemeId='',"
                                + "ConceptId = '',isPreloaded = '1',orderId = '' "
                                + "where UserId= " + sqlLiteral(userId) + " and LessonPlanId = ''";
                sqLiteHelper.ExecQuery(query4);
            }
            insertPrePackagedLessonMetadatas(document, directoryPath, taskId,
                                             userId, callbackContext, isPrepackagedTableRequired,
                                             isPreloadedAsset, createdBy);
        } catch (Exception e) {
            System.out.println("error in xml----" + e.toString());
            e.printStackTrace();
            callbackContext.success("false" + e.toString());
        }
    }

    /**
     * Writes LessonMetadata elements into ADVLessonPlanStages. These rows carry no user id and no
     * creator, and isPreloaded takes the value of isPreloadedAsset.
     */
    private void insertPrePackagedLessonMetadatas(Document document,
                                                  String directoryPath, String taskId, String userId,
                                                  CallbackContext callbackContext, boolean isPrepackagedTableRequired, int isPreloadedAsset,
                                                  String createdBy) {
        sqliteHelper sqLiteHelper = new sqliteHelper(context);
        NodeList LMDetailslist = document.getElementsByTagName("LessonMetadata");
        try {
            if (LMDetailslist.getLength() != 0) {
                if (isPrepackagedTableRequired) {

                    for (int j = 0; j < LMDetailslist.getLength(); j++) {
                        Element element = (Element) LMDetailslist.item(j);
                        String elementId = element.getAttribute("elementId");
                        String metaDataName = element
                                .getAttribute("elementName");
                        String cols = sqlLiteral(elementId) + ","
                                      + sqlLiteral(element.getAttribute("parentId")) + ","
                                      + sqlLiteral(metaDataName) + ","
                                      + sqlLiteral(element.getAttribute("code")) + ",'"
                                      + isPreloadedAsset + "'";
                        String values = "(" + cols + ") ";
                        String qry = "insert into ADVLessonPlanStages (ElementId,ParentId,MetaDataName,code,isPreloaded) values"
                                     + values;
                        sqLiteHelper.ExecQuery(qry);
                    }
                }
            } else {
                // With no LessonMetadata elements, the name is cleared on every row with an empty
                // ElementId, across all users.
                String query4 = "update ADVLessonPlanStages set MetaDataName='' where ElementId=''";
                sqLiteHelper.ExecQuery(query4);
            }

            insertPrePackagedLearningOutcomesMetadatas(document, directoryPath,
                                                       taskId, userId, callbackContext, isPrepackagedTableRequired,
                                                       isPreloadedAsset, createdBy);
        } catch (Exception e) {
            callbackContext.success("false" + e.toString());
        }
    }

    /**
     * Last step of the chain: writes SkillMetadata elements into MetadataSkills, then reports
     * "true".
     */
    private void insertPrePackagedLearningOutcomesMetadatas(Document document,
                                                            String directoryPath, String taskId, String userId,
                                                            CallbackContext callbackContext, boolean isPrepackagedTableRequired, int isPreloadedAsset,
                                                            String createdBy) {

        sqliteHelper sqLiteHelper = new sqliteHelper(context);
        NodeList SkillMetadatalist = document
                .getElementsByTagName("SkillMetadata");
        try {
            if (SkillMetadatalist.getLength() != 0) {
                if (isPrepackagedTableRequired) {
                    for (int i = 0; i < SkillMetadatalist.getLength(); i++) {
                        Element element = (Element) SkillMetadatalist.item(i);
                        // The packageId attribute feeds PackageID, while the id attribute feeds
                        // PackageCodeId.
                        String packageId = element.getAttribute("packageId");
                        String pacId = element.getAttribute("id");
                        String title = element.getAttribute("title");

                        String cols = sqlLiteral(packageId) + "," + sqlLiteral(pacId) + ","
                                      + sqlLiteral(element.getAttribute("code")) + ","
                                      + sqlLiteral(title) + "," + sqlLiteral(element.getAttribute("type"))
                                      + ",'" + isPreloadedAsset
                                      + "'," + sqlLiteral(createdBy);
                        String values = "(" + cols + ") ";
                        String qry = "insert into MetadataSkills (PackageID,PackageCodeId,Code, Title,Type,isPreloaded,CreatedBy) values"
                                     + values;
                        sqLiteHelper.ExecQuery(qry);
                    }
                }
            } else {
                // With no SkillMetadata elements, the title is cleared on every row with an empty
                // PackageID, across all users.
                String query4 = "update MetadataSkills set Title ='' where PackageID=''";
                sqLiteHelper.ExecQuery(query4);
            }
            // Reached only when every earlier step finished its try without a caught exception,
            // because each step calls the next one only at the end of its try.
            callbackContext.success("true");
        } catch (Exception e) {
            callbackContext.success("false" + e.toString());
        }
    }

    /**
     * Records where one downloaded resource was extracted and marks it as downloaded. Every
     * matched element updates the same row, keyed by taskId, so when there are several elements
     * the last one's path remains.
     */
    private void LearningResourceParseAndINs(Document document,
                                             String directoryPath, String taskId, int isPreloadedAsset,
                                             CallbackContext callbackContext) {
        sqliteHelper sqLiteHelper = new sqliteHelper(context);
        NodeList LearningResources;
        // ToolBox and Atlas read LearningToolsResources. Any other resourceType, including the
        // empty default, reads LearningResources.
        if (resourceType.equals("ToolBox") || resourceType.equals("Atlas")) {
            LearningResources = document.getElementsByTagName("LearningToolsResources");
        } else {
            LearningResources = document
                    .getElementsByTagName("LearningResources");
        }
        if (LearningResources.getLength() != 0) {
            // Paths are written only for non-preloaded content. Preloaded content goes straight to
            // the Downloaded flag.
            if (isPreloadedAsset == 0) {
                for (int k = 0; k < LearningResources.getLength(); k++) {
                    Node p = LearningResources.item(k);
                    if (p.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) p;

                        String path;
                        try {
                            path = (element.getAttribute("assetpath") == null) ? ""
                                   : element.getAttribute("assetpath");
                            if (path.length() != 0)
                                if (!path.startsWith("http")) {
                                    path = directoryPath + path;
                                }
                        } catch (Exception E) {
                            path = "";
                        }
                        String updatePath;
                        // The table choice mirrors the tag choice above. LessonResources keys its
                        // rows by assetId, and the tool tables by AssetId.
                        if (resourceType.equals("ToolBox")) {
                            updatePath = "update ToolBox set ResourcePath=" + sqlLiteral(path)
                                         + ", ExtractedDirPath=" + sqlLiteral(directoryPath)
                                         + " where AssetId=" + sqlLiteral(taskId);
                        } else if (resourceType.equals("Atlas")) {
                            updatePath = "update Atlas set ResourcePath=" + sqlLiteral(path)
                                    + ", ExtractedDirPath=" + sqlLiteral(directoryPath)
                                    + " where AssetId=" + sqlLiteral(taskId);
                        } else {
                            updatePath = "update LessonResources set respath=" + sqlLiteral(path)
                                         + ", ExtractedDirPath=" + sqlLiteral(directoryPath)
                                         + " where assetId=" + sqlLiteral(taskId);
                        }
                        sqLiteHelper.ExecQuery(updatePath);
                    }
                }
            }
            // Downloaded is set even when isPreloadedAsset is nonzero and no path was written.
            if (resourceType.equals("ToolBox")) {
                sqLiteHelper
                        .ExecQuery("update ToolBox SET Downloaded='1'  where AssetId="
                                   + sqlLiteral(taskId));
            } else if (resourceType.equals("Atlas")) {
                sqLiteHelper
                        .ExecQuery("update Atlas SET Downloaded='1'  where AssetId="
                                   + sqlLiteral(taskId));
            } else {
                sqLiteHelper
                        .ExecQuery("update LessonResources SET Downloaded='1'  where assetId="
                                   + sqlLiteral(taskId));
            }
            // Completion goes to the shared handler as a message with what 1 and the task id as
            // obj. The callback is not called on this path.
            Message msg = Message.obtain(HandlerManagerSingleton.getInstance(null).getHandler(), 1, taskId);
            msg.sendToTarget();
        } else {
            // An empty tag list reports "false" through the callback and sends no handler message.
            callbackContext.success("false");
        }
    }

    /**
     * Builds a TestParsingInput and parses the test document on this worker thread, unlike the
     * JSON path. classId comes from the field and not from a parameter, so it is null for tasks
     * built with the second constructor. The parameter createdBody becomes input.createdBy.
     */
    private void QuestionsAndChoicesParseAndIns(Document document,
                                                String directoryPath, String taskId, String userId,
                                                CallbackContext callbackContext, int isPreloadedAsset,
                                                String createdBody) {

        //Create an instance of TestParsingInput.
        TestParsingInput input = new TestParsingInput();

        //set values that are to be passed to the input object,
        //these values will be then passed to the managers to use them.
        input.classId = this.classId;
        input.directoryPath = directoryPath;
        input.taskId = taskId;
        input.userId = userId;
        input.callbackContext = callbackContext;
        input.isPreloadedAsset = isPreloadedAsset;
        input.createdBy = createdBody;
        input.dataBaseHelper = new sqliteHelper(this.context);

        //send the context into input.
        input.context = this.context;

        //call the TestParsing_Manager class to parse the xml data.
        new TestParsing_Manager(input, document).parse();
    }

    /**
     * Reports an outcome through the Cordova callback or, when the callback is null, as a handler
     * message with what 1 carrying "success" or "failure". The callback strings differ in case:
     * "True" for success and "false" for failure.
     */
    public void sendStatus(boolean status) {

        if (status) {
            if (callbackContext != null)
                callbackContext.success("True");
            else {
                Message msg = Message.obtain(handler, 1, "success");
                msg.sendToTarget();
            }

        } else {
            if (callbackContext != null)
                callbackContext.success("false");
            else {
                Message msg = Message.obtain(handler, 1, "failure");
                msg.sendToTarget();
            }
        }

    }

    /**
     * Follows the same steps as LearningResourceParseAndINs, but is fixed to
     * LearningToolsResources and the Toolbox table. SQLite table names are case-insensitive, so
     * Toolbox names the same table as ToolBox.
     */
    private void LearningToolsResourceseParseAndINs(Document document,
                                                    String directoryPath, String taskId, int isPreloadedAsset,
                                                    CallbackContext callbackContext) {
        sqliteHelper sqLiteHelper = new sqliteHelper(context);
        NodeList LearningResources = document
                .getElementsByTagName("LearningToolsResources");
        if (LearningResources.getLength() != 0) {
            if (isPreloadedAsset == 0) {
                for (int k = 0; k < LearningResources.getLength(); k++) {
                    Node p = LearningResources.item(k);
                    if (p.getNodeType() == Node.ELEMENT_NODE) {
                        Element element = (Element) p;

                        String path;
                        try {
                            path = (element.getAttribute("assetpath") == null) ? ""
                                       : element.getAttribute("assetpath");
                            if (path.length() != 0)
                                if (!path.startsWith("http")) {
                                    path = directoryPath + path;
                                }
                        } catch (Exception E) {
                            path = "";
                        }
                        // Every element writes to the same row keyed by taskId, so the last
                        // element's path remains.
                        String updatePath = "update Toolbox set ResourcePath=" + sqlLiteral(path)
                                            + ", ExtractedDirPath=" + sqlLiteral(directoryPath)
                                            + " where AssetId=" + sqlLiteral(taskId);
                        sqLiteHelper.ExecQuery(updatePath);
                    }
                }
            }
            sqLiteHelper
                    .ExecQuery("update Toolbox SET Downloaded='1'  where AssetId="
                               + sqlLiteral(taskId));
            // Same completion signal as the learning-resource path: what 1 with the task id, sent
            // to the shared handler.
            Message msg = Message.obtain(HandlerManagerSingleton.getInstance(null).getHandler(), 1, taskId);
            msg.sendToTarget();

        } else {
            callbackContext.success("false");
        }
    }

    private void AssignmentsParseAndINs(Document document,
                                        String directoryPath, String taskId,
                                        CallbackContext callbackContext) {
    }
}
