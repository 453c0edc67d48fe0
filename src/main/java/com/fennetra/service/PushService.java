/*
 * Keeps a list of scheduled local notifications, persists it in shared preferences, and shows the
 * ones that are due each time it is asked to check. Other code drives it with started-service
 * intents: the action picks add, clear, clear-all, init or restart-app, and any other action, or a
 * null intent, runs a check. onCreate loads the saved list before any command runs, and every
 * change goes back to storage through save_data. Entries are one-shot, daily or weekly, and each
 * kind is handled in its own branch of check_push. The static helpers post notifications directly
 * and can skip them while the app is in the foreground.
 */
package com.fennetra.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.albedor.sdk.R;
import com.fennetra.main.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class PushService extends Service {
	/**
	 * Entries as loaded from and saved to preferences; add_push keeps at most one entry per id.
	 */
	private List<pushinfo> mPushData;
	private PushReceiver receiver;
	private String tag = "fennetra_push";
	private int m_icon = 0;
	private int m_appname = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not offered; the service is only driven through started intents.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

	public static final String PUSH_ACTION = "com.Fragon.PushAction";
	public static final String ADD_ACTION = "com.Fragon.PushAddAction";
	public static final String Start_ACTION = "com.Fragon.StartAction";
	public static final String Bind_ACTION = "com.Fragon.BindAction";
	public static final String Save_Tag = "com.Fragon.PushSaveData";
	public static final String CLEAR_ACTION = "com.Fragon.PushClearAction";
	public static final String ClEAR_ALL_ACTION = "com.Fragon.PushClearAllAction";
	public static final String INIT_ACTION = "com.Fragon.InitAction";
	public static final String RESTART_APP_ACTION = "com.Fragon.RESTARTAPP";

	/**
	 * Used as the action of getIntent, so an intent that is not given another action falls into
	 * the check branch of onStartCommand.
	 */
	public static final String SERVICE_NAME = "com.fennetra.service.PushService";
	/**
	 * Weekly entries pack the day of week and the seconds of the day into one value, e.g. 3036000
	 * is week 3, 36000 seconds.
	 */
	private final static int WeekFac = 1000000;
	private static final int Once = 0; /* 不重复 */
	private static final int RepeatDay = 1; /* 每天 */
	private static final int RepeatWeek = 2; /* 每周 */

	/**
	 * The callers in this class also call setPackage on the result before starting the service
	 * with it.
	 */
	public static Intent getIntent() {

		return new Intent(PushService.SERVICE_NAME);

	}

	@Override
	public void onCreate() {

		super.onCreate();
		registerNotificationReceiver();
		// Must run before any onStartCommand, because every branch there reads or changes
		// mPushData.
		load_data();

	}

	@Override
	public void onStart(Intent intent, int startId) {

		super.onStart(intent, startId);

	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts the service, and in that case only a
		// check is run.
		if (intent == null) {
			check_push();
		} else {
			String action = intent.getAction();
			if (action.equals(PushService.ADD_ACTION)) {

				int id = intent.getIntExtra("Id", -1);
				String context = intent.getStringExtra("Context");
				int time = intent.getIntExtra("Time", 0);
				int type = intent.getIntExtra("Type", 0);
				// -1 is the default used when the extra is absent, so the add is ignored.
				if (id != -1) {

					add_push(id, context, time, type);
				}
			} else if (action.equals(PushService.CLEAR_ACTION)) {
				int clear_id = intent.getIntExtra("Id", -1);
				if (clear_id != -1) {
					clear_push(clear_id);
				}
			} else if (action.equals(PushService.ClEAR_ALL_ACTION)) {
				clear_push();
			} else if (action.equals(PushService.INIT_ACTION)) {
				// Stored only; nothing in this class reads these two fields.
				m_icon = intent.getIntExtra("Icon", 0);
				m_appname = intent.getIntExtra("AppName", 0);

			} else if (action.equals(PushService.RESTART_APP_ACTION)) {

				Log.d("FGSERVICE", "recive action restart app");

				final String PackageName = intent.getStringExtra("PackageName");
				final String Activity = intent.getStringExtra("Activity");
				// The handler is created on the thread that calls onStartCommand, so the runnable
				// runs there one second later.
				Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d("FGSERVICE", "restart app 11111");
						// While the app is still in the foreground, it sends itself the same
						// action again, so the check repeats about once a second until the app
						// leaves the foreground.
						if (isForeground(getApplicationContext())) {
							Log.d("FGSERVICE", "restart app but is forground");
							Intent intent = PushService.getIntent();
							intent.setAction(PushService.RESTART_APP_ACTION);
							intent.setPackage(getPackageName());

							intent.putExtra("PackageName", getPackageName());
							intent.putExtra("Activity",
									MainActivity.class
											.getName());
							startService(intent);

						} else {
							Log.d("FGSERVICE", "restart app ok!!");

							Intent intent = new Intent();
							intent.setClassName(PackageName, Activity);
							// A new-task flag is needed to start an activity from a service
							// context.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							startActivity(intent);
						}
					}
				}, 1000);

			} else {
				// Every unrecognised action, including the plain intent built by getIntent,
				// triggers a due check.
				check_push();
			}

		}

		// The flags argument is replaced by START_NOT_STICKY before being passed up.
		return super.onStartCommand(intent, Service.START_NOT_STICKY, startId);

	}

	@Override
	public void onDestroy() {
		unregisterNotificationReceiver();
		super.onDestroy();

		// Starts the service again straight after it is destroyed; that plain intent is handled as
		// a check.
		try {

			Intent currIntent = PushService.getIntent();
			currIntent.setPackage(getPackageName());
			startService(currIntent);

		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	private void load_data() {
		SharedPreferences sharedPrefs = this.getSharedPreferences(Save_Tag,
				MODE_PRIVATE);
		String info = sharedPrefs.getString("info", "");
		// deSerialization never returns null, so mPushData is always a list after this.
		mPushData = this.deSerialization(info);

	}

	private void save_data() {
		SharedPreferences sharedPrefs = this.getSharedPreferences(Save_Tag,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// The editor is cleared first, so the single "info" key holds the whole list and nothing
		// else.
		editor.clear();
		String str = serialize(mPushData);
		editor.putString("info", str);
		editor.commit();
	}

	/**
	 * 检测是否需要推送
	 * 
	 */

	private void check_push() {
		// All due entries are handled in one pass, and the list is saved once at the end if
		// anything changed.
		int count = mPushData.size();

		if (count != 0) {

			Calendar calendar = Calendar.getInstance();
			long curTime = calendar.getTimeInMillis();

			List<pushinfo> needRemove = new ArrayList<pushinfo>();
			boolean isChange = false;
			for (int i = 0; i < count; i++) {
				pushinfo pushInfo = mPushData.get(i);

				if (pushInfo.type == Once) {
					// For one-shot entries, time is an offset in ms from addTime: added at T with
					// 60 s gives a firing window from T+60 s to T+660 s; later checks drop it
					// unseen.
					long notifyTime = pushInfo.addTime + pushInfo.time;
					if (notifyTime < curTime - 600000)// 已经丢弃10分钟以前的
					{
						needRemove.add(pushInfo);// remove from list
					} else if (notifyTime <= curTime) {
						// 推送消息
						shownotify(pushInfo.id, pushInfo.context);
						// 并移除

						needRemove.add(pushInfo);
					}
				}

				else if (pushInfo.type == RepeatDay) {
					// Daily entries are handled at most once per calendar day, and lastTime
					// records the day that was handled; a lastTime of 0 falls on a different day,
					// so the entry qualifies today.
					Calendar calendar1 = Calendar.getInstance();
					calendar1.setTimeInMillis(pushInfo.lastTime);
					if ((calendar1.get(Calendar.YEAR) != calendar
							.get(Calendar.YEAR))
							|| (calendar1.get(Calendar.MONTH) != calendar
									.get(Calendar.MONTH))
							|| (calendar1.get(Calendar.DAY_OF_MONTH) != calendar
									.get(Calendar.DAY_OF_MONTH))) {
						Calendar calendar2 = Calendar.getInstance();
						// Today's midnight in the local zone plus time gives today's firing
						// moment.
						calendar2.set(Calendar.HOUR_OF_DAY, 0);
						calendar2.set(Calendar.MINUTE, 0);
						calendar2.set(Calendar.SECOND, 0);
						long notifyTime = calendar2.getTimeInMillis()
								+ pushInfo.time;

						// More than ten minutes late marks the day as done without showing; if the
						// moment is not yet reached, nothing changes and a later check retries.
						if (notifyTime < curTime - 600000)// 已经丢弃10分钟以前的
						{
							pushInfo.lastTime = curTime;
							isChange = true;
						} else if (notifyTime <= curTime) {
							// 推送消息
							shownotify(pushInfo.id, pushInfo.context);
							pushInfo.lastTime = curTime;
							isChange = true;
						}
					}
				}

				else if (pushInfo.type == RepeatWeek) {
					Calendar calendar1 = Calendar.getInstance();
					calendar1.setTimeInMillis(pushInfo.lastTime);
					if ((calendar1.get(Calendar.YEAR) != calendar
							.get(Calendar.YEAR))
							|| (calendar1.get(Calendar.MONTH) != calendar
									.get(Calendar.MONTH))
							|| (calendar1.get(Calendar.DAY_OF_MONTH) != calendar
									.get(Calendar.DAY_OF_MONTH))) {
						Calendar calendar2 = Calendar.getInstance();
						calendar2.set(Calendar.HOUR_OF_DAY, 0);
						calendar2.set(Calendar.MINUTE, 0);
						calendar2.set(Calendar.SECOND, 0);

						// Decodes the packed value: the quotient is the day of week, and the
						// remainder in seconds is turned into ms.
						long week = pushInfo.time / WeekFac;
						long time = (pushInfo.time % WeekFac) * 1000;

						long notifyTime = calendar2.getTimeInMillis() + time;
						Calendar calendar3 = Calendar.getInstance();
						calendar3.setTimeZone(TimeZone.getTimeZone("GMT"));
						// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, read here in GMT; on any
						// other day, the day is marked as handled without showing.
						int curWeek = calendar3.get(Calendar.DAY_OF_WEEK);
						if (curWeek != week) {
							pushInfo.lastTime = curTime;
							isChange = true;
						} else if (notifyTime < curTime - 600000)// 已经丢弃10分钟以前的
						{
							pushInfo.lastTime = curTime;
							isChange = true;
						} else if (notifyTime <= curTime) {
							// 推送消息
							shownotify(pushInfo.id, pushInfo.context);
							pushInfo.lastTime = curTime;
							isChange = true;
						}
					}
				}

			}

			// Removal happens after the loop so the indexed iteration above is not shifted.
			for (int i = 0; i < needRemove.size(); i++) {
				mPushData.remove(needRemove.get(i));
				isChange = true;
			}

			if (isChange) {
				// 需要保存

				save_data();
			}
		}
	}

	/**
	 * Java-serializes the whole list and Base64-encodes it; if that fails, an empty string is
	 * stored instead.
	 */
	private String serialize(List<pushinfo> pushinfos) {

		String s;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(out);
			objOut.writeObject(pushinfos);
			s = new String(Base64.encode(out.toByteArray(), Base64.DEFAULT));
			objOut.close();
			out.close();
		} catch (Exception Ex) {
			Ex.printStackTrace();
			s = "";
		}
		return s;
	}

	/**
	 * Any decoding or deserialization failure gives a new empty list, so the stored data is
	 * dropped rather than failing the service.
	 */
	private List<pushinfo> deSerialization(String str) {

		List<pushinfo> pushinfos;
		try {
			byte[] mobileBytes = Base64.decode(str.getBytes(), Base64.DEFAULT);
			ByteArrayInputStream bais = new ByteArrayInputStream(mobileBytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			pushinfos = (List<pushinfo>) ois.readObject();

			ois.close();
			bais.close();
			if (pushinfos == null)
				pushinfos = new ArrayList<pushinfo>();
		} catch (Exception Ex) {
			pushinfos = new ArrayList<pushinfo>();
		}
		return pushinfos;
	}

	/**
	 * 添加一个推送
	 * 
	 */
	private void add_push(int id, String context, int time, int type) {
		// Replaces any entry with the same id, so re-adding an id reschedules it.
		for (int i = 0; i < mPushData.size(); i++) {
			pushinfo info = mPushData.get(i);
			if (info.id == id) { // 当id相同的时候
				mPushData.remove(info);
				break;
			}
		}

		Log.d("FRAGON PUSH", "add_push:" + id);

		pushinfo info = new pushinfo();
		info.id = id;

		info.context = context;
		Calendar calendar = Calendar.getInstance();

		info.addTime = calendar.getTimeInMillis();
		// The incoming time is in seconds and is stored in ms for one-shot entries.
		info.time = time * 1000L;
		info.type = type;
		info.lastTime = 0;

		// If today's computed moment has already passed, lastTime is set to now, so check_push
		// skips today and the first firing is the next day.
		if (type == RepeatDay) {
			Calendar calendar2 = Calendar.getInstance();
			int zoneOffset2 = calendar2.get(Calendar.ZONE_OFFSET);
			int dstOffset2 = calendar2.get(Calendar.DST_OFFSET);

			info.time = (time + (zoneOffset2 + dstOffset2) / 1000 + 3600 * 24) % (3600 * 24) * 1000; // 转换为当天
			long now = calendar.getTimeInMillis();
			calendar2.set(Calendar.HOUR_OF_DAY, 0);
			calendar2.set(Calendar.MINUTE, 0);
			calendar2.set(Calendar.SECOND, 0);
			long notifyTime = calendar2.getTimeInMillis() + info.time;

			if (notifyTime < now)// 过了，则跳过
			{
				info.lastTime = now;
			} else {
				info.lastTime = 0;
			}
		}

		else if (type == RepeatWeek) {
			// 则time是世界时转换过的值
			int week = time / WeekFac;
			int time2 = time % WeekFac;

			Calendar calendar2 = Calendar.getInstance();
			int zoneOffset2 = calendar2.get(Calendar.ZONE_OFFSET);
			int dstOffset2 = calendar2.get(Calendar.DST_OFFSET);
			long curTime = (time2 + (zoneOffset2 + dstOffset2) / 1000 + 3600 * 24) % (3600 * 24); // 转换为当天
			// Re-packs the day of week with the adjusted seconds; check_push converts those
			// seconds to ms.
			info.time = week * WeekFac + curTime;

			long now = calendar.getTimeInMillis();
			calendar2.set(Calendar.HOUR_OF_DAY, 0);
			calendar2.set(Calendar.MINUTE, 0);
			calendar2.set(Calendar.SECOND, 0);
			long notifyTime = calendar2.getTimeInMillis() + curTime * 1000;

			if (notifyTime < now)// 过了，则跳过
			{
				info.lastTime = now;
			} else {
				info.lastTime = 0;
			}
		}

		mPushData.add(info);

		save_data();

	}

	/**
	 * 清除推送
	 *
	 * 
	 */
	private void clear_push(int id) {

		// Saves only when a matching id is found; an unknown id changes nothing.
		for (int i = 0; i < mPushData.size(); i++) {
			pushinfo info = mPushData.get(i);
			if (info.id == id) { // 当id相同的时候
				mPushData.remove(info);
				save_data();
				break;
			}
		}
	}

	private void clear_push() {
		mPushData.clear();
		save_data();

	}

	private void shownotify(int id, String Context) {

		/**
		 * 先判断app是否在前台
		 */

		boolean isforeground = this.isForeground(getApplicationContext());
		// Due entries are not shown while the app is in the foreground; they are still marked
		// handled or removed by check_push.
		if (!isforeground) {

			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// Request code 0 and flags 0, so every notification here opens MainActivity through
			// the same pending intent.
			PendingIntent intent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			String title = "";
			try {
				// If the resource lookup throws, the title stays empty.
				title = getString(R.string.app_name);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					getApplicationContext())
					.setSmallIcon(com.fennetra.acg.gp.R.drawable.app_icon)
					.setContentTitle(title)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(Context)).setContentText(Context);
			mBuilder.setContentIntent(intent);

			Notification notificationn = mBuilder.build();
			// Posting with the entry id means a later notification with the same id replaces the
			// earlier one.
			mNotifyMgr.notify(id, notificationn);
		}

	}

	/**
	 * 这个方法可以用来发送一个标准的 推送 先判断app是否在前台
	 * 
	 */
	public static void shownotify(Context context, String message,
			String title, int id, boolean is_foreground_show) {

		// When is_foreground_show is true, the foreground check is skipped and the notification is
		// always posted.
		if (is_foreground_show) {
			// 强制显示，不判断前台
		} else {
			// 仅在不在前台时显示
			boolean isforeground = isForeground(context);
			if (isforeground) {
				return;
			}
		}

		NotificationManager mNotifyMgr = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(com.fennetra.acg.gp.R.drawable.app_icon)
				.setContentTitle(title)
				.setAutoCancel(true)
				.setStyle(
						new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message);
		mBuilder.setContentIntent(intent);

		Notification notificationn = mBuilder.build();
		mNotifyMgr.notify(id, notificationn);
	}

	/**
	 * 这个方法可以用来发送一个带图片的 推送 先判断app是否在前台
	 * 
	 */
	public static void showNotifyWithImage(Context context, String message,
			int id, boolean is_foreground_show, Bitmap image, String title) {

		if (is_foreground_show) {
			// 强制显示，不判断前台
		} else {
			// 仅在不在前台时显示
			boolean isforeground = isForeground(context);
			if (isforeground) {
				return;
			}
		}

		NotificationManager mNotifyMgr = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		// Unlike the text-only version, this one sets the default notification sound and shows the
		// bitmap in BigPictureStyle.
		Uri defaultSoundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(com.fennetra.acg.gp.R.drawable.app_icon)
				.setContentTitle(title)
				.setStyle(
						new NotificationCompat.BigPictureStyle()
								.bigPicture(image).setBigContentTitle(title)
								.setSummaryText(message)).setAutoCancel(true)
				.setSound(defaultSoundUri).setContentText(message);

		mBuilder.setContentIntent(intent);

		Notification notificationn = mBuilder.build();
		mNotifyMgr.notify(id, notificationn);
	}

	public void initNotifyInfo(int icon, int appname) {
		m_icon = icon;
		m_appname = appname;
	}

	private void registerNotificationReceiver() {
		receiver = new PushReceiver();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("android.intent.action.TIME_TICK");// 每分钟
		localIntentFilter.addAction("android.intent.action.SCREEN_ON");// 开屏
		localIntentFilter.addAction("android.intent.action.SCREEN_OFF");// 熄屏
		localIntentFilter.addAction("android.intent.action.USER_PRESENT");// 解锁
		registerReceiver(receiver, localIntentFilter);
	}

	private void unregisterNotificationReceiver() {
		unregisterReceiver(receiver);
	}

	/**
	 * 判断当前app是否在前台
	 */

	private static boolean isForeground(Context context) {
		// Lollipop and newer go by process importance; older versions compare the package of the
		// top task's top activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return isAppOnForeground_Lollipop(context);
		}
		return isAppOnForeground_Pre_Lollipop(context);
	}

	private static boolean isAppOnForeground_Lollipop(Context context) {
		boolean isOnForeground = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Matches only the process whose name equals the package name and whose importance is
			// foreground.
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				isOnForeground = true;
				break;
			}
		}
		return isOnForeground;
	}

	private static boolean isAppOnForeground_Pre_Lollipop(Context context) {
		boolean bRet = false;
		String packageName = context.getPackageName();
		ActivityManager am = (ActivityManager) context
				.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
				.getRunningTasks(1);
		// With no task reported, the app counts as not in the foreground.
		if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
			ComponentName topActivity = runningTaskInfos.get(0).topActivity;
			if (topActivity.getPackageName().equals(packageName)) {
				bRet = true;
			}
		}
		return bRet;
	}

}
