/*
 * Runs a started background service that, every 20 seconds, compares the current minute with test
 * events stored in SQLite and opens AssignmentDialog for events due in exactly five minutes.
 * onStartCommand calls ServiceCheck, which either starts the polling executor through setTimeDelay
 * or calls startService for this service again. Each poll loads all rows and keeps those on
 * today's date whose time is five minutes ahead and not yet noted. It marks each such row as
 * notified and collects its fields into five parallel arrays passed to alerter. The DB_* and date
 * fields are shared between the polling task and updatevalueofIsNotified, so they hold a row's
 * values only while that row is processed. NotifyServiceReceiver starts the service from a
 * broadcast.
 */
package excel.k12teacherapp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NotifyService extends Service {
    static Notification myNotification;
    private NotificationManager notificationManager;
    static int MY_NOTIFICATION_ID = 1;

    /**
     * Minute-precision timestamps: cdt is the event time of the row being checked, cdt_inService
     * the current time parsed back from its formatted string.
     */
    Date cdt_db, cdt, cdt_inService;
    /**
     * Created in onCreate and used by updatevalueofIsNotified for the write; the polling task
     * opens its own DatabaseHandler for reading.
     */
    DatabaseHandler databaseHandler;
    DatabaseHandler1 databaseHandler1;
    static final String STOP_SERVICE = "";
    long cl;
    /**
     * Compared in NotifyServiceReceiver only to decide whether to log boot completion.
     */
    static final String ACTION = "android.intent.action.BOOT_COMPLETED";
    static final int RQS_STOP_SERVICE = 1;
    NotifyServiceReceiver notifyServiceReceiver;
    SimpleDateFormat formatter;

    @Override
    public void onCreate() {
        super.onCreate();
        // Exists before any poll can mark a row, since onCreate runs before the first
        // onStartCommand.
        databaseHandler = new DatabaseHandler(this);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through startService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("Service is Started");
        // The result is discarded; ServiceCheck repeats the same lookup to choose its branch.
        ServiceRunning(getApplicationContext());
        ServiceCheck(getApplicationContext());
        // The system recreates the service after killing it.
        return START_STICKY;
    }


    /**
     * Walks every running service reported by ActivityManager and returns true as soon as one's
     * class name equals the fixed string in the comparison; false otherwise, including when no
     * services are listed.
     */
    public static boolean ServiceRunning(Context context) {
        System.out.println("inside ServiceRunning method .....");
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("<<<service name goes here>>>".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call that reaches setTimeDelay shuts down the previous executor, creates a new one and
     * overwrites mouseTimer.
     */
    public void ServiceCheck(Context ctx) {
        // When the check returns false the polling executor is created here; otherwise
        // startService delivers another onStartCommand to this service.
        if (!ServiceRunning(ctx)) {
            Log.i("Service-Check", "Service Starting");
            setTimeDelay();
        } else {
            ctx.startService(new Intent(ctx, NotifyService.class));
            Log.i("Service-Check", "Service Existing");
        }
    }

    public void setTimeDelay() {

        System.out.println("in setTimeDelay method.....");
        // Shutting down the old executor first keeps a single polling task scheduled; shutdown
        // cancels its periodic runs but lets a run already in progress finish.
        if (mouseTimer != null) {
            mouseTimer.shutdown();
        }
        mouseTimer = new ScheduledThreadPoolExecutor(1);
        // First run 20 s after scheduling, then every 20 s; with one thread, runs never overlap
        // and a slow run delays the next.
        mouseTimer.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    // Five parallel lists, one entry per notified row at the same index, later
                    // turned into the arrays handed to alerter.
                    final ArrayList<String> DB_TestArr = new ArrayList<>();
                    final ArrayList<String> DB_ASSETIDArr = new ArrayList<>();
                    final ArrayList<String> DB_TESTNAMEArr = new ArrayList<>();
                    final ArrayList<String> DB_ASSETTYPENAMEArr = new ArrayList<>();
                    final ArrayList<String> DB_SCUIDArr = new ArrayList<>();

                    Calendar ca = Calendar.getInstance();
                    // Formatting to minutes and parsing back drops seconds, so at 10:25:40
                    // cdt_inService becomes 10:25:00 and the difference to an event time is a
                    // whole number of minutes.
                    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                    dateNowinService = formatter.format(ca.getTime());
                    System.out.println("current date in Android Service  ::  " + dateNowinService);
                    // Splits on the single space of the pattern: index 0 is the yyyy-MM-dd date,
                    // index 1 the HH:mm time.
                    String temp_event2_inService[] = dateNowinService.split(" ");
                    System.out.println("temp_event2_inService  date  :: " + temp_event2_inService);
                    activity_currentDate_inService = temp_event2_inService[0];
                    System.out.println("Service current date :: " + activity_currentDate_inService);
                    activity_currentTime_inService = temp_event2_inService[1];
                    System.out.println("Service current time :: " + activity_currentTime_inService);
                    try {
                        cdt_inService = formatter.parse(dateNowinService);
                        System.out.println("cdt_inService :::::::::::::::::::::" + cdt_inService);
                    } catch (ParseException e) {
                        System.out.println("inside date formatter");
                        e.printStackTrace();
                    }
                    //get all records in SQLITE only once per check
                    DatabaseHandler db = new DatabaseHandler(getApplicationContext());
                    // Rows are read once per run, so a row marked during this run is seen with its
                    // new value from the next run on.
                    List<TableData> TableData = db.getAllTableData();
                    int arracount = 0;
                    for (TableData eventTable : TableData) {
                        // Fields are joined with '#' and split again for logging only; the
                        // values below are read from eventTable directly.
                        String data = eventTable.get_id() + "#" + eventTable.get_test_name() + "#" + eventTable.get_test_date_time() + "#" + eventTable.get_test_isNoted() + "#" +
                                eventTable.get_test_suid() + "#" + eventTable.get_test_assetid() + "#" + eventTable.get_test_assettypename() + "#" + eventTable.get_test_SCID();
                        System.out.println("split this retrived data ::" + data);
                        String[] details = data.split("#");
                        for (int i = 0; i < details.length; i++)
                            System.out.println("splitted sttring coming from js :::" + details[i]);

                        // Copies the current row into shared fields; updatevalueofIsNotified reads
                        // DB_TestId, so it must run before the next row overwrites it.
                        DB_TestId = "" + eventTable.get_id();
                        DB_finalTestName = "" + eventTable.get_test_name();
                        DB_DATE = "" + eventTable.get_test_date_time();
                        DB_SUID = "" + eventTable.get_test_suid();
                        DB_ASSETID = "" + eventTable.get_test_assetid();
                        DB_ASSETTYPENAME = "" + eventTable.get_test_assettypename();
                        DB_ASSETSCID = "" + eventTable.get_test_SCID();

                        // Only the part before the first space is compared with today's date; a
                        // stored value without a space is compared whole.
                        String[] ayDate = DB_DATE.split(" ");
                        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                        String simpledate = ayDate[0];
                        Log.i("Service-Check", "simpledate ==========> : " + simpledate);
                        Log.i("Service-Check", "activity_currentDate_inService ==========>???? : " + activity_currentDate_inService);
                        if (simpledate.equals(activity_currentDate_inService)) {
                            // The stored value must match yyyy-MM-dd HH:mm; a ParseException
                            // reaches the outer catch and ends this run.
                            cdt = simple.parse(DB_DATE);
                            System.out.println("DB_Date :: " + DB_DATE + "service Current Date :: " + activity_currentDate_inService);
                            System.out.println("date is matched");
                            long diff = cdt_inService.getTime() - cdt.getTime();
                            System.out.println("Current date in service :: " + cdt_inService + "curret service time :: " + activity_currentTime_inService);
                            // Negative while the event is still ahead: now 10:25 and event 10:30
                            // give -300000 ms, which is -5 minutes.
                            long timediffinMin = diff / (60 * 1000);
                            System.out.println("time difference :: " + diff + " time difference in min :: " + timediffinMin);
                            // the test event starts in five minutes and has not been notified yet
                            if (timediffinMin == -5 && !"1".equals("" + eventTable.get_test_isNoted())) {
                                System.out.println("now u ready to show notification ............");
                                AddNotificationLogic();
                                // arracount always equals the list sizes here, so add(arracount,
                                // ...) appends and the five lists stay aligned by index.
                                DB_TestArr.add(arracount, DB_SUID);
                                DB_ASSETIDArr.add(arracount, DB_ASSETID);
                                DB_TESTNAMEArr.add(arracount, DB_finalTestName);
                                DB_ASSETTYPENAMEArr.add(arracount, DB_ASSETTYPENAME);
                                DB_SCUIDArr.add(arracount, DB_ASSETSCID);
                                System.out.println("DB_ASSETTYPENAME= " + DB_ASSETTYPENAME);
                                arracount++;
                                // Marks the row by DB_TestId, which still holds this row's id at
                                // this point.
                                updatevalueofIsNotified();
                            } else {
                                System.out.println("time is differnt in database(inside else) :: " + timediffinMin);
                            }
                        } else {
                            System.out.println("date not matched");
                        }

                        db.close();

                    }
                    // convert array list to array
                    String[] DB_TestArr_array = new String[DB_TestArr.size()];
                    DB_TestArr_array = DB_TestArr.toArray(DB_TestArr_array);

                    String[] DB_ASSETIDArr_array = new String[DB_ASSETIDArr.size()];
                    DB_ASSETIDArr_array = DB_ASSETIDArr.toArray(DB_ASSETIDArr_array);

                    String[] DB_TESTNAMEArr_array = new String[DB_TESTNAMEArr.size()];
                    DB_TESTNAMEArr_array = DB_TESTNAMEArr.toArray(DB_TESTNAMEArr_array);

                    String[] DB_ASSETTYPENAMEArr_array = new String[DB_ASSETTYPENAMEArr.size()];
                    DB_ASSETTYPENAMEArr_array = DB_ASSETTYPENAMEArr.toArray(DB_ASSETTYPENAMEArr_array);

                    String[] DB_SCUIDArr_array = new String[DB_SCUIDArr.size()];
                    DB_SCUIDArr_array = DB_SCUIDArr.toArray(DB_SCUIDArr_array);
                    // The dialog opens at most once per run and carries all rows matched in that
                    // run; nothing happens when none matched.
                    if (DB_TESTNAMEArr_array.length > 0) {
                        Log.i("TESTNAMEArr", "TESTNAMEArr= " + DB_TESTNAMEArr_array[0]);
                        Log.i("TESTNAMEArr", "ASSETIDArr= " + DB_ASSETIDArr_array[0]);
                        Log.i("TESTNAMEArr", "SCUIDArr= " + DB_TestArr_array[0]);
                        alerter(DB_TestArr_array, DB_ASSETIDArr_array, DB_TESTNAMEArr_array, DB_ASSETTYPENAMEArr_array, DB_SCUIDArr_array);
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                    // Any failure, including a badly formatted stored date, calls setTimeDelay
                    // from inside the task: the current executor is shut down and a new one starts
                    // with a fresh 20 s initial delay.
                    setTimeDelay();
                }
            }

            // Runs on the polling thread and sets isNotified to 1 for the row whose id column
            // equals DB_TestId, building the where clause from that field's text.
            public void updatevalueofIsNotified() {
                System.out.println("inside updatevalue method");
                SQLiteDatabase db = databaseHandler.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("isNotified", 1);

                db.update("tableForService_addTestEvent", values, "id" + "=" + DB_TestId, null);

                db.close();


            }


            private void AddNotificationLogic() {
            }
        }, 20 * 1000, 20 * 1000, TimeUnit.MILLISECONDS); //20 sec checkn in database for testevent status
    }


    /**
     * Starts NotifyService for every broadcast it receives; the action is checked only to log boot
     * completion.
     */
    public class NotifyServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent1) {
            Log.i("NotifyServiceReceiver", "NotifyServiceReceiver1");
            System.out.println("inside boot Completed  ::" + intent1.getAction());
            Intent i = new Intent(context, NotifyService.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startService(i);
            if (ACTION.equals(intent1.getAction())) {
                System.out.println("Wow !!!!!!!!!!Boot is complted ");
            }
        }
    }

    ScheduledThreadPoolExecutor mouseTimer;

    /**
     * Written by the polling thread for each row and read by updatevalueofIsNotified and the log
     * lines.
     */
    String DB_TestId, DB_finalTestName, DB_ASSETID, DB_SUID, DB_ASSETTYPENAME, DB_ASSETSCID;
    String DB_DATE;
    long diff, diffMinutes, fifteenminLater;
    String activity_currentDate, activity_currentTime, activity_currentDate_inService, activity_currentTime_inService;
    String dateNowinService;


    /**
     * Opens AssignmentDialog with the five aligned arrays as extras, so index i in each refers to
     * the same event; ASSETSCID carries the SCID values. FLAG_ACTIVITY_NEW_TASK is required to
     * start an activity from a service context.
     */
    private void alerter(String[] DB_TestArr_array, String[] DB_ASSETIDArr_array, String[] DB_TESTNAMEArr_array, String[] DB_ASSETTYPENAMEArr_array, String[] DB_SCUIDArr_array) {
        Intent intent = new Intent(getBaseContext(), AssignmentDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("TestSUID", DB_TestArr_array);
        intent.putExtra("TestName", DB_TESTNAMEArr_array);
        intent.putExtra("TestAssetId", DB_ASSETIDArr_array);
        intent.putExtra("AssetTypeName", DB_ASSETTYPENAMEArr_array);
        intent.putExtra("ASSETSCID", DB_SCUIDArr_array);
        getApplication().startActivity(intent);
    }

}
