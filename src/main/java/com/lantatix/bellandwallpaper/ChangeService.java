/*
 * Runs a long-lived service that moves the static wallpaper to the next image each time the screen
 * turns off, and starts wallpaper downloads through WpDown when connectivity changes, a daily
 * alarm fires or custom broadcasts arrive. onCreate registers one receiver for all these actions
 * and arms the first alarm; the receiver then dispatches on the action string. State lives in
 * private files read through the shared static FileUtil: WPTEXT stores the current wallpaper as
 * group, index and path joined by "_&", and the presence or absence of marker files acts as on/off
 * switches. The CHANGEWP marker flags a wallpaper set by this code, so the WALLPAPER_CHANGED
 * broadcast it causes is not taken as a change made elsewhere.
 */
package com.lantatix.bellandwallpaper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import hz.dodo.FileUtil;
import hz.dodo.Logger;
import hz.dodo.NetStatus;
import hz.dodo.PostLog;
import hz.dodo.SPUtil;
import hz.dodo.StrUtil;
import hz.dodo.TstUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChangeService extends Service implements Handler.Callback {
	/**
	 * Message code handled in handleMessage; it is sent one second after a self-made wallpaper
	 * change so that the CHANGEWP marker gets cleared.
	 */
	private final int DELAY = 0;
	private final int NOTIFACATION_ID = 1;
	/**
	 * One day in milliseconds, added to the current time when the update_wallpaper alarm is armed.
	 */
	private final int UPDATEDELAYTIME = 86400000;
	private Handler handler;
	
	public static final String CHANGEWP = "changeWp";
	public static final String ISWIFITEXT = "iswifiopen";
	public static final String ISINAT = "isinat";
	/**
	 * Suffix appended to the SD card path; isUpdate reports true only while a file exists at that
	 * path.
	 */
	public static final String UPDATETEXT = "/.dodo/wallpaper/upadte";
	/**
	 * Shared by all static helpers and the receiver, and created lazily by whichever runs first;
	 * every user checks for null before use.
	 */
	private static FileUtil fu;
	public static final String WPTEXT = "wptext";
	/**
	 * When non-null at a DELAY message, it is applied as the wallpaper and then closed and
	 * cleared.
	 */
	private static InputStream wpInputStream;
	/**
	 * netState holds the type name of the newest connected network; curNetState holds the last
	 * type that started an update, so repeated broadcasts for the same type don't restart the
	 * download.
	 */
	private static String netState;
	private static String curNetState;
	private WpDown wpDown;	

	public ChangeService() {

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Logger.i("服务----oncreate");

		// Messages from this handler go to this class's handleMessage on the thread that ran
		// onCreate.
		handler = new Handler(this);
		wpDown = new WpDown(this);
		// 注册广播接收者
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED);
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mFilter.addAction("activity_start");
		mFilter.addAction("at_update_wallpaper");
		mFilter.addAction("activity_end");
		mFilter.addAction("update_wallpaper");
		mFilter.addAction("clear_update_time");
		mFilter.addAction("man_update_wallpaper");
		mFilter.addAction(Intent.ACTION_TIME_CHANGED);
		mFilter.addAction(Intent.ACTION_DATE_CHANGED);
		
		

		// The receiver stays registered for the service's lifetime and is unregistered in
		// onDestroy.
		ChangeService.this.registerReceiver(receiver, mFilter);
		
		// Arms the first daily alarm; clear_update_time and date or time changes re-arm the same
		// alarm.
		setPrompt(ChangeService.this, "update_wallpaper", UPDATEDELAYTIME);
		Intent intent = new Intent(
				"com.lantatix.wallpaper.ChangeService.onCreated");
		// With a file data URI set, only receivers whose filters accept that scheme match this
		// broadcast.
		intent.setData(Uri.parse("file://"));
		this.sendBroadcast(intent);
	}

	/**
	 * @info 获取APN类型
	 * <pre>
	 * WIFI = 1
	 * CMWAP = 2
	 * CMNET = 3
	 * NONE = -1
	 * </pre>
	 * 
	 * @see NetworkInfo#getType()
	 * @return APN
	 */
	public static int getAPNType(Context context) {

		// 结果返回值 -1:没有网络
		int netType = -1;
		// 获取手机所有连接管理对象
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// 获取网络连接管理的对象
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		// Example: a mobile network whose extra info is "cmnet" in any letter case gives 3, other
		// mobile gives 2 and Wi-Fi gives 1; any other type falls through with -1, like no network.
		if (info != null) {
			int nType = info.getType();
			if (nType == ConnectivityManager.TYPE_MOBILE) {
				if ("cmnet".equalsIgnoreCase(info.getExtraInfo())) {
					netType = 3;
				} else {
					netType = 2;
				}
			} else if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = 1;
			}
		}
		return netType;
	}
	
	

	/**
	 * 去sd卡中的bom头
	 * 
	 * @param s
	 * @return
	 */
	public static String getNoneBomStr(String s) {
		try {
			if(s != null && s.length() > 0) {
				// Only a single leading U+FEFF mark is dropped, as some editors write it at the
				// start of UTF-8 text; any others stay.
				if ('\uFEFF' == s.charAt(0)) {
					s = s.substring(1);
				}
			}
		} catch (Exception e) {
			Logger.e("getNoneBomStr", Util.concatStr("s=", s, ", ", e.toString()));
		}
		return s;
	}
	/**
	 * 广播接收者Receiver,对接收的广播事件进行响应处理
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		// 相应不同的请求intent广播的方法
		public void onReceive(Context context, Intent it) {
			String action = it.getAction();
			Logger.i("receive action=" + action);
			System.out.println("receive action=" + action);
			// Created here as well, because a broadcast may arrive before any static helper has
			// run.
			if(fu == null) {
				fu = new FileUtil();
			}
			try {
				if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					Intent onscreenIntent = new Intent(
							"dodo.ACTION_SCREEN_OFF");
					sendBroadcast(onscreenIntent);
					// Rotation runs on screen off, and only while the auto-rotation switch is on.
					if(isWpChange(context)) {
						// getWallpaperInfo is null when a static image rather than a live
						// wallpaper is set; only then is the next image applied.
						if (WallpaperManager.getInstance(context).getWallpaperInfo() == null) {
							//设置单张
							String wpText = fu.readPrivate(context, WPTEXT);
							if(wpText != null && wpText.length() > 0) {//下一张
								wpText = getNoneBomStr(wpText);
								// The record splits on "_&"; for example "5_&3_&wallpaper/5/3.jpg"
								// gives group 5, index 3 and the path.
								String[] split = wpText.trim().split("_&");
								if(split != null) {
									String[] nextWp = getNextWp(context, split[0], split[1]);
									if (nextWp != null && nextWp.length == 3) {
										// The wallpaper is replaced only when the next path
										// differs from the saved one, so a group with one image is
										// not reapplied on every screen off.
										if (!nextWp[2].equals(split[2])) {
											// Paths starting with "wallpaper" are opened from the
											// app's assets; any other path is opened as a file on
											// storage.
											if(nextWp[2].startsWith("wallpaper")) {
												setWallpaperInputStream(context, getAssets().open(nextWp[2]));
											} else {
												setWallpaperInputStream(context, new FileInputStream(nextWp[2]));
											}
											// Recording the new image lets the next screen off
											// continue from it.
											saveWp(context, nextWp[0], nextWp[1], nextWp[2]);
										}
									}
								}
							} else {//默认壁纸			
								// With no record yet, the default group's asset image is applied
								// and recorded, which starts the cycle.
								setWallpaperInputStream(context, getAssets().open("wallpaper/" + DR.DEFAULT_GROUP_ID + "/" + DR.DEFAULT_GROUP_SUB_ID + ".jpg"));	
								saveWp(context, DR.DEFAULT_GROUP_ID, DR.DEFAULT_GROUP_SUB_ID,  "wallpaper/" + DR.DEFAULT_GROUP_ID + "/" + DR.DEFAULT_GROUP_SUB_ID + ".jpg");
							}
						} else {//动态壁纸
							// With a live wallpaper active, auto-rotation is switched off and the
							// current group id is kept under wallpaper_group.
							if(closeWpChange(context)) {
								String wpText = fu.readPrivate(context, WPTEXT);
								if(wpText != null && wpText.trim().length() > 0) {//下一张
									wpText = getNoneBomStr(wpText);
									String[] split = wpText.trim().split("_&");
									fu.writePrivate(context, "wallpaper_group", split[0]);
								}
							}
						}
					}
				} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
					NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();  
					if(activeNetInfo != null &&  activeNetInfo.isAvailable() && activeNetInfo.isConnected()){//网络可用  
						
						if(activeNetInfo.getState() ==  NetworkInfo.State.CONNECTED){//网络已经连接上了  
							netState =  activeNetInfo.getTypeName();  
							// On Wi-Fi, a non-forced update starts only when the Wi-Fi switch is
							// on and the type differs from the last one handled.
							if(netState.equals("WIFI")) {
								if(isWifiOpen(context)) {
									if(!netState.equals(curNetState)) {
										curNetState = netState;
										Logger.i("onReceive", "WIFI已连接");
										PostLog postLog = new PostLog(null, context);
										postLog.post(2, "", "");
										wpDown.saveLog("WIFI已连接");
										wpDown.update(false);
									}
								}
							} else {
								// Any other type needs mobile data to report connected and a
								// changed type; curNetState is updated before the isUpdate check,
								// so a refused update isn't retried until the type changes.
								TelephonyManager  telmng =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
								if(telmng.getDataState() ==  TelephonyManager.DATA_CONNECTED && !netState.equals(curNetState)) {//3,4g
									curNetState = netState;
									if(isUpdate(context)) {
										PostLog postLog = new PostLog(null, context);
										postLog.post(2, "", "");
										wpDown.saveLog("23g连接");
										wpDown.update(false);
									}
								}
							}					
							  
						} else {
							// Clearing curNetState lets the next connection of the same type
							// trigger an update again.
							curNetState = "";
							wpDown.stopDown();
							Logger.i("onReceive", "网络没有连接上");
						}
					}else{//网络不可用
						curNetState = "";
						wpDown.stopDown();
						Logger.i("onReceive", "网络已断开");
					}
				} else if("man_update_wallpaper".equals(action)) {
					//判断是否是网络，是否能更新壁纸
					int type = getAPNType(context);
					if(isUpdate(context)) {//可以更新
						// Only mobile types (2 or 3) are acted on: a download starts when updates
						// are enabled and stops otherwise, while Wi-Fi (1) and no network (-1) do
						// nothing.
						if(type != 1 && type >= 0) {//不是wifi
							wpDown.update(false);
						}
					} else {
						if(type != 1 && type >= 0) {//不是wifi
							wpDown.stopDown();
						}
					}
				} else if("update_wallpaper".equals(action)) {
					// The daily alarm starts an update whatever the network type.
					wpDown.update(false);
					wpDown.saveLog("24小时机制，自动更新壁纸");
				}  else if("clear_update_time".equals(action)) {
					// Re-arming with the same intent replaces the pending alarm, so the 24 hours
					// restart from now.
					setPrompt(context, "update_wallpaper", UPDATEDELAYTIME);
				} else if(Intent.ACTION_DATE_CHANGED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)){
					//设置闹钟
					setPrompt(context, "update_wallpaper", UPDATEDELAYTIME);
				} else if (Intent.ACTION_WALLPAPER_CHANGED.equals(action)) {
					String isChangeWpText = fu.readPrivate(context, CHANGEWP);
					// With no marker, the change came from elsewhere, so auto-rotation is switched
					// off to keep that wallpaper.
					if(isChangeWpText == null) {
						if(isWpChange(context)) {
							if(closeWpChange(context)) {
								String wpText = fu.readPrivate(context, WPTEXT);
								if(wpText != null && wpText.trim().length() > 0) {//下一张
									wpText = getNoneBomStr(wpText);
									String[] split = wpText.trim().split("_&");
									fu.writePrivate(context, "wallpaper_group", split[0]);
								}
							}
						}
					} else {
						// The change came from setWallpaperInputStream; one second later the DELAY
						// message deletes the marker so that later changes count as external
						// again.
						handler.sendEmptyMessageDelayed(DELAY, 1000);
					}
					
				} else if ("activity_start".equals(action)) {
					//可以更新壁纸的话有权限，客户端启动时更新壁纸
					int type = getAPNType(context);
					// Updates always start on Wi-Fi, and on mobile only when the SD update marker
					// exists; with no network (-1) nothing happens.
					if( type == 1 || ( type >= 0 && isUpdate(context))) {
						wpDown.saveLog("客户端启动");
						wpDown.update(false);
					}
				} else if ("activity_end".equals(action)) {
					wpDown.removeImg();
				} else if("at_update_wallpaper".equals(action)) {
					TstUtil tu = new TstUtil(context, Toast.LENGTH_SHORT);
					
					boolean netStatus = NetStatus.getNetStatus(context);
					if(netStatus) {
						tu.showTst("壁纸:更新壁纸");
						// Passes true here, unlike the automatic paths, after checking the network
						// and showing a toast.
						wpDown.update(true);
					} else {
						tu.showTst("壁纸:无网络");
					}
				}

			} catch (Exception e) {
				// An exception from any branch is logged with the action, and handling of that
				// broadcast ends there.
				Logger.e("changeservice_onreceive", action + e.toString());
			}
		}

		
	};

	/**
	 * 设置闹钟
	 * 
	 * @param ctx
	 * @param time
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private boolean setPrompt(Context ctx, String action, long time) {
		try {
			Logger.d("setPrompt 执 行");
			Intent intent = new Intent(action);
			// Request code 0 and flags 0 on an action-only intent; cancelRepeat builds the same
			// intent so its PendingIntent matches this one.
			PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, 0);
			AlarmManager alarm = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
			long currentTimeMillis = System.currentTimeMillis();
			// RTC does not wake the device; if it sleeps at the due time, the broadcast comes when
			// it next wakes.
			alarm.set(AlarmManager.RTC, currentTimeMillis + time, sender);
			return true;
		} catch (Exception e) {
			Logger.e("setPrompt", e.toString());
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//      这里返回的START_STICKY，就是用来告诉系统，这个服务是处于运行状态的。 
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			Logger.i("服务----onDestroy");
			if (receiver != null) {
				unregisterReceiver(receiver);
				receiver = null;
			}
			// Deleting CHANGEWP keeps a stale marker from making the next wallpaper change look
			// self-made.
			FileUtil.deletePrivate(ChangeService.this, CHANGEWP);
			
			cancelRepeat(getApplicationContext(), "update_wallpaper");
			stopForeground(true);
		} catch (Exception e) {
			Logger.e("ondestory : " + e.toString());
		}

		// Starts the service again right after teardown, so onCreate registers the receiver and
		// arms the alarm anew.
		this.startService(new Intent(this, ChangeService.class));
	}
	
	/**
	 * 关闭闹钟
	 * @param ctx
	 * @param action
	 * @return
	 */
	private boolean cancelRepeat(Context ctx, String action) {
		try{
			Intent intent = new Intent(action);
			PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent,
					0);
			AlarmManager alarm = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
			alarm.cancel(sender);
		} catch (Exception e) {
			Logger.e("cancleRepeat", e.toString());
			return false;
		}
		return true;
	}

	/**
	 * 设置壁纸
	 * @param context
	 * @param is 流
	 * @return
	 */
	public static boolean setWallpaperInputStream(final Context context, InputStream is) {
		if(is != null) {
			Logger.d( "-------------设置壁纸------------");
			// A one-shot timer runs 50 ms later on its own thread and refreshes wp_last_time, so
			// the wallpaper is set without waiting for it.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() { 
					@Override 
					public void run() { 
						// One run, then the timer's thread ends.
						timer.cancel();
						try {
							// The stored time is rewritten only when it is absent or differs from
							// StrUtil.formatTime1 of now; the group id for the parameter string
							// comes from WPTEXT.
							String lastTime = SPUtil.getString(context, "com.lantatix.wallpaper", "wp_last_time", null);
							String nowStr = StrUtil.formatTime1(System.currentTimeMillis());
							if(lastTime == null) {
								String wpText = fu.readPrivate(context, WPTEXT);
								if(wpText != null) {
									wpText = getNoneBomStr(wpText.replace("\n", "").trim());
								}
								String wmId = "";
								if(wpText != null && wpText.length() > 0) {
									String[] split = wpText.trim().split("_&");
									wmId = split[0];
								}
								String params = "action=launcher&group=" + wmId + "&upwlp=" + (isUpdate(context) ? 1 : 0) + "&channel=" + DR.CHANNEL;
								SPUtil.saveString(context, "com.lantatix.wallpaper", "wp_last_time", nowStr);
								Logger.d( "-------------上传设置壁纸------------");
							} 
							else if(!lastTime.trim().equals(nowStr)) {
									String wpText = fu.readPrivate(context, WPTEXT);
									if(wpText != null) {
										wpText = getNoneBomStr(wpText.replace("\n", "").trim());
									}
									String wmId = "";
									if(wpText != null && wpText.length() > 0) {
										String[] split = wpText.trim().split("_&");
										wmId = split[0];
									}
									String params = "action=launcher&group=" + wmId + "&upwlp=" + (isUpdate(context) ? 1 : 0) + "&channel=" + DR.CHANNEL;
									SPUtil.saveString(context, "com.lantatix.wallpaper", "wp_last_time", nowStr);
									Logger.d( "-------------上传设置壁纸------------");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} 
				}, 50);
			
			try {
				if(fu == null) {
					fu = new FileUtil();
				}
				
				// Marker absent: it is written before setStream so the WALLPAPER_CHANGED broadcast
				// from this call is seen as self-made. Marker present: the service is started so
				// its receiver exists, then the stream is set.
				String isChangeWpText = fu.readPrivate(context, CHANGEWP);
				if(isChangeWpText == null) {
					fu.writePrivate(context, CHANGEWP, "");
					WallpaperManager wpMan = WallpaperManager.getInstance(context);
					wpMan.setStream(is);
					// The caller's stream is closed here on success and in the catch on failure,
					// so callers must not reuse it.
					is.close();
				} else {
					context.startService(new Intent(context, ChangeService.class));
					WallpaperManager wpMan = WallpaperManager.getInstance(context);
					wpMan.setStream(is);
					is.close();
				}
			} catch (Exception e) {
				// On failure the marker is removed so a later external change is not mistaken for
				// this one, and false is returned.
				FileUtil.deletePrivate(context, CHANGEWP);
				if(is != null) {
					try {
						is.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				Logger.e("setWallpaperInputStream", e.toString());
				return false;
			}
		} else {
			return false;
		}

		return true;
	}
	
	/**
	 * 获取下一张文件名
	 * 
	 * @param context
	 * @param name
	 * @return
	 */
	private String[] getNextWp(Context context, String wmId, String name) {
		String[] result = null;
		// A group id containing "-" yields null, so the screen-off handler leaves the wallpaper as
		// it is.
		if (wmId != null &&  !wmId.contains("-")) {
			if (name != null) {
				try {
					String sdPath = SDCards.getSDCardPath(context);
					//内置
					if(sdPath == null) {
						String subGroupText = read(getAssets().open("wallpaper/" + wmId + "/subgrouptable"));
						String[] split = subGroupText.trim().split(",");
						int indexOf = 0;
						for(indexOf = 0; indexOf < split.length; indexOf ++) {//找到当前的名字
							if(name.equals(split[indexOf])) {
								break;
							}
						}
						if(indexOf + 1 >= split.length) {//已经是最后一张
							result = new String[]{wmId, "1", "wallpaper/" + wmId + "/1.jpg"};
						} else {//取下一张
							result = new String[]{wmId, split[indexOf + 1], 
									"wallpaper/" + wmId + "/" + split[indexOf + 1] + ".jpg"};
						}
						return result;
					} else {
						if(fu == null) {
							fu = new FileUtil();
						}
						// Group "0" is handled as the collection list below; other groups read
						// their table from storage.
						if(!"0".equals(wmId)) {
							String subGroupText = fu.read(sdPath + "/.dodo/wallpaper/"
									+ wmId + "/subgrouptable");
							if(subGroupText != null && subGroupText.length() > 0) {
								subGroupText = getNoneBomStr(subGroupText);
								String[] split = subGroupText.trim().split(",");
								// Duplicates are dropped in first-seen order, so indexOf finds one
								// position per name.
								List<String> arrayList = new ArrayList<String>();
								for (String string : split) {
									if(!arrayList.contains(string)) {
										arrayList.add(string);
									}
								}
								String absPath;
								int indexOf = arrayList.indexOf(name);
								String loadName;
								// This table is walked backward: with "1,2,3", current "3" gives
								// "2", and current "1" or an unknown name (index -1) wraps to the
								// last entry, "3".
								if(indexOf > 0) {
									loadName = arrayList.get(indexOf - 1);
								} else {//最后一张
									loadName = arrayList.get(arrayList.size() - 1);
								}
								

								// Names "1" and "2" are loaded as asset jpgs; other names are .ddg
								// files in the group's storage folder.
								if(loadName.equals("1")|| loadName.equals("2")) {//内置
									absPath = "wallpaper/" + wmId + "/" + loadName + ".jpg";
								} else {
									absPath = 
											sdPath + "/.dodo/wallpaper/" + wmId + "/" + loadName + ".ddg";
								}
								result = new String[]{wmId, loadName, absPath};
								return result;
							} else {
								// When the storage table is missing or empty, the asset table is
								// walked forward as in the no-SD case.
								String subGroupText2 = read(getAssets().open("wallpaper/" + wmId + "/subgrouptable"));
								String[] split = subGroupText2.trim().split(",");
								int indexOf = 0;
								for(indexOf = 0; indexOf < split.length; indexOf ++) {//找到当前的名字
									if(name.equals(split[indexOf])) {
										break;
									}
								}
								if(indexOf + 1 >= split.length) {//已经是最后一张
									result = new String[]{wmId, "1", "wallpaper/" + wmId + "/1.jpg"};
								} else {//取下一张
									result = new String[]{wmId, split[indexOf + 1], "wallpaper/" + wmId + "/" + split[indexOf + 1] + ".jpg"};
								}
								return result;
							}
						} else {//收藏
							String nameList = fu.read(sdPath + "/dodo/DodoWallpaper/Collection/sub.txt");
							if(nameList != null && nameList.length() > 0) {
								//先去bom头
								nameList = ChangeService.getNoneBomStr(nameList);
								String[] split = nameList.trim().split(",");
								List<String> arrayList = new ArrayList<String>();
								for (String string : split) {
									if(!arrayList.contains(string)) {
										arrayList.add(string);
									}
								}
								int indexOf = arrayList.indexOf(name);
								// Forward with wrap by modulo: with "a,b,c", current "c" gives
								// "a", and an unknown name (-1) gives index 0, "a".
								String loadName = arrayList.get((indexOf + 1) % arrayList.size());
								String absPath = sdPath + "/dodo/DodoWallpaper/Collection/" + loadName + ".jpg";
								result = new String[]{wmId, loadName, absPath};
							}
						}
					}
				} catch (Exception e) {
					Logger.e("getNextWp", e.toString());
					result = null;
				}
			}
		}
		return result;
	}
	
	/**
	 * 保存壁纸index
	 * @param context
	 * @param wmId 组别id
	 * @param index 子组别
	 * @param path 地址
	 */
	public static void saveWp(Context context, String wmId, String index, String path) {
		// An empty group or index leaves the record untouched; the "_&" joins match the splits
		// done by the readers.
		if(wmId != null && wmId.length() > 0 && index != null && index.length() > 0) {
			try {
				if(fu == null) {
					fu = new FileUtil();
				}
				fu.writePrivate(context, WPTEXT, wmId + "_&" + index + "_&" + path);
			} catch (Exception e) {
				Logger.e("saveWp", e.toString());
			}
		}
	}
	
	/**
	 * 是否自动切换壁纸
	 * @param context
	 * @return 是否自动切换
	 */
	public static boolean isWpChange(Context context) {
		try {
			if(fu == null) {
				fu = new FileUtil();
			}
			// Inverted marker: a missing isauto file means rotation is on, and its existence or a
			// read error means off.
			String isAutoText = fu.readPrivate(context, "isauto");
			if(isAutoText == null) {
				return true;
			}
		} catch (Exception e) {
			Logger.e("isAuto", e.toString());
		}
		return false;
	}
	
	/**
	 * 打开切换开关
	 * @param context
	 * @return 是否成功打开
	 */
	public static boolean openWpChange(Context context) {
		if(fu == null) {
			fu = new FileUtil();
		}
		// Deleting the marker turns rotation on; returns true when deletePrivate reports 0.
		int i = FileUtil.deletePrivate(context, "isauto");
		return i == 0;
	}
	
	/**
	 * 关闭切换开关
	 * @param context
	 * @return 是否关闭
	 */
	public static boolean closeWpChange(Context context) {
		if(fu == null) {
			fu = new FileUtil();
		}
		// Writing an empty marker turns rotation off; closeWpChange and isWpChange together form
		// the switch.
		int i = fu.writePrivate(context, "isauto", "");
		return i == 0;
	}
	
	
	
	/**
	 * 是否在客户端启动时更新
	 * @param context
	 * @return 
	 */
	public static boolean isInAt(Context context) {
		try {
			if(fu == null) {
				fu = new FileUtil();
			} 
			// The ISINAT marker's meaning flips with DR.CHANNEL: for "C01" its presence means on,
			// otherwise its absence means on.
			if(DR.CHANNEL.equals("C01")) {
				String isInAtText = fu.readPrivate(context, ISINAT);
				if(isInAtText != null) {
					return true;
				}
			} else {
				String isInAtText = fu.readPrivate(context, ISINAT);
				if(isInAtText == null) {
					return true;
				}
			}
		} catch (Exception e) {
			Logger.e("isInAt", e.toString());
		}
		return false;
	}
	
	/**
	 * 关闭客户端切换壁纸
	 */
	public static void closeInAt(Context context) {
		// Writes or deletes the marker to match the channel rule in isInAt, giving "off".
		if(DR.CHANNEL.equals("C01")) {
			FileUtil.deletePrivate(context, ISINAT);
		} else {
			if(fu == null) {
				fu = new FileUtil();
			}
			fu.writePrivate(context, ISINAT, "");
		}
		
	}
	
	/**
	 * 打开客户端切换壁纸
	 */
	public static void openInAt(Context context) {
		// Mirror of closeInAt: the opposite file operation for each channel gives "on".
		if(DR.CHANNEL.equals("C01")) {
			if(fu == null) {
				fu = new FileUtil();
			}
			fu.writePrivate(context, ISINAT, "");
		} else {
			FileUtil.deletePrivate(context, ISINAT);
		}
	}
	
	/**
	 * 是否开启wifi切换
	 * @param context
	 * @return 是否自动切换
	 */
	public static boolean isWifiOpen(Context context) {
		try {
			if(fu == null) {
				fu = new FileUtil();
			}
			// A missing iswifiopen file means Wi-Fi updates are on.
			String isWifiOpen = fu.readPrivate(context, ISWIFITEXT);
			if(isWifiOpen == null) {
				return true;
			}
		} catch (Exception e) {
			Logger.e("isAuto", e.toString());
		}
		return false;
	}
	
	/**
	 * 是否开启更新
	 * @param context
	 * @return 是否自动切换
	 */
	public static boolean isUpdate(Context context) {
		try {
			String sdPath = SDCards.getSDCardPath(context);
			// Only the file's existence matters, not its content; any exception gives false.
			java.io.File isExists = FileUtil.isExists(sdPath + UPDATETEXT);
			if(isExists != null) {
				return true;
			}
		} catch (Exception e) {
			Logger.e("update", e.toString());
		}
		return false;
	}
	/*
	 * (非 Javadoc) 
	 * <p>Title: handleMessage</p> 
	 * @param msg
	 * @return 
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case DELAY:
				FileUtil.deletePrivate(ChangeService.this, CHANGEWP);
				// setWallpaperInputStream closes the stream itself; the later check closes it
				// again and drops the static reference.
				if(wpInputStream != null) {
					setWallpaperInputStream(ChangeService.this, wpInputStream);
					if(wpInputStream != null) {
						wpInputStream.close();
						wpInputStream = null;
					}
				}
				break;
			default:
				break;
			} 
		} catch (Exception e) {
			Logger.e("handleMessage", e.toString());
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	
	
	/**
	 * 功能：读取text文档
	 * 
	 * @param is
	 *            输入流
	 * @return content_Str 文档内容
	 */
	public static String read(InputStream is) {
		try {
			InputStreamReader isr = new InputStreamReader(is, "utf-8");
			BufferedReader br = new BufferedReader(isr);
			StringBuilder content_Str = new StringBuilder();// 记录读取到的内容

			String line_Str = "";
			// Every line gets a "\n" appended, so the text ends with a newline; callers trim
			// before splitting. Any read or decode error returns null.
			while ((line_Str = br.readLine()) != null) {
				content_Str.append(line_Str).append("\n");
			}
			br.close();
			isr.close();
			is.close();
			return content_Str.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
