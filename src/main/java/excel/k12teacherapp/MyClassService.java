/*
 * Keeps a sticky Android service running that reads the local TimeTableSchedules table and arms
 * timed callbacks around the earliest class not yet handled: one shortly before the start, which
 * downloads lesson resources; one at the start, which brings the dashboard forward and updates its
 * page; one at the end; and one five seconds after the end, which deletes the extracted files and
 * their rows. Each callback records its stage in LastScheduleCycles, so on the first scheduling
 * pass of a new service instance initiatLastScheduleCycles can re-arm the stages still due. The
 * pre-start callback marks its row and then calls fetchCdstPstCdt again, so schedules are handled
 * one after another on a background looper thread. Times come from getServerTime and are compared
 * as "yyyy/MM/dd HH:mm:ss" strings in the Asia/Kolkata zone. A connectivity listener also prompts
 * the dashboard to offer an upload when offline evaluations are pending.
 */
package excel.k12teacherapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MyClassService extends Service   {
	private static final String TAG = "com.excel.MyClassService";
    /**
     * Static handle to the running instance; set on every start command and cleared in onDestroy.
     */
    public  static     MyClassService thisMyClassService;
    /**
     * Guards onStartCommand so repeated start requests do not register a second connectivity
     * listener or start a second looper thread; onDestroy resets it so the next start sets both up
     * again.
     */
    public  static   boolean      isMyClassServiceRunning      = false;

	/**
	 * Message code handed to the connectivity listener and checked in mHandler.handleMessage.
	 */
	public static final int CONNECTIVITY_MSG = 0;
	/**
	 * Zero until the first fetchCdstPstCdt call of this instance, which uses it to resume saved
	 * cycles exactly once; onCreate resets it.
	 */
	private int 		mFirstTime = 0;
	sqliteHelper      sh;
	/**
	 * Counter appended to six of the values inserted by fetchCdstPstCdt2, so each row it adds
	 * differs from the last.
	 */
	int experi = 0;

	/**
	 * Time zone id used both to parse the stored server time and to format every date string
	 * compared against the database.
	 */
	String localeString = "Asia/Kolkata";

    /**
     * Static, so it outlives a single service instance within the process; it becomes 1 once a
     * pre-start callback has been posted, and the start-up thread begins the scheduling chain only
     * while it is still 0.
     */
    private static int      CDSTInitialized = 0;
    NetworkConnectivityListener connectivityListener;

    /**
     * Each scheduling pass assigns new Handler objects bound to the looper of the thread making
     * the call. Assigning new ones does not remove callbacks already posted through the earlier
     * objects.
     */
    Handler CDSTHandler,PSTHandler,CDTHandler,PETHandler;
 	
	/**
	 * Endpoint, repository prefix and download folder read in onCreate; each is the empty string
	 * if it was never stored.
	 */
	private String SERVICE_URL;
	private String REPOSITORY_PATH;
	private String DOWNLOAD_PATH;
	
    public MyClassService() {
        super();
    }
	@Override
	public void onCreate() {
		// A recreated service must replay LastScheduleCycles again, so the first-pass flag is
		// cleared here.
		mFirstTime = 0;
        SharedPreferences sharedpreferences = getSharedPreferences("com.excel.k12teacherapp", Context.MODE_PRIVATE);
        SERVICE_URL     = sharedpreferences.getString("com.excel.k12teacherapp.SERVICE_URL", "");
        REPOSITORY_PATH = sharedpreferences.getString("com.excel.k12teacherapp.REPOSITORY_PATH", "");
        DOWNLOAD_PATH   = sharedpreferences.getString("com.excel.k12teacherapp.DOWNLOAD_PATH", "");
        Log.i("sticky onCreate","Service onCreate");
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start request, including the system's restart of a sticky service, so the
		// static handle always points at the live instance.
		thisMyClassService = this;

		if(!isMyClassServiceRunning) {
            isMyClassServiceRunning = true;
            connectivityListener = new NetworkConnectivityListener();
            // mHandler was created when this service was constructed, so connectivity messages are
            // handled on that thread's looper rather than on the worker thread below.
            connectivityListener.registerHandler(mHandler, CONNECTIVITY_MSG);
            connectivityListener.startListening(getApplicationContext());

            // Looper.prepare makes this thread a looper thread, so the Handlers that
            // fetchCdstPstCdt creates here deliver their delayed callbacks on it. Looper.loop then
            // blocks for the life of the thread, serving those callbacks and the network calls
            // they make off the main thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    try {
                        Log.i("Looper", "LOOP");
                        // Starts the chain with code 4, which arms all four stages; the static
                        // flag keeps a new instance in the same process from starting it twice.
                        if (CDSTInitialized == 0)
                                fetchCdstPstCdt(MyClassService.this, 4);

                    } catch (JSONException e) {
                        // A parse or JSON failure in the first pass is only printed; the loop
                        // below still starts, but with nothing scheduled on it.
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    Looper.loop();
                }
            });
            thread.start();
        }

		// START_STICKY asks the system to recreate the service after it is killed; onStartCommand
		// then runs again and, because the static flag was cleared in onDestroy or the process is
		// new, sets everything up again.
		return START_STICKY; 

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients can only start the service.
		Log.i(TAG, "Service onBind");
		return null;
	}


    @Override
    public void onDestroy() {
        // Clears the static state so a later onStartCommand registers a fresh listener and thread.
        thisMyClassService = null;
        if (connectivityListener != null) {
            connectivityListener.stopListening();
        }
        isMyClassServiceRunning = false;
        Log.i("MyClassService onDestroy", "Service onDestroy");
    }

    /**
     * Test-style insert: the values are the quoted column names themselves, six of them suffixed
     * with experi, so each call adds one distinct row; it then reads and logs the table's row
     * count. The context creates a new helper in sh, and timeToFetch is ignored.
     */
    public  void   fetchCdstPstCdt2(final Context lctx, int timeToFetch) throws JSONException, ParseException {
        sh = new sqliteHelper(lctx);
		String fields = "'ScheduleDetailId" + experi + "' ," +
						"'UserID', " +
						"'LessonPlanAssetId" + experi + "' ," +
						"'LessonPlanName" + experi + "' ," +
						"'ChapterId" + experi + "' ," +
						"'ChapterName" + experi + "' ," +
						"'StartDate' ," +
						"'EndDate' ," +
						"'StartTime' ," +
						"'EndTime' ," +
						"'PlanClassId" + experi + "' ," +
						"'ClassSecId' ," +
						"'ClassSecName' ," +
						"'SubjectId' ," +
						"'SubjectName' ," +
						"'Status'";
        sh.ExecQuery("insert into TimeTableSchedules(ScheduleDetailId ,UserID, LessonPlanAssetId ,LessonPlanName ,ChapterId ,ChapterName ,StartDate ,EndDate ,StartTime ,EndTime ,PlanClassId ,ClassSecId ,ClassSecName ,SubjectId ,SubjectName ,Status) values("+fields+") ");
        experi++;
		
		JSONArray rows = sh.ExecQuery("select count(Id) AS CNT from TimeTableSchedules");
		String CNTStr = rows.getJSONObject(0).getString("CNT");
		Log.i(TAG, "CNTStr= " + CNTStr);
		int CNT = Integer.parseInt(CNTStr);

    }

	/**
	 * Fixed-delay variant of the scheduler: timeToFetch chooses which callbacks to post, code 1 or
	 * 4 after 2 s, code 2 or 4 after 4 s, and code 3 or 4 after 8 s. Each callback calls
	 * fetchCdstPstCdt with its own code, so the real delays are computed there.
	 */
	public  void   fetchCdstPstCdt1(final Context lctx, int timeToFetch) throws JSONException, ParseException {
		CDSTHandler = new Handler();
		PSTHandler = new Handler();
		CDTHandler = new Handler();
		PETHandler = new Handler();
		if (timeToFetch == 1 || timeToFetch == 4) {
			class OneShotTask implements Runnable {
				public String mStartDateStr;
				public String mStartTimeStr;
				OneShotTask(String StartDateStr, String StartTimeStr) {
					mStartDateStr = StartDateStr;
					mStartTimeStr = StartTimeStr;
				}
				public void run() {
					Log.i("CDSTHandler", "postDelayed CDSTTm");
					Log.i("CDSTHandler",
							"update TimeTableSchedules SET ResourceDownloaded='1' where StartDate='" + mStartDateStr +
									"' AND StartTime='" + mStartTimeStr + "'");
					// The dashboard activity is launched only when it reports itself inactive;
					// FLAG_ACTIVITY_NEW_TASK is required when a service, not an activity, starts
					// one.
					if (!SarasMobileApp.active) {
						Intent LaunchDashboard = new Intent(MyClassService.this, SarasMobileApp.class);
						Bundle b = new Bundle();
						b.putString("name", "jordan");
						LaunchDashboard.putExtra("person",b);
						LaunchDashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						MyClassService.this.startActivity(LaunchDashboard);
					}
					try {
						fetchCdstPstCdt(lctx, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			CDSTHandler.postDelayed(new OneShotTask("1","2"), 2000);
		}
		if (timeToFetch == 2 || timeToFetch == 4) {
			PSTHandler.postDelayed(new Runnable() {
				public void run() {
					Log.i("PSTHandler", "postDelayed PSTTm");
					try {
						fetchCdstPstCdt(lctx, 2);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}, 4000);
		}
		if (timeToFetch == 3 || timeToFetch == 4) {
				CDTHandler.postDelayed(new Runnable() {
					public void run() {
						Log.i("CDTHandler", "postDelayed CDTTm");
						try {
							fetchCdstPstCdt(lctx, 3);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}, 8000);
		}
	}

	/**
	 * Schedules the stages for the next class. On the first call of an instance it replays
	 * LastScheduleCycles and recurses with code 4. On later calls: with no schedule dated today or
	 * later it polls again in 60 s; with schedules but none still pending it polls again in 20 s;
	 * otherwise it takes the earliest pending row and posts the stages chosen by timeToFetch (1
	 * pre-start, 2 start, 3 end and cleanup, 4 all). Each pass assigns a new helper to sh, which
	 * the posted tasks use later.
	 */
	public  void   fetchCdstPstCdt(final Context lctx, final int timeToFetch) throws JSONException, ParseException {
		sh = new sqliteHelper(lctx);
		// Formatted as "yyyy/MM/dd HH:mm:ss" in the Asia/Kolkata zone, so splitting on the single
		// space yields the date part and the time part.
		String dateRet = getDesiredDateTimeFormatString(getServerTime(), DATE_FORMAT + " " + TIME_FORMAT);

		String datetime[] = dateRet.split(" ");
		String today = datetime[0];
		String currentTime = datetime[1];

		if(mFirstTime == 0) {
			// Set before the recursive calls below so that they take the else branch instead of
			// recursing without end.
			mFirstTime = 1;
			String query = "select ScheduleDetailId,lastTriggeredCycle from LastScheduleCycles";
			JSONArray LastScheduleCyclesJA = sh.ExecQuery(query);

			if(LastScheduleCyclesJA.length() > 0) {
				for (int i = 0; i < LastScheduleCyclesJA.length(); i++) {
					final String mScheduleDetailId = LastScheduleCyclesJA.getJSONObject(i).getString("ScheduleDetailId");
					final String alastTriggeredCycle = LastScheduleCyclesJA.getJSONObject(i).getString("lastTriggeredCycle");
					Log.i("initiatLastScheduleCycles", "ScheduleDetailId= "+mScheduleDetailId + " lastTriggeredCycle= "+alastTriggeredCycle);
					// Re-arms the stages still due for this saved schedule; it relies on sh having
					// just been assigned above.
					initiatLastScheduleCycles(lctx, mScheduleDetailId,alastTriggeredCycle);
				}
				// After replaying saved cycles, the same pass continues to the normal scheduling
				// branch for the next pending row.
				fetchCdstPstCdt(lctx, 4);
			}else
				fetchCdstPstCdt(lctx, 4);

		}else {
			// Plain string comparison works because zero-padded yyyy/MM/dd sorts like the
			// calendar, provided StartDate is stored in that same format.
			JSONArray rows = sh.ExecQuery("select count(Id) AS CNT from TimeTableSchedules where StartDate>='" + today + "'");
			String CNTStr = rows.getJSONObject(0).getString("CNT");
			Log.i(TAG, "CNTStr= " + CNTStr);
			int CNT = Integer.parseInt(CNTStr);
			Log.i(TAG, "CNT= " + CNT);
			if (CNT > 0) {
				// StartDateTime joins date and time into the same shape as dateRet, so the string
				// comparison keeps classes not yet started. ResourceDownloaded='0' skips rows
				// already taken by a pre-start callback (set to '2') or already downloaded ('1').
				// The ordering and LIMIT 1 return only the earliest row.
				String query = "select Id, StartDate, StartTime, EndTime, LessonPlanAssetId," +
						"(StartDate || ' ' || StartTime)  AS StartDateTime," +
						"ScheduleDetailId,ClassSecName " +
						" from TimeTableSchedules where StartDateTime>='" + dateRet + "' " +
						" AND ResourceDownloaded='0'" +
						" order by StartDate,StartTime ASC LIMIT 1";
				JSONArray TimeTableSchedulesRows = sh.ExecQuery(query);
				Log.i(TAG, query);
				Log.i(TAG, "TimeTableSchedulesRows length= " + TimeTableSchedulesRows.length());
				if (TimeTableSchedulesRows.length() > 0) {
					final String mStartDateStr = TimeTableSchedulesRows.getJSONObject(0).getString("StartDate");
					String StartTimeStr = TimeTableSchedulesRows.getJSONObject(0).getString("StartTime");
					String EndTimeStr = TimeTableSchedulesRows.getJSONObject(0).getString("EndTime");
					String IdStr = TimeTableSchedulesRows.getJSONObject(0).getString("Id");
					final String mLessonPlanAssetId = TimeTableSchedulesRows.getJSONObject(0).getString("LessonPlanAssetId");
					String StartDateTimeStr = mStartDateStr + " " + StartTimeStr;
					String EndDateTimeStr = mStartDateStr + " " + EndTimeStr;
					final String mScheduleDetailId = TimeTableSchedulesRows.getJSONObject(0).getString("ScheduleDetailId");
					final String mClassSecName = TimeTableSchedulesRows.getJSONObject(0).getString("ClassSecName");
					Log.i(TAG, "StartDateTimeStr= " + StartDateTimeStr + " EndDateTimeStr= " + EndDateTimeStr);
					// Both the current instant and the row's start and end are parsed with the
					// same pattern and zone, so their millisecond differences are meaningful as
					// delays.
					String CurrInstantServerDateTimeStr = getDesiredDateTimeFormatString(getServerTime(), DATE_FORMAT + " " + TIME_FORMAT);
					Log.i(TAG, "CurrInstantServerDateTimeStr= " + CurrInstantServerDateTimeStr);
					Date CurrInstantServerDateTime = new java.text.SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT, Locale.US).parse(CurrInstantServerDateTimeStr);
					Date StartDateTime = new java.text.SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT, Locale.US).parse(StartDateTimeStr);
					Date EndDateTime = new java.text.SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT, Locale.US).parse(EndDateTimeStr);
					Log.i(TAG, "StartDateTime-CurrInstantServerDateTime= " + (StartDateTime.getTime() - CurrInstantServerDateTime.getTime()));

					final Date ScheduleDetailDate = StartDateTime;
					// Fire 30 s before the start, or 1 s past the start offset when it is closer than that
					long CDSTTm = StartDateTime.getTime() - CurrInstantServerDateTime.getTime() <  1000 * 30 ?
							(StartDateTime.getTime() - CurrInstantServerDateTime.getTime())
							+ 1000 : (StartDateTime.getTime() - CurrInstantServerDateTime.getTime()) - 1000*30;
					// Worked example: with the class 600 000 ms away the pre-start delay is 570
					// 000 ms (9.5 min). With it 20 000 ms away it is 21 000 ms, one second after
					// the start.
					long CDSTTmTest = CDSTTm/1000;
					Log.i(TAG, "CDSTTm= " + CDSTTmTest);
					// End times are joined to StartDate, so a class is taken to end on the day it
					// starts. The cleanup delay is the end delay plus 5 000 ms, so cleanup follows
					// the end stage. A negative delay makes postDelayed run the task as soon as
					// the looper is free.
					long PSTTm = StartDateTime.getTime() - CurrInstantServerDateTime.getTime();
					long CDTTm = EndDateTime.getTime() - CurrInstantServerDateTime.getTime() + 1000 * 5;
					long PETTm = EndDateTime.getTime() - CurrInstantServerDateTime.getTime();
					Log.i(TAG, "PSTTm= " + PSTTm);
					// These Handlers bind to the current thread's looper: the start-up worker
					// thread on the first pass, and the same thread later, because its own
					// callbacks make the next pass.
					CDSTHandler = new Handler();
					PSTHandler = new Handler();
					CDTHandler = new Handler();
					PETHandler = new Handler();

					if (timeToFetch == 1 || timeToFetch == 4) {
						// Pre-start stage. It records 'CDST', marks the row '2' so the next pass
						// no longer selects it, downloads resources synchronously, and only then
						// calls fetchCdstPstCdt to arm the next class. Calling it before marking
						// the row would select the same row again.
						class OneShotTask implements Runnable {
							public String mLessonPlanAssetId;
							public Date mStartDateTime;
							public String mScheduleDetailId;

							OneShotTask(String LessonPlanAssetId, Date StartDateTime,String ScheduleDetailId) {
								mLessonPlanAssetId = LessonPlanAssetId;
								mStartDateTime = StartDateTime;
								mScheduleDetailId = ScheduleDetailId;
							}

							public void run() {
								Log.i("CDSTHandler", "postDelayed CDSTTm - "+mScheduleDetailId);
								Log.i("CDSTHandler",
										"update TimeTableSchedules SET ResourceDownloaded='1' where LessonPlanAssetId='" + mLessonPlanAssetId + "'");

								sh.ExecQuery("insert into LastScheduleCycles(ScheduleDetailId,lastTriggeredCycle)" +
										" values('"+escapeSql(mScheduleDetailId) + "','CDST')");

								sh.ExecQuery("update TimeTableSchedules SET ResourceDownloaded='2' where ScheduleDetailId='" +
										escapeSql(mScheduleDetailId) + "'");
								sendServiceForResources(mLessonPlanAssetId, mStartDateTime, mScheduleDetailId);

								try {
									fetchCdstPstCdt(lctx, 4);
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						}
						CDSTHandler.postDelayed(new OneShotTask(mLessonPlanAssetId, ScheduleDetailDate, mScheduleDetailId), CDSTTm);
						// Records that the chain is running, so a later start-up thread in this
						// process does not begin a second one.
						CDSTInitialized = 1;
					}
					if (timeToFetch == 2 || timeToFetch == 4) {
						// Start stage. It saves the class-section name under
						// TeacherConnect_BusinessIdentifier, brings the dashboard forward and
						// calls its page function with a JSON array of schedule id, asset id and
						// class-section name. It then records 'PST'. Any exception skips the rest,
						// including that record.
						class OneShotTask implements Runnable {
							public String mLessonPlanAssetId;
							public String mScheduleDetailId;
							public String mClassSecName;

							OneShotTask(String LessonPlanAssetId, String ScheduleDetailId, String ClassSecName) {
								mLessonPlanAssetId = LessonPlanAssetId;
								mScheduleDetailId = ScheduleDetailId;
								mClassSecName = ClassSecName;
							}

							public void run() {
								Log.i("PSTHandler", "postDelayed PSTTm - "+ mScheduleDetailId);

								Log.i("PSTHandler",
										"update TimeTableSchedules SET ResourceDownloaded='1' where LessonPlanAssetId='" + mLessonPlanAssetId + "'");
								SharedPreferences sharedpreferences = lctx.getSharedPreferences("TeacherConnectPreference", Context.MODE_PRIVATE);
								try {
									SharedPreferences.Editor editor = sharedpreferences.edit();
									editor.putString("TeacherConnect_BusinessIdentifier", mClassSecName);
									editor.commit();
										Log.i("PST", "SarasMobileApp.active= " + SarasMobileApp.active);
									if (!SarasMobileApp.active) {
										Intent LaunchDashboard = new Intent(MyClassService.this, SarasMobileApp.class);

										LaunchDashboard.putExtra("PST", "Dashboard.html");
										LaunchDashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
										startActivity(LaunchDashboard);

										// Give the dashboard time to load before updating it
										new Handler().postDelayed(new Runnable() {
											public void run() {
												try {
													JSONArray itemSelected = new JSONArray();
													// JSONArray text is used directly as the script
													// argument; for example ids "12", "34" and section
													// "7A" give
													// updateDasboardTodaySchedulePart(["12","34","7A"]);.
													itemSelected.put(0, mScheduleDetailId);
													itemSelected.put(1, mLessonPlanAssetId);
													itemSelected.put(2, mClassSecName);

													String itemSelectedStr = "updateDasboardTodaySchedulePart("+ itemSelected +");";
													SarasMobileApp.mThis.informFrontEnd(itemSelectedStr);
												} catch (JSONException e) {
													e.printStackTrace();
												}catch (Exception e) {
													e.printStackTrace();
												}

											}
										}, 3000);
									} else {
										// The dashboard is already active, so it is brought
										// forward and told immediately, with no load delay.
										Intent LaunchDashboard = new Intent(MyClassService.this, SarasMobileApp.class);

										LaunchDashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
										startActivity(LaunchDashboard);

										JSONArray itemSelected = new JSONArray();
										itemSelected.put(0, mScheduleDetailId);
										itemSelected.put(1, mLessonPlanAssetId);
										itemSelected.put(2, mClassSecName);

										String itemSelectedStr = "updateDasboardTodaySchedulePart("+ itemSelected +");";
										SarasMobileApp.mThis.informFrontEnd(itemSelectedStr);
									}

										sh.ExecQuery("insert into LastScheduleCycles(ScheduleDetailId,lastTriggeredCycle)" +
												" values('" + escapeSql(mScheduleDetailId) + "','PST')");

								} catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						PSTHandler.postDelayed(new OneShotTask(mLessonPlanAssetId,mScheduleDetailId,mClassSecName), PSTTm);
					}
					if (timeToFetch == 3 || timeToFetch == 4) {
						// End stage. It only records 'PET', so a restart after this point resumes
						// with cleanup alone.
						class OneShotTask implements Runnable {
							public String mLessonPlanAssetId;
							public String mScheduleDetailId;

							OneShotTask(String LessonPlanAssetId, String ScheduleDetailId) {
								mLessonPlanAssetId = LessonPlanAssetId;
								mScheduleDetailId = ScheduleDetailId;
							}

							public void run() {
								Log.i("PETHandler", "postDelayed PETTm - "+ mScheduleDetailId);
								Log.i("PETHandler",
										"update TimeTableSchedules SET ResourceDownloaded='1' where LessonPlanAssetId='" + mLessonPlanAssetId + "'");

								boolean flag = SarasMobileApp.active;

								sh.ExecQuery("insert into LastScheduleCycles(ScheduleDetailId,lastTriggeredCycle)" +
										" values('" + escapeSql(mScheduleDetailId) + "','PET')");
							}
						}
						PETHandler.postDelayed(new OneShotTask(mLessonPlanAssetId,mScheduleDetailId), PETTm);
					}
					if (timeToFetch == 3 || timeToFetch == 4) {
						// Cleanup stage. It removes the extracted folder and LessonResources rows,
						// then deletes every LastScheduleCycles row for the schedule so a restart
						// does not re-arm it.
						class OneShotTask implements Runnable {
							public String mLessonPlanAssetId;
							public String mScheduleDetailId;

							OneShotTask(String LessonPlanAssetId, String ScheduleDetailId) {
								mLessonPlanAssetId = LessonPlanAssetId;
								mScheduleDetailId = ScheduleDetailId;
							}

							public void run() {
								Log.i("CDTHandler", "postDelayed CDTTm - "+ mScheduleDetailId);
								Log.i("CDTHandler",
										"update TimeTableSchedules SET ResourceDownloaded='1' where LessonPlanAssetId='" + mLessonPlanAssetId + "'");
								DeleteFilesAndDBRecs(mLessonPlanAssetId,mScheduleDetailId);

								sh.ExecQuery("delete from LastScheduleCycles where ScheduleDetailId='" +
												escapeSql(mScheduleDetailId) + "'");
							}
						}
						CDTHandler.postDelayed(new OneShotTask(mLessonPlanAssetId,mScheduleDetailId), CDTTm);
					}

				} else {
					// Schedules exist from today on but none is pending, so the check repeats
					// after 5 × 4000 = 20 000 ms.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							try {
								fetchCdstPstCdt(lctx, 4);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}, 5 * 4000);
				}
			} else {
				Log.i(TAG, "CNT<=0 " + CNT);
				// Nothing is scheduled from today on, so the check repeats every 60 000 ms until
				// rows appear.
				final long BrTimeDiff = 60 * 1000;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Log.i(TAG, "postDelayed PSTTm");
						try {
							fetchCdstPstCdt(lctx, 4);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}, BrTimeDiff);
			}
		}

	}
	/**
	 * Re-arms, for one saved schedule, the stages that follow its last recorded stage, skipping
	 * any whose time has passed: after CDST the start, end and cleanup stages; after PST the end
	 * and cleanup stages; after PET cleanup only. The pre-start stage and the download are never
	 * replayed. Example: last stage CDST, start 120 000 ms away, end 2 820 000 ms away gives PST
	 * at 120 000, PET at 2 820 000 and cleanup at 2 825 000. It needs sh already set by the
	 * caller.
	 */
	public  void   initiatLastScheduleCycles(final Context lctx, String ScheduleDetailId,String lastTriggeredCycle) {
		try {
			// The count guards the detail query, so an id left in LastScheduleCycles without a
			// matching schedule row re-arms nothing.
			JSONArray rows = sh.ExecQuery("select count(Id) AS CNT from TimeTableSchedules where ScheduleDetailId='"+escapeSql(ScheduleDetailId)+"'");
			String CNTStr = rows.getJSONObject(0).getString("CNT");
			Log.i(TAG, "CNTStr= " + CNTStr);
			int CNT = Integer.parseInt(CNTStr);
			if (CNT > 0) {
				String query = "select Id, StartDate, StartTime, EndTime, LessonPlanAssetId," +
						"(StartDate || ' ' || StartTime)  AS StartDateTime," +
						"ScheduleDetailId,ClassSecName " +
						" from TimeTableSchedules where ScheduleDetailId='" + escapeSql(ScheduleDetailId) + "'" +
						" order by StartDate,StartTime ASC LIMIT 1";
				JSONArray TimeTableSchedulesRows = sh.ExecQuery(query);
				Log.i(TAG, query);
				Log.i(TAG, "TimeTableSchedulesRows length= " + TimeTableSchedulesRows.length());
				if (TimeTableSchedulesRows.length() > 0) {
					String mStartDateStr = TimeTableSchedulesRows.getJSONObject(0).getString("StartDate");
					String StartTimeStr = TimeTableSchedulesRows.getJSONObject(0).getString("StartTime");
					String EndTimeStr = TimeTableSchedulesRows.getJSONObject(0).getString("EndTime");
					String IdStr = TimeTableSchedulesRows.getJSONObject(0).getString("Id");
					final String mLessonPlanAssetId = TimeTableSchedulesRows.getJSONObject(0).getString("LessonPlanAssetId");
					String StartDateTimeStr = mStartDateStr + " " + StartTimeStr;
					String EndDateTimeStr = mStartDateStr + " " + EndTimeStr;
					final String mScheduleDetailId = TimeTableSchedulesRows.getJSONObject(0).getString("ScheduleDetailId");
					final String mClassSecName = TimeTableSchedulesRows.getJSONObject(0).getString("ClassSecName");
					Log.i(TAG, "StartDateTimeStr= " + StartDateTimeStr + " EndDateTimeStr= " + EndDateTimeStr);
					String CurrInstantServerDateTimeStr = getDesiredDateTimeFormatString(getServerTime(), DATE_FORMAT + " " + TIME_FORMAT);
					Log.i(TAG, "CurrInstantServerDateTimeStr= " + CurrInstantServerDateTimeStr);
					Date CurrInstantServerDateTime = new java.text.SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT, Locale.US).parse(CurrInstantServerDateTimeStr);
					Date StartDateTime = new java.text.SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT, Locale.US).parse(StartDateTimeStr);
					Date EndDateTime = new java.text.SimpleDateFormat(DATE_FORMAT + " " + TIME_FORMAT, Locale.US).parse(EndDateTimeStr);
					Log.i(TAG, "StartDateTime-CurrInstantServerDateTime= " + (StartDateTime.getTime() - CurrInstantServerDateTime.getTime()));
					long CDSTTm = StartDateTime.getTime() - CurrInstantServerDateTime.getTime() <  1000 * 15 ?
							(StartDateTime.getTime() - CurrInstantServerDateTime.getTime())
									+ 1000 : (StartDateTime.getTime() - CurrInstantServerDateTime.getTime()) - 1000*15;
					Log.i(TAG, "CDSTTm= " + CDSTTm / 1000);
					long PSTTm = StartDateTime.getTime() - CurrInstantServerDateTime.getTime();
					long CDTTm = EndDateTime.getTime() - CurrInstantServerDateTime.getTime() + 1000 * 5;
					long PETTm = EndDateTime.getTime() - CurrInstantServerDateTime.getTime();
					Log.i(TAG, "PSTTm= " + PSTTm);
					CDSTHandler = new Handler();
					PSTHandler = new Handler();
					CDTHandler = new Handler();
					PETHandler = new Handler();

					// Resume only the cycles still pending after the last one that fired
					Log.i("initiatLastScheduleCycles", "alastTriggeredCycle= "+lastTriggeredCycle+ " PSTTm= "+PSTTm);
					if(lastTriggeredCycle.equalsIgnoreCase("CDST") && PSTTm > 0) {
						// Resumed start stage. Unlike the normal one, it registers for teacher
						// connect with the stored section name instead of launching the dashboard,
						// then records 'PST'. mClassSecName is not a field of this class; it is
						// the final local captured from the enclosing method.
						class OneShotTask implements Runnable {
							public String mLessonPlanAssetId;
							public String mScheduleDetailId;

							OneShotTask(String LessonPlanAssetId, String ScheduleDetailId) {
								mLessonPlanAssetId = LessonPlanAssetId;
								mScheduleDetailId = ScheduleDetailId;
							}

							public void run() {
								Log.i("PSTHandler", "postDelayed CDSTTm");
								Log.i("PSTHandler",
										"update TimeTableSchedules SET ResourceDownloaded='1' where LessonPlanAssetId='" + mLessonPlanAssetId + "'");
								SharedPreferences sharedpreferences = lctx.getSharedPreferences("TeacherConnectPreference", Context.MODE_PRIVATE);
								try {
									sharedpreferences.edit().putString("TeacherConnect_BusinessIdentifier", mClassSecName).commit();
									SarasMobileApp.registerForTeacherConnect(AutoSyncSingleton.UNIQUE_ID, lctx);

									sh.ExecQuery("insert into LastScheduleCycles(ScheduleDetailId,lastTriggeredCycle)" +
											" values('" + escapeSql(mScheduleDetailId) + "','PST')");
								} catch(Exception e)
								{
									e.printStackTrace();
								}
							}
						}
						PSTHandler.postDelayed(new OneShotTask(mLessonPlanAssetId, mScheduleDetailId), PSTTm);
					}
					Log.i("initiatLastScheduleCycles", "alastTriggeredCycle= "+lastTriggeredCycle+ " PETTm= "+PETTm);
					// Reached when the last stage was CDST or PST and the class has not yet ended;
					// it records 'PET' when it fires.
					if((lastTriggeredCycle.equalsIgnoreCase("CDST") || lastTriggeredCycle.equalsIgnoreCase("PST")) && PETTm > 0) {
						class OneShotTask implements Runnable {
							public String mLessonPlanAssetId;
							public String mScheduleDetailId;

							OneShotTask(String LessonPlanAssetId, String ScheduleDetailId) {
								mLessonPlanAssetId = LessonPlanAssetId;
								mScheduleDetailId = ScheduleDetailId;
							}

							public void run() {
								Log.i("PETHandler", "postDelayed CDSTTm");
								Log.i("PETHandler",
										"update TimeTableSchedules SET ResourceDownloaded='1' where LessonPlanAssetId='" + mLessonPlanAssetId + "'");

								sh.ExecQuery("insert into LastScheduleCycles(ScheduleDetailId,lastTriggeredCycle)" +
										" values('" + escapeSql(mScheduleDetailId) + "','PET')");
							}
						}
						PETHandler.postDelayed(new OneShotTask(mLessonPlanAssetId, mScheduleDetailId), PETTm);
					}
					Log.i("initiatLastScheduleCycles", "alastTriggeredCycle= "+lastTriggeredCycle+ " CDTTm= "+CDTTm);
					// Cleanup is re-armed for any earlier recorded stage while the end-plus-5-s
					// moment is still ahead.
					if((lastTriggeredCycle.equalsIgnoreCase("CDST")
							|| lastTriggeredCycle.equalsIgnoreCase("PST")
							|| lastTriggeredCycle.equalsIgnoreCase("PET")) && CDTTm > 0) {
						class OneShotTask implements Runnable {
							public String mLessonPlanAssetId;
							public String mScheduleDetailId;

							OneShotTask(String LessonPlanAssetId, String ScheduleDetailId) {
								mLessonPlanAssetId = LessonPlanAssetId;
								mScheduleDetailId = ScheduleDetailId;
							}

							public void run() {
								Log.i("CDTHandler", "postDelayed CDSTTm");
								Log.i("CDTHandler",
										"update TimeTableSchedules SET ResourceDownloaded='1' where LessonPlanAssetId='" + mLessonPlanAssetId + "'");
								// Deletes the folder and resource rows first, then the cycle rows,
								// so a restart during cleanup still finds the schedule to clean.
								DeleteFilesAndDBRecs(mLessonPlanAssetId,mScheduleDetailId);

								sh.ExecQuery("delete from LastScheduleCycles where ScheduleDetailId='" +
										escapeSql(mScheduleDetailId) + "'");


							}
						}
						CDTHandler.postDelayed(new OneShotTask(mLessonPlanAssetId, mScheduleDetailId), CDTTm);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches a lesson's resources synchronously on the calling thread, so it must not run on the
	 * main thread. It needs an active Wi-Fi network that is connected or connecting. In every
	 * failure case the row is set to '2' or left there, and while the class has not started the
	 * same call is retried after 5 minutes (300 000 ms). On success it downloads the zip, records
	 * its resources and sets the row to '1'.
	 */
	public  void   sendServiceForResources(String mLessonPlanAssetId,
										   Date mStartDateTime,
										   String mScheduleDetailId)
	{
		ConnectivityManager connMgr = (ConnectivityManager)
				getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		if(activeInfo != null)
		{
			if(activeInfo.getType() == ConnectivityManager.TYPE_WIFI)
			{
				if (activeInfo.isConnectedOrConnecting()) {
				String mRequestData;
				mRequestData = buildShareResourcesWS(mLessonPlanAssetId);
				NativeWebServReqstrOutput data;
				NativeWebServReqstrSync  NWS  = new NativeWebServReqstrSync();
				// Sends the SOAP request to SERVICE_URL with the GetData action and waits for the
				// answer.
				data = NWS.doInBackgroundSync(new NativeWebServReqstrInput(SERVICE_URL, "GetData", "http://tempuri.org/GetData", mRequestData));
				// A non-null Ex marks a failed request; only then is the 5-minute retry
				// considered.
				if(data.Ex != null){
					Date CurrInstantServerDateTime = getServerTime();
					// compareTo below zero means the class has not started yet, so a retry can
					// still help; once it has started, retries stop.
					if (CurrInstantServerDateTime.compareTo(mStartDateTime) < 0){
						sh.ExecQuery("update TimeTableSchedules SET ResourceDownloaded='2'" +
								" where LessonPlanAssetId='"+escapeSql(mLessonPlanAssetId)+"' " +
								"AND ScheduleDetailId='"+escapeSql(mScheduleDetailId)+"'");
						class OneShotTask implements Runnable {
							String mLessonPlanAssetId;
							Date mStartDateTime;
							String mScheduleDetailId;

							public OneShotTask(String LessonPlanAssetId,Date StartDateTime,String ScheduleDetailId) {
								mLessonPlanAssetId = LessonPlanAssetId;
								mStartDateTime = StartDateTime;
								mScheduleDetailId = ScheduleDetailId;
							}

							public void run() {
								Log.i(TAG, "postDelayed");
								sendServiceForResources(mLessonPlanAssetId,mStartDateTime,mScheduleDetailId);
							}
						}
						// The retry Handler binds to the current thread's looper, so the retry
						// runs on the same worker thread.
						final long BrTimeDiff = 1000*60*5;
						new Handler().postDelayed(new OneShotTask(mLessonPlanAssetId,mStartDateTime,mScheduleDetailId), BrTimeDiff);
					}
				} else {
					// Request succeeded: download the resource zip and record its resources
					String response = data.response;
					String ServerDateTimeStr = data.serverDate;
					Log.i(TAG, "data.response= " + response);
					Log.i(TAG, "data.ServerDateTime= " + ServerDateTimeStr);
					try {
						SharedResReqResp SResRqRp = this.parseXmlAndGetZipFileName(response);
						// Only status S001 leads to a download; any other code is logged and the
						// row keeps '2' with no retry.
						if (SResRqRp.mStatus.equalsIgnoreCase("S001")) {
							DownloadFileSync mDownLoader = new DownloadFileSync(this);
							JSONArray params = new JSONArray();
							// Parameters handed to the downloader, in order: source URL
							// (repository prefix plus zip name), target folder, local file name
							// and a "true" flag.
							params.put(0, REPOSITORY_PATH + SResRqRp.mZipFileName);
							params.put(1, DOWNLOAD_PATH);
							Log.i(TAG, "-+-+-+-+-+-+-+-+-+zipFileName-+-+-+-+-+-+-+-+-+" + SResRqRp.mZipFileName.toString());
							// The regex "\\\\" matches one backslash, and the part after the first
							// backslash becomes the local name; for example "folder\lesson.zip"
							// gives "lesson.zip", so the server's name must contain one.
							String[] fileName = SResRqRp.mZipFileName.toString().split("\\\\");
							Log.i(TAG, "-+-+-+-+-+-+-+-+-+zipFileName-+-+-+-+-+-+-+-+-+" + fileName.length);
							params.put(2, fileName[1]);
							params.put(3, String.valueOf(true));
							String result = mDownLoader.downloadUrl(params);

							// An existing file is only logged: no resources are recorded and the
							// row keeps '2'.
							if (result.equalsIgnoreCase("File Exists"))
							{
								Log.i(TAG, "File Exists in downloader from MyClass Service");
							} else if (result.equalsIgnoreCase("false"))//Check for the boolean value "false" return response from downloader
							{
								Log.i(TAG, "IOException in downloader from MyClass Service");
							} else {
								//File downloaded
								parseXmlAndSharedResRec(result,mLessonPlanAssetId,mScheduleDetailId);
								// '1' marks a completed download; because it no longer reads '0',
								// later scheduling passes skip the row.
								sh.ExecQuery("update TimeTableSchedules SET ResourceDownloaded='1'" +
										" where LessonPlanAssetId='"+escapeSql(mLessonPlanAssetId)+"' " +
										"AND ScheduleDetailId='"+escapeSql(mScheduleDetailId)+"'");
							}

						} else {
							Log.i(TAG, "E00* in NativeWebServReqstrSync from MyClass Service");
						}
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				} else {
					// Wi-Fi is present but neither connected nor connecting, which is handled the
					// same way as a failed request.
					sh.ExecQuery("update TimeTableSchedules SET ResourceDownloaded='2'" +
							" where LessonPlanAssetId='"+escapeSql(mLessonPlanAssetId)+"' " +
							"AND ScheduleDetailId='"+escapeSql(mScheduleDetailId)+"'");
					Date CurrInstantServerDateTime = getServerTime();
					if (CurrInstantServerDateTime.compareTo(mStartDateTime) < 0){
						final long BrTimeDiff = 1000*60*5;
						class OneShotTask implements Runnable {
							String mLessonPlanAssetId;
							Date mStartDateTime;
							String mScheduleDetailId;

							public OneShotTask(String LessonPlanAssetId,Date StartDateTime,String ScheduleDetailId) {
								mLessonPlanAssetId = LessonPlanAssetId;
								mStartDateTime = StartDateTime;
								mScheduleDetailId = ScheduleDetailId;
							}

							public void run() {
								Log.i(TAG, "postDelayed");
								sendServiceForResources(mLessonPlanAssetId,mStartDateTime,mScheduleDetailId);
							}
						}
						new Handler().postDelayed(new OneShotTask(mLessonPlanAssetId,mStartDateTime,mScheduleDetailId), BrTimeDiff);
					}
				}
			}
			else
			{
				// The active network is not Wi-Fi, so nothing is downloaded over it; the download
				// is retried in 5 minutes while the class has not started.
				sh.ExecQuery("update TimeTableSchedules SET ResourceDownloaded='2'" +
						" where LessonPlanAssetId='" + escapeSql(mLessonPlanAssetId) + "' " +
						"AND ScheduleDetailId='" + escapeSql(mScheduleDetailId) + "'");
				Date CurrInstantServerDateTime = getServerTime();
				if (CurrInstantServerDateTime.compareTo(mStartDateTime) < 0) {
					final long BrTimeDiff = 1000 * 60 * 5;
					class OneShotTask implements Runnable {
						String mLessonPlanAssetId;
						Date mStartDateTime;
						String mScheduleDetailId;

						public OneShotTask(String LessonPlanAssetId, Date StartDateTime, String ScheduleDetailId) {
							mLessonPlanAssetId = LessonPlanAssetId;
							mStartDateTime = StartDateTime;
							mScheduleDetailId = ScheduleDetailId;
						}

						public void run() {
							Log.i(TAG, "postDelayed");
							sendServiceForResources(mLessonPlanAssetId, mStartDateTime, mScheduleDetailId);
						}
					}
					new Handler().postDelayed(new OneShotTask(mLessonPlanAssetId, mStartDateTime, mScheduleDetailId), BrTimeDiff);
				}
			}
		} else{
			// No active network at all; the same mark-and-retry path is used.
			sh.ExecQuery("update TimeTableSchedules SET ResourceDownloaded='2'" +
					" where LessonPlanAssetId='"+escapeSql(mLessonPlanAssetId)+"' " +
					"AND ScheduleDetailId='"+escapeSql(mScheduleDetailId)+"'");
			Date CurrInstantServerDateTime = getServerTime();
			if (CurrInstantServerDateTime.compareTo(mStartDateTime) < 0){
				final long BrTimeDiff = 1000*60*5;
				class OneShotTask implements Runnable {
					String mLessonPlanAssetId;
					Date mStartDateTime;
					String mScheduleDetailId;

					public OneShotTask(String LessonPlanAssetId,Date StartDateTime,String ScheduleDetailId) {
						mLessonPlanAssetId = LessonPlanAssetId;
						mStartDateTime = StartDateTime;
						mScheduleDetailId = ScheduleDetailId;
					}

					public void run() {
						Log.i(TAG, "postDelayed");
						sendServiceForResources(mLessonPlanAssetId,mStartDateTime,mScheduleDetailId);
					}
				}
				new Handler().postDelayed(new OneShotTask(mLessonPlanAssetId,mStartDateTime,mScheduleDetailId), BrTimeDiff);
			}
		}
	}
	
	/**
	 * Handles connectivity changes. When the network is connected, a short-lived thread counts
	 * pending offline evaluations, and if there are any it brings the dashboard forward and runs
	 * ReviewUploadPopup() in its page. When disconnected it only logs.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If the message is CONNECTIVITY_MSG
			if (msg.what == CONNECTIVITY_MSG) {
				// Assumes the listener always holds network info when it sends this message.
				boolean current = connectivityListener.getNetworkInfo().isConnected();
				if(current) {
					new Thread(new Runnable() {
						public void run() {
							Looper.prepare();
							try {
								// Prompt for upload when offline evaluations are pending
								if (getOffAssignmentEvalCnt() > 0 || getOffLabActEvalCnt() > 0 || getOffTestEvalCnt() > 0) {
									// With no dashboard instance the activity is launched first
									// and its page is called only after a 3-second wait.
									if (SarasMobileApp.mThis == null) {

										Intent LaunchDashboard = new Intent(MyClassService.this, SarasMobileApp.class);
										LaunchDashboard.putExtra("PST", "Dashboard.html");
										LaunchDashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
										startActivity(LaunchDashboard);
										// Posted to the main looper because this worker thread
										// never calls Looper.loop, so a Handler on its own looper
										// would never run the task.
										new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
											public void run() {
												try {
													SarasMobileApp.mThis.informFrontEnd("ReviewUploadPopup();");
												} catch(Exception e)
												{
													e.printStackTrace();
												}

											}
										}, 3000);

									} else {
										Intent LaunchDashboard = new Intent(MyClassService.this, SarasMobileApp.class);
										LaunchDashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
										startActivity(LaunchDashboard);
										// The dashboard instance exists, so the page is called
										// straight after bringing it forward.
										SarasMobileApp.mThis.informFrontEnd("ReviewUploadPopup();");
									}
								}
							} catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}).start();
				}
				else {
					Log.i("SarasMobileApp",
							"network not connected");
				}
			}
		}
	};
	/**
	 * Counts assignments, not report rows: the DISTINCT join returns one row per assignment that
	 * has at least one report row still NOT_UPLOADED, and the result is that row count. Also
	 * assigns a new helper to the shared sh field.
	 */
	private int getOffAssignmentEvalCnt() {
		Context ctx = getApplication().getApplicationContext();
		sh = new sqliteHelper(ctx);
		String Cnt2 = "select DISTINCT A.AssignmentId," +
				"A.AssignmentName," +
				"A.SubmittedNoStuds," +
				"(select count(ID) from AssignmentReportUserDetails ARUD1 where " +
				"ARUD1.UploadedStatus='" + ReviewUploader.NOT_UPLOADED + "' AND " +
				"ARUD1.AssignmentId=A.AssignmentId) AS MobEvCnt" +
				" from Assignment A, AssignmentReportUserDetails ARUD where " +
				"MobEvCnt>0 and " +
				"ARUD.AssignmentId=A.AssignmentId and " +
				"ARUD.UploadedStatus='" + ReviewUploader.NOT_UPLOADED + "'";

		JSONArray AssignmentList = sh.ExecQuery(Cnt2);

		return AssignmentList.length();
	}
	/**
	 * Same counting rule as the assignment count, applied to lab activities and their report rows.
	 */
	private int getOffLabActEvalCnt() {
		Context ctx = getApplication().getApplicationContext();
		sh = new sqliteHelper(ctx);
		String Cnt2 = "select DISTINCT L.LabActivityId," +
				"L.LabActivityName," +
				"L.SubmittedNoStuds," +
				"(select count(ID) from LabActivityReportUserDetails LARUD1 where " +
				"LARUD1.UploadedStatus='" + ReviewUploader.NOT_UPLOADED + "' AND " +
				"LARUD1.LabActivityId=L.LabActivityId) AS MobEvCnt" +
				" from LabActivity L, LabActivityReportUserDetails LARUD where " +
				"MobEvCnt>0 and " +
				"LARUD.LabActivityId=L.LabActivityId and " +
				"LARUD.UploadedStatus='" + ReviewUploader.NOT_UPLOADED + "'";

		JSONArray LabActList = sh.ExecQuery(Cnt2);

		return LabActList.length();

	}
	/**
	 * Same counting rule again, applied to tests and their report rows.
	 */
	private int getOffTestEvalCnt() {
		Context ctx = getApplication().getApplicationContext();
		sh = new sqliteHelper(ctx);
		String Cnt2 = "select DISTINCT A.TestId," +
				"A.TestName," +
				"A.SubmittedNoStuds," +
				"(select count(ID) from TestReportUserDetails ARUD1 where " +
				"ARUD1.UploadedStatus='" + ReviewUploader.NOT_UPLOADED + "' AND " +
				"ARUD1.TestId=A.TestId) AS MobEvCnt" +
				" from Test A, TestReportUserDetails ARUD where " +
				"MobEvCnt>0 and " +
				"ARUD.TestId=A.TestId and " +
				"ARUD.UploadedStatus='" + ReviewUploader.NOT_UPLOADED + "'";

		JSONArray TestList = sh.ExecQuery(Cnt2);

		return TestList.length();
	}
	
	
	/**
	 * Builds a SOAP 1.2 GetData envelope whose input is an inner XML document, wrapped in CDATA,
	 * naming one lesson-plan asset. The id is inserted as-is inside a quoted attribute, so it must
	 * contain neither a double quote nor the CDATA terminator.
	 */
	private   String buildShareResourcesWS(String LessonPlanAssetId) {
		String xmlString = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tem=\"http://tempuri.org/\">" +
				"<soap:Header/>" +
				"<soap:Body>" +
				"<tem:GetData>" +
				"<tem:GetDataRequest>" +
				"<tem:XmlInputText><![CDATA[<XmlData><TCTResources><TCTResource LessonPlanAssetId=\"" + LessonPlanAssetId + "\">" +
				"</TCTResource></TCTResources></XmlData>]]>" +
				"</tem:XmlInputText>" +
				"</tem:GetDataRequest>" +
				"</tem:GetData>" +
				"</soap:Body>" +
				"</soap:Envelope>";
		return xmlString;			
	}
	/**
	 * Finds the resource row that holds ExtractedDirPath (only the first row written by
	 * parseXmlAndSharedResRec has it) and removes that folder with all its contents. It then
	 * deletes every LessonResources row for the asset and schedule. With no such row nothing is
	 * removed, and if the folder deletion throws IOException the rows stay.
	 */
	public  void   DeleteFilesAndDBRecs(String mLessonPlanAssetId, String mScheduleDetailId) {
		String query = "SELECT ExtractedDirPath FROM LessonResources"
				+ " where LessonPlanAssetId='" + escapeSql(mLessonPlanAssetId) + "'"
				+ " AND ScheduleDetailId='" + escapeSql(mScheduleDetailId) + "'"
				+ " AND ExtractedDirPath is not null";
		JSONArray LessonResourcesJA = sh.ExecQuery(query);
		Log.i("DeleteFilesAndDBRecs", "LessonResourcesJA.length()= "+LessonResourcesJA.length() + " LessonPlanAssetId= "+mLessonPlanAssetId);
		if (LessonResourcesJA.length() > 0) {
			try {
				JSONObject reader = (JSONObject) LessonResourcesJA.get(0);
				String respath = reader.getString("ExtractedDirPath");
				Log.i("DeleteFilesAndDBRecs", "respath= "+respath);
				File oldExtractDir = new File(respath);
				FileUtils.deleteDirectory(oldExtractDir);
				sh.ExecQuery("delete from LessonResources" +
						" where LessonPlanAssetId='" +
						escapeSql(mLessonPlanAssetId) + "'"+
						" AND ScheduleDetailId='" +
						escapeSql(mScheduleDetailId) + "'");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void deleteFile() {

	}


	/**
	 * Reads the first GetDataResult element and, from inside it, the first StatusCode and ZipFile
	 * texts. A missing element produces a null that fails when used; an element whose first child
	 * is not text yields "?".
	 */
	private SharedResReqResp parseXmlAndGetZipFileName(String strResult) throws ParserConfigurationException, SAXException, IOException {
		String zipFileName = "";
		String status = "";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(strResult));
		Document doc = db.parse(is);
		Element GetDataResultLine = (Element) doc.getElementsByTagName("GetDataResult").item(0);
		Element StatusCodeLine = (Element) GetDataResultLine.getElementsByTagName("StatusCode").item(0);
		status = getCharacterDataFromElement(StatusCodeLine);
		Log.i("parseXmlAndGetZipFileName", "StatusCode: " + status);

		Element ZipFileLine = (Element) GetDataResultLine.getElementsByTagName("ZipFile").item(0);
		zipFileName = getCharacterDataFromElement(ZipFileLine);
		Log.i("parseXmlAndGetZipFileName", "ZipFile: " + zipFileName);

		SharedResReqResp retVal = new SharedResReqResp();
		retVal.mStatus = status;
		retVal.mZipFileName = zipFileName;
		return retVal;
	}
	/**
	 * Records one LessonResources row per resource element, taking resid, resname and respath from
	 * its attributes; a missing attribute reads as the empty string under DOM rules. Relative
	 * paths are joined directly to the extracted directory with no separator added, so "/data/x/"
	 * plus "a.pdf" gives "/data/x/a.pdf". Runs before the row is marked '1'.
	 */
	private void parseXmlAndSharedResRec(String strResult,String mLessonPlanAssetId,String mScheduleDetailId) throws ParserConfigurationException, SAXException, IOException {
		String expandedDirPath = "";
		String resid = "";
		String resname = "";
		String respath = "";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		InputSource is = new InputSource();
		is.setCharacterStream(new StringReader(strResult));
		Document doc = db.parse(is);
		Element ExpandedDirPathLine = (Element) doc.getElementsByTagName("ExtractedDirectoryPath").item(0);
		Log.i("parseXmlAndSharedResRec", "ExtractedDirectoryPathline: " + getCharacterDataFromElement(ExpandedDirPathLine));
		expandedDirPath = getCharacterDataFromElement(ExpandedDirPathLine);

		NodeList resourceNodes = doc.getElementsByTagName("resource");
		for (int i = 0; i < resourceNodes.getLength(); i++) {
			Element resourceLine = (Element) resourceNodes.item(i);
			resid = resourceLine.getAttribute("resid");
			Log.i("parseXmlAndSharedResRec", "resid= " + resid);
			resname = resourceLine.getAttribute("resname");
			Log.i("parseXmlAndSharedResRec", "resname= " + resname);
			respath = resourceLine.getAttribute("respath");
			Log.i("parseXmlAndSharedResRec", "respath= " + respath);
			// Relative resource paths are resolved against the extracted directory
			if(!respath.contains("http://") && !respath.contains("https://"))
				respath = expandedDirPath + respath;
			// Only the first resource row carries the extracted directory path
			if (i == 0)
				sh.ExecQuery("insert into LessonResources" +
						"(resid,resname,respath,LessonPlanAssetId,ExtractedDirPath,ScheduleDetailId" +
						") values(" +
						"'" + escapeSql(resid) + "'," +
						"'" + escapeSql(resname) + "'," +
						"'" + escapeSql(respath) + "'," +
						"'" + escapeSql(mLessonPlanAssetId) + "'," +
						"'" + escapeSql(expandedDirPath) + "'," +
						"'" + escapeSql(mScheduleDetailId) + "'" +
						")");
			else if (i == resourceNodes.getLength() - 1)
				sh.ExecQuery("insert into LessonResources" +
						"(resid,resname,respath,LessonPlanAssetId,ScheduleDetailId" +
						") values(" +
						"'" + escapeSql(resid) + "'," +
						"'" + escapeSql(resname) + "'," +
						"'" + escapeSql(respath) + "'," +
						"'" + escapeSql(mLessonPlanAssetId) + "'," +
						"'" + escapeSql(mScheduleDetailId) + "'" +
						")");
			else
				sh.ExecQuery("insert into LessonResources" +
						"(resid,resname,respath,LessonPlanAssetId,ScheduleDetailId" +
						") values(" +
						"'" + escapeSql(resid) + "'," +
						"'" + escapeSql(resname) + "'," +
						"'" + escapeSql(respath) + "'," +
						"'" + escapeSql(mLessonPlanAssetId) + "'," +
						"'" + escapeSql(mScheduleDetailId) + "'" +
						")");
		}
	}

	// Doubles single quotes so server-supplied text stays inside the SQL string literal
	private static String escapeSql(String value) {
		// Example: O'Brien becomes O''Brien. A null stays null and ends up in the query as the
		// word null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Returns only the first child's data, and only when that child is character data such as text
	 * or CDATA; an empty element, or one that begins with a child element, gives "?". A null
	 * element throws NullPointerException.
	 */
	public static String getCharacterDataFromElement(Element e) {
		Node child = e.getFirstChild();
		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		return "?";
	}
	/**
	 * Holder for the status code and zip name read from the GetData response.
	 */
	class SharedResReqResp
	{
		public String mStatus;
		public String mZipFileName;
	}
	class  SharedRes
	{
		public String mStatus;
		public String mZipFileName;
	}

	// Estimates the current server time from the stored server time and elapsed device time; device time if unavailable
	public Date getServerTime() {
		// Example: with the stored server time T, InitialElapsedTime 1 000, elapsedRealtime 61 000
		// and both other values 0, the result is T + 60 000 ms. An empty or unparsable ServerTime
		// throws inside the try, and the current device time is returned instead.
		Date date;
		JSONObject serverTime = new JSONObject();

		SharedPreferences sharedpreferences =
				getSharedPreferences("Timer", Context.MODE_PRIVATE);


		String st = sharedpreferences.getString("ServerTime", "");

		long init = sharedpreferences.getLong("InitialElapsedTime", 0);
		long pret = sharedpreferences.getLong("PreviousElapsedTime", 0);
		long sp = sharedpreferences.getLong("ShutdownPeriod", 0);
		// elapsedRealtime counts from boot and keeps running in sleep, so unlike the wall clock it
		// is not changed by user clock changes.
		long now = SystemClock.elapsedRealtime();
		date = new Date();
		try {
			// Parses text such as "Mon, 05 Jan 2015 10:00:00 GMT"; the zone set below is the
			// default when the text is parsed.
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.US);
			format.setTimeZone(TimeZone.getTimeZone(localeString));
			Date serverDate = format.parse(st);

			long sTime = (serverDate.getTime());
			long svgModDateLong = (sTime + (now - init)) + sp + pret;
			System.out.println("server time=====" + svgModDateLong);
			date = new Date(svgModDateLong);
		} catch (Exception e) {
			System.out.println("getStringexception=" + e.toString());
			e.printStackTrace();
			date = new Date();
		}
		return date;
	}
	/**
	 * Both patterns are zero-padded and use a 24-hour clock, so joined with a space they form
	 * strings that sort the same as the times they stand for, which the SQL string comparisons
	 * rely on.
	 */
	static final String DATE_FORMAT = "yyyy/MM/dd";
	static final String TIME_FORMAT = "HH:mm:ss";
	/**
	 * Formats in the Asia/Kolkata zone whatever the device zone; for example an instant of
	 * 00:00:00 UTC formats with time 05:30:00.
	 */
	public String getDesiredDateTimeFormatString(Date givenDate, String desiredFormat){
		String currentDateTime = "";
		SimpleDateFormat df = new SimpleDateFormat(desiredFormat,Locale.US);
		df.setTimeZone(TimeZone.getTimeZone(localeString));
		currentDateTime = df.format(givenDate);
		return currentDateTime;
	}
}
