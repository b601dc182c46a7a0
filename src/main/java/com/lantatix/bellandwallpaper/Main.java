/*
 * Hosts the app's full-screen views and switches between them by posting messages to its own
 * Handler, so each switch runs in handleMessage, which sets view_index and makes the chosen view
 * the content view. It also keeps the wallpaper catalogue that the views read: groupIds (ordered
 * group ids), groupMap (id to display name), groupIdMap (id to thumbnail paths) and assetList
 * (thumbnails bundled in assets). scanSDCard rebuilds that catalogue from the collection file, the
 * private grouptable and the subgrouptable files, or from asset defaults, and imgUpdate extends it
 * as downloads finish. Broadcast receivers rescan when media is mounted or ejected, record
 * auto-update times, and close the wallpaper view when the screen turns off. onCreate must run
 * first, since it sets the sizes, the handler and the collections that every other method uses.
 */
package com.lantatix.bellandwallpaper;

import al.tsbs.qg.t.d;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.lantatix.bellandwallpaper.setting.VAbout;
import com.lantatix.bellandwallpaper.setting.VFeedback;
import com.lantatix.bellandwallpaper.setting.VFunction;

import hz.dodo.FileUtil;
import hz.dodo.ImgMng;
import hz.dodo.Logger;
import hz.dodo.PaintUtil;
import hz.dodo.PkgMng;
import hz.dodo.PostLog;
import hz.dodo.SPUtil;
import hz.dodo.StrUtil;
import hz.dodo.TstUtil;
import hz.dodo.UpVersion;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity implements Handler.Callback,WpDown.UpdateCallback{

	/**
	 * Code of the view that handleMessage last made the content view; onKeyDown and the screen-off
	 * receiver read it.
	 */
	private int view_index;
	/**
	 * Message what codes for view switches. They share the handler with UPDATE_TOAST (2),
	 * MSG_FEEDBACK_TIMEROUT (100) and MSG_SHOWTST (101), so any new code must not reuse one of
	 * these values.
	 */
	private final int MAIN_VIEW=0,SORT_VIEW=1,WP_VIEW=3,SETTING_VIEW=5,ABOUT_VIEW=6,FEEDBACK_VIEW=7,FUNCTION_VIEW=8;
	public final int UPDATE_TOAST=2;
	public final static int MSG_FEEDBACK_TIMEROUT = 100;

	/**
	 * fh excludes the status bar height. marginRL scales 60 px at a width of 1080, so a screen 720
	 * px wide gets 40.
	 */
	public int fw,fh,statush,marginRL;//MarginRL是图片左右的留白
	public SharedPreferences sp;
	public UpVersion upVersion;

	/**
	 * groupIds keeps the display order of groups, and assetList holds every thumbnail path that
	 * addToMap took from the bundled assets.
	 */
	public List<String> groupIds,assetList;
	public Hashtable<String,String> groupMap;
	/**
	 * Maps a group id to its thumbnail paths, such as "3/12_s.ddg" or "3/12_s.jpg", with the
	 * newest entry first.
	 */
	public HashMap<String,List<String>> groupIdMap;
	public FileUtil fileUtil;
	public Handler handler;

	private MainView mainView;
	private SortView sortView;
	private WpView wpView;
	VFunction vFunction;
	private SettingView settingView;
	public PostLog postLog;

	private VAbout vAbout;
	VFeedback vFeedback;

	public ProgressDialog progressDialog;
	@Override
	protected Dialog onCreateDialog(int id) {
		// One ProgressDialog is created on the first request and returned for every dialog id.
		if(progressDialog==null){
			progressDialog = new ProgressDialog(this);
		}
		return progressDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		d.d(this);
		Logger.i("Main onCreate()");
		try {
			Logger.init(this,false);

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lantatix.wallpaper.ChangeService.onCreated");
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			// Media mount and eject intents carry a file URI, so they match only when the filter
			// lists the file scheme.
			filter.addDataScheme("file");
			registerReceiver(inbox_rec, filter);

			IntentFilter filter2 = new IntentFilter();
			// The package name is joined to the suffix with no separator, and the receiver below
			// compares against the same concatenation.
			filter2.addAction(getPackageName()+"auto_update_success");
			filter2.addAction("dodo.ACTION_SCREEN_OFF");
			registerReceiver(receiver, filter2);
			sendBroadcast(new Intent("com.lantatix.bellandwallpaper"));

			/**
			 * 得到状态栏的高度
			 */
			DisplayMetrics dm=getResources().getDisplayMetrics();
			fw=dm.widthPixels;
			fh=dm.heightPixels;

			// getSBar returns 0 when it fails, and fh then stays at the full display height.
			statush=getSBar();
			fh-=statush;

			marginRL=fw*60/1080;

			upVersion=new UpVersion(this, fw, fh);
			PaintUtil.getInstance(getWindowManager());
			handler=new Handler(this);
			fileUtil=new FileUtil();
			sp=getSharedPreferences("comdodowallpaper", Context.MODE_PRIVATE);

			groupMap=new Hashtable<String, String>();
			groupIds=new ArrayList<String>();

			groupIdMap=new HashMap<String,java.util.List<String>>();
			assetList=new ArrayList<String>();

			// Registers this activity so that downloads report back through imgUpdate and allDown.
			WpDown.setUpdateCallback(this);
			postLog=new PostLog(new PostLog.Callback() {
				@Override
				public void rscMsg(int flag, String action) {
					// Only the "feedback" action is handled. The pending timeout is cancelled
					// first, so the timeout tip does not also appear, and flag 0 counts as
					// success.
					try{
						if("feedback".equals(action)){
							cancelFeedbackTimerout();
							if(flag==0){
								System.out.println("vFeedback = "+vFeedback);
								// Posts through the handler, so the tip is shown from
								// handleMessage rather than from inside this callback.
								sendShowTst("发送成功");

								change2SettingView();
							}else{
								sendShowTst("发送失败");
							}
						}
					}catch(Exception e){
						Logger.e("at postlog "+e.toString());
					}
				}
			},this);

			// On first run wptext does not exist, so it is seeded as
			// "group_&sub_&wallpaper/group/sub.jpg", pointing at the default asset image.
			if (fileUtil.readPrivate(Main.this, "wptext") == null) {
				String txt= Util.concatStr(DR.DEFAULT_GROUP_ID,"_&",DR.DEFAULT_GROUP_SUB_ID,
						"_&","wallpaper/",DR.DEFAULT_GROUP_ID,"/",DR.DEFAULT_GROUP_SUB_ID,".jpg");
				fileUtil.writePrivate(Main.this,
						"wptext",txt);
			}
			// The channel comes from the manifest meta-data CHANNEL and falls back to "C00".
			DR.CHANNEL=PkgMng.getApplicationMetaData(this,getPackageName(),"CHANNEL");

			if(DR.CHANNEL==null){
				DR.CHANNEL="C00";
			}

			// Must come after the collections and wptext are set up, because scanSDCard clears the
			// collections and reads wptext.
			scanSDCard();

			// Opens the wallpaper view at screen 0 when ChangeService.isInAt is true or the launch
			// intent carries a "wpsmall" extra; otherwise it opens the main view without
			// animation.
			if (ChangeService.isInAt(this) || getIntent().getStringExtra("wpsmall")!=null) {
				change2WpView(0);
			} else {
				change2MainView(false);
			}

			// This runs once on a Timer thread 50 ms later, and the timer ends after it. It saves
			// newT only when no time is stored or the stored value differs from the current
			// formatted time.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					timer.cancel();
					try {
						String oldT = SPUtil.getString(Main.this, "com.lantatix.wallpaper", "wp_last_time", null);
						String newT = StrUtil.formatTime1(System.currentTimeMillis());
						if (oldT != null) {
							if (!oldT.trim().equals(newT)) {
								String sub = "";
								String wpText = fileUtil.readPrivate(Main.this, "wptext");
								if (wpText != null) {
									wpText = ChangeService.getNoneBomStr(wpText.replace("\n", "").trim());
								}
								if (wpText != null && wpText.length() > 0) {
									// The group id is the text before the first "_&"; for
									// "3_&12_&wallpaper/3/12.jpg" it is "3".
									sub = wpText.trim().split("_&")[0];
								}
								String logInfo = "action=launcher&group=" + sub + "&upwlp="
										+ (ChangeService.isUpdate(Main.this) ? 1 : 0) + "&channel=" + DR.CHANNEL;

								SPUtil.saveString(Main.this, "com.lantatix.wallpaper", "wp_last_time", newT);
								Logger.d("-------------上传设置壁纸------------");
							}
						} else {
							String sub = "";
							String wpText = fileUtil.readPrivate(Main.this, "wptext");
							if (wpText != null) {
								wpText = ChangeService.getNoneBomStr(wpText.replace("\n", "").trim());
							}
							if (wpText != null && wpText.length() > 0) {
								sub = wpText.trim().split("_&")[0];
							}
							String logInfo = "action=launcher&group=" + sub + "&upwlp="
									+ (ChangeService.isUpdate(Main.this) ? 1 : 0) + "&channel=" + DR.CHANNEL;

							SPUtil.saveString(Main.this, "com.lantatix.wallpaper",
									"wp_last_time", newT);
							Logger.d("-------------上传设置壁纸------------");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 50);
		} catch (Exception e) {
			// Any exception during setup is only logged, so fields assigned after the failing step
			// stay null.
			Logger.e("main_oncreate",e.toString());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// act_exist is true between onStart and onPause; imgUpdate and scanSDCard refresh a
		// focused view only while it is true.
		act_exist = true;
		
		if (mainView != null && isFocus(mainView)) {
			mainView.switchAnimate(true);
		}

		// Runs only when a live wallpaper is active and ChangeService reports the change flag.
		// Once that flag is closed, the group id from wptext (the text before "_&") is written to
		// the private file wallpaper_group.
		if (WallpaperManager.getInstance(this).getWallpaperInfo() != null && ChangeService.isWpChange(this)) {
			if (ChangeService.closeWpChange(this)) {
				String wpText = fileUtil.readPrivate(Main.this, "wptext");
				if (wpText != null && wpText.trim().length() > 0) {
					wpText = ChangeService.getNoneBomStr(wpText);
					fileUtil.writePrivate(Main.this, "wallpaper_group", wpText.trim().split("_&")[0]);
				}
			}
		}
	}
	private boolean act_exist;
	@Override
	protected void onPause() {
		super.onPause();
		act_exist = false;
		// Stops the main view's animation whenever the activity pauses, whichever view is showing.
		if (mainView != null) {
			mainView.switchAnimate(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 反馈页面按返回键回到设置页面
		if (keyCode == KeyEvent.KEYCODE_BACK && view_index == FEEDBACK_VIEW) {
			change2SettingView();
			return true;
		}
		// Every other key, and Back outside the feedback view, goes to the default Activity
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		try {
			// Mirrors the "activity_start" broadcast that inbox_rec sends, so the service learns
			// the activity has ended.
			sendBroadcast(new Intent("activity_end"));
			Logger.i("onReceive", "send activity_end");
			ImgMng.getInstance(this).destroy();
			ThumbImg.getInstance(this).destroy();
			unregisterReceiver(inbox_rec);
			unregisterReceiver(receiver);
			if (vAbout != null) {
				vAbout.destory();
			}
			// Removes the private file changeWp, and the exceptions from any cleanup step are only
			// logged.
			FileUtil.deletePrivate(this, "changeWp");
			System.gc();
		} catch (Exception e) {
			Logger.e("ondestory activity : " + e.toString());
		}
		Logger.i("call destroy()");
		super.onDestroy();
	}

	/**
	 * 通过反射读取系统状态栏高度
	 */
	private int getSBar() {
		int sbar = 0;
		try {
			// Reads the internal dimen id for status_bar_height through reflection, then resolves
			// it to pixels; any failure leaves sbar at 0.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			int x = Integer.parseInt(c.getField("status_bar_height").get(obj).toString());
			sbar = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sbar;
	}

	private boolean isFocus(View v) {
		// False for a null view, so a switch is posted when the target view has not been created
		// yet.
		return v != null && v.equals(getCurrentFocus());
	}

	/**
	 * Each change2* method posts a switch only when the target is not already focused, and the
	 * work runs later in handleMessage.
	 */
	public void change2MainView(boolean animate) {
		if (!isFocus(mainView)) {
			Message msg=Message.obtain();
			// MAIN_VIEW messages must carry a Boolean in obj, because handleMessage unboxes it.
			msg.obj=animate;
			msg.what=MAIN_VIEW;
			handler.sendMessage(msg);
		}
	}
	public void change2AboutView() {
		if (!isFocus(vAbout)) {
			handler.sendEmptyMessage(ABOUT_VIEW);
		}
	}
	public void change2VFeedBack() {
		if (!isFocus(vFeedback)) {
			handler.sendEmptyMessage(FEEDBACK_VIEW);
		}
	}
	public void change2VFunction() {
		if (!isFocus(vFunction)) {
			handler.sendEmptyMessage(FUNCTION_VIEW);
		}
	}
	public void change2WpView(int screen) {
		if (!isFocus(wpView)) {
			Message msg=Message.obtain();
			// The screen index is boxed as an Integer and unboxed in the WP_VIEW case.
			msg.obj=screen;
			msg.what=WP_VIEW;
			handler.sendMessage(msg);
		}
	}
	public void change2SettingView() {
		if (!isFocus(settingView)) {
			handler.sendEmptyMessage(SETTING_VIEW);
		}
	}

	/**
	 * 参数从key获得
	 * Key:groupId
	 * Key:collected
	 * @param groupId
	 */
	public void change2SortView(String groupId, boolean isCollected) {
		if (!isFocus(sortView)) {
			Message msg=Message.obtain();
			Bundle bundle=new Bundle();
			// These bundle keys are the ones read back in handleMessage's SORT_VIEW case.
			bundle.putString("groupId", groupId);
			bundle.putBoolean("collected", isCollected);
			msg.setData(bundle);
			msg.what=SORT_VIEW;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Views other than the feedback view are created on first use and reused; each case refreshes
	 * data before setContentView. The method always returns false.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MAIN_VIEW:
			if(mainView==null){
				mainView=new MainView(this,fw,fh);
			}
			boolean animate = (Boolean) msg.obj;
			if(animate){
				AnimationSet animatSet=new AnimationSet(true);
				// Slides the view up from fh pixels below to its place while fading from 0.1 to 1
				// alpha, both over 600 ms.
				TranslateAnimation ta=new TranslateAnimation(0f, 0f, fh,0f);
				ta.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}
				});
				animatSet.addAnimation(ta);
				animatSet.addAnimation(new AlphaAnimation(0.1f,1f));
				animatSet.setDuration(600);
				mainView.startAnimation(animatSet);
			}
			mainView.setData();
			view_index = MAIN_VIEW;
			setContentView(mainView);
			break;
		case SORT_VIEW:
			if (sortView == null) {
				sortView = new SortView(this, fw, fh);
			}
			sortView.setData(msg.getData().getString("groupId"), msg.getData().getBoolean("collected"));
			view_index = SORT_VIEW;
			setContentView(sortView);
			break;
		case UPDATE_TOAST:
			// UPDATE_TOAST shows "壁纸：" followed by the message object, which setWp sends.
			Toast.makeText(this, "壁纸：" + msg.obj, Toast.LENGTH_SHORT).show();
			break;
		case WP_VIEW:
			int screen = (Integer) msg.obj;
			if(wpView==null){
				wpView=new WpView(this, fw, fh);
			}
			wpView.setData(screen);
			view_index = WP_VIEW;
			setContentView(wpView);
			break;
		case SETTING_VIEW:
			if(settingView==null){
				settingView=new SettingView(this,fw,fh);
			}
			settingView.setData();
			view_index = SETTING_VIEW;
			setContentView(settingView);
			break;
		case ABOUT_VIEW:
			if (vAbout == null) {
				// Created once with fixed texts and icons. Its item callback opens the function
				// view and its back callback returns to settings.
				vAbout = new VAbout(Main.this, fw, fh, "壁纸",
						"产品负责人：王明 李华", R.drawable.fanhuidianji,R.drawable.fanhui, R.drawable.refresh,
					new VAbout.Callback() {
						
						public void onClickItem() {
							change2VFunction();
						}
						
						public void onClickBack() {
							change2SettingView();
						}
					});
			}
			vAbout.setFocus();
			view_index = ABOUT_VIEW;
			setContentView(vAbout);
			break;
		case FEEDBACK_VIEW:
			// The feedback view is rebuilt on every switch, so earlier input is dropped; its
			// sendTimeOut callback does nothing.
			vFeedback = new VFeedback(Main.this, fw, fh, R.drawable.fanhui, R.drawable.fanhuidianji, R.drawable.send_n, R.drawable.send_s, new VFeedback.Callback() {
				
				@Override
				public void onClickBack() {
					change2SettingView();
				}
				
				@Override
				public void sendTimeOut() {
					
				}
			});
			System.out.println("FEEDBACK_VIEW = "+vFeedback);
			view_index = FEEDBACK_VIEW;
			setContentView(vFeedback);
			break;
		case FUNCTION_VIEW:
			if (vFunction == null) {
				vFunction = new VFunction(this, fw, fh);
			}
			vFunction.updateFocus(true);
			view_index = FUNCTION_VIEW;
			setContentView(vFunction);
			break;
		// Arrives 10 s after sendFeedbackTimerout unless cancelFeedbackTimerout or the postLog
		// callback removes it first.
		case MSG_FEEDBACK_TIMEROUT:
			Logger.i("hand msg " + "MSG_FEEDBACK_TIMEROUT");
			showTip("壁纸：网络连接超时,请稍后再试");
			break;
		case MSG_SHOWTST:
			if(msg.obj!=null){
				showTip((String)msg.obj);
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	public void sendFeedbackTimerout() {
		Logger.i("sendFeedbackTimerout()");
		// Clears any earlier timeout first, so at most one is pending and the 10 s restart from
		// this call.
		cancelFeedbackTimerout();
		handler.sendEmptyMessageDelayed(MSG_FEEDBACK_TIMEROUT, 10000);
		Logger.i("send handler: " + handler.toString());
	}
	
	public void cancelFeedbackTimerout() {
		Logger.i("cancelFeedbackTimerout()");
		handler.removeMessages(MSG_FEEDBACK_TIMEROUT);
		Logger.i("cancel handler: " + handler.toString());
	}

	public static final int MSG_SHOWTST=101;
	/**
	 * ""+txt turns null into the string "null", so messages from here always have a non-null obj.
	 */
	public void sendShowTst(String txt) {
		Message msg = handler.obtainMessage();
		msg.what = MSG_SHOWTST;
		msg.obj = ""+txt;
		handler.sendMessage(msg);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A successful auto-update stores the current time in milliseconds under
			// last_update_time in sp.
			if ((getPackageName() + "auto_update_success").equals(action)) {//记录更新成功的时间
				sp.edit().putLong("last_update_time", System.currentTimeMillis()).commit();
			} else if ("dodo.ACTION_SCREEN_OFF".equals(action)) {//锁屏时，若在设置壁纸页面则关闭
				// The screen-off broadcast closes the activity only when the wallpaper view is
				// showing.
				if(view_index==WP_VIEW){
					finish();
				}
			}
		}
	};
	/**
	 * 接收服务发来广播
	 */
	BroadcastReceiver inbox_rec=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// When the service announces it was created, the activity answers with
			// "activity_start".
			if("com.lantatix.wallpaper.ChangeService.onCreated".equals(action)){
				Logger.i("客户端已启动，给服务通知");
				sendBroadcast(new Intent("activity_start"));
			}else if(Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
					Intent.ACTION_MEDIA_EJECT.equals(action)){
				// A storage change rebuilds the whole catalogue and refreshes the focused view.
				scanSDCard();
			}
		}
	};
	/**
	 * A null stream does nothing. After a successful set it may post a toast, always saves group,
	 * sub and path through ChangeService.saveWp, and finishes if asked; when setting fails nothing
	 * is saved, and exceptions are only logged.
	 */
	public void setWp(InputStream is, String sub1, String sub2, String path, boolean isShowTst, boolean isfinish) {
		try {
			if (is != null) {
				if (ChangeService.setWallpaperInputStream(this, is)) {//设置壁纸
					if(isShowTst){
						Message msg = new Message();
						msg.what = UPDATE_TOAST;
						msg.obj = "设置成功！";
						handler.sendMessage(msg);
					}
					ChangeService.saveWp(this, sub1, sub2, path);
					if (isfinish) {
						finish();
					}
				}
			}
		} catch (Exception e) {
			Logger.e("setWallpaperInputStream", e.toString());
		}
	}
	/**
	 * Wraps trimmed text into lines that fit width, taking as many characters as breakText
	 * measures at each step. For 10 characters where 4 fit per line, the result holds lines of 4,
	 * 4 and 2. A blank string gives an empty array; null text, width 0 or less, or an exception
	 * give null.
	 */
	public String[] getDesArray(String des, Paint paint, int width) {
		if (des != null && width > 0) {
			try {
				ArrayList<String> list = new ArrayList<String>();
				des = des.trim();
				String tempStr;
				for (int i = 0; (tempStr = des.substring(i)) != null && tempStr.length() > 0;) {
					int count = paint.breakText(tempStr, true, width, null);
					list.add(tempStr.substring(0, count));
					i += count;
				}
				String[] strArray = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					strArray[i] = list.get(i);
				}
				return strArray;
			} catch (Exception e) {
				Logger.e("getDesArray", e.toString());
			}
		}
		return null;
	}

	/**
	 * 新下载的缩略图，格式为 group/sub_s.xxx
	 */
	@Override
	public void imgUpdate(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		int lastIndex = path.lastIndexOf("_s.");
		if (lastIndex == -1) {
			return;
		}
		String temp = path.substring(0, lastIndex);
		String[] group_sub = temp.split("/");
		String sdDownloadPath = SDCards.getSDCardPath(getApplicationContext());
		String temPath = Util.concatStr(sdDownloadPath,
				"/.dodo/wallpaper/", group_sub[0], "/", group_sub[1], ".ddg");
		if (FileUtil.isExists(temPath) == null) {
			return;
		}
		if (!groupIds.contains(group_sub[0])) {//下载新group
			groupIds.add(group_sub[0]);
		}
		// An unknown group gets its name by rereading the private grouptable.
		if (!groupMap.containsKey(group_sub[0])) {
			scanNameOfGroup(SDCards.getSDCardPath(this));
		}
		List<String> list = groupIdMap.get(group_sub[0]);
		if (list == null) {
			list = new ArrayList<String>();
			groupIdMap.put(group_sub[0], list);
		}
		String thumb = Util.concatStr(group_sub[0], "/", group_sub[1], "_s.ddg");
		if (!list.contains(thumb)) {
			//有新下载的壁纸时，去掉该组中来自assets的默认壁纸
			for (int i = list.size() - 1; i >= 0; i--) {
				String t = list.get(i);
				if(assetList.contains(t)){
					list.remove(t);
				}
			}
			// The new thumbnail goes first, and the view that is focused while the activity is
			// started is told about it.
			list.add(0, thumb);//顺序下载，后排上
			if (act_exist) {
				if (mainView != null && isFocus(mainView)) {
					mainView.addInfo(group_sub[0], group_sub[1]);
				} else if (sortView != null && isFocus(sortView)) {
					sortView.addInfo(group_sub[0], group_sub[1]);
				} else if (wpView != null && isFocus(wpView)) {
					wpView.addInfo(group_sub[0], group_sub[1]);
				}
			}
		}
	}
	@Override
	public void allDown() {
		// Only the main view is told that every download is finished.
		if (mainView != null && isFocus(mainView)) {
			mainView.allDownloaded();
		}
	}
	/**
	 * Clears all four collections and rebuilds them in order: the collection group "0", then
	 * groups from grouptable or the asset defaults, then wptext is checked against the result.
	 * Exceptions stop the rebuild part-way and are only logged.
	 */
	public void scanSDCard() {
		try {
			groupIds.clear();
			groupMap.clear();
			groupIdMap.clear();
			assetList.clear();
			AssetManager am=this.getAssets();
			String sdDownloadPath = SDCards.getSDCardPath(this);
			String collectStr = fileUtil.read(Util.concatStr(sdDownloadPath, "/dodo/DodoWallpaper/Collection/","sub.txt"));
			collectStr = ChangeService.getNoneBomStr(collectStr);
			if (collectStr != null && collectStr.trim().length() > 0) {
				List<String> list = new ArrayList<String>();
				// sub.txt holds comma-separated entries such as "3_12". Each one is kept only when
				// Collection/3_12.jpg and Collection/3_12_s.ddg both exist, and it is prepended,
				// so the list runs in reverse file order.
				String[] collectArray = collectStr.trim().split(",");
				for (String t : collectArray) {
					String[] p = t.split("_");
					String mPath = Util.concatStr(sdDownloadPath,
							"/dodo/DodoWallpaper/Collection/", p[0], "_", p[1], ".jpg");
					String tPath = Util.concatStr(sdDownloadPath,
							"/dodo/DodoWallpaper/Collection/", t, "_s.ddg");
					if(FileUtil.isExists(tPath)!=null&&FileUtil.isExists(mPath)!=null){
						list.add(0, Util.concatStr("0/", t, "_s.ddg"));
					}
				}
				// Group "0" is added only when at least one collected item survives, and it then
				// comes first in groupIds.
				if (list.size() > 0) {
					groupIds.add("0");
					groupMap.put("0", "收藏");
					groupIdMap.put("0", list);
				}
			}
			String sf = fileUtil.readPrivate(this, "infos.txt");
			if (sf == null) {
				sf = "";
			}
			String groupTableStr = fileUtil.readPrivate(this, "grouptable");
			// The private grouptable is used only when it is non-blank and infos.txt contains a
			// fixed marker string; otherwise the asset defaults below are used.
			if (groupTableStr != null && groupTableStr.trim().length() > 0 && sf.contains("Qeek")) {
				groupTableStr = ChangeService.getNoneBomStr(groupTableStr);
				// The format is "id_name&id_name", so "2_name&15_name" gives ids 2 and 15.
				String[] gidArray = groupTableStr.trim().split("&");//group id
				for (String gid : gidArray) {
					String[] groups = gid.split("_");//group id + name
					if (groups != null) {
						String SUBPATH_SUB = Util.concatStr("/.dodo/wallpaper/", groups[0], "/subgrouptable");
						String result = fileUtil.read(Util.concatStr(sdDownloadPath, SUBPATH_SUB));
						result = ChangeService.getNoneBomStr(result);
						if (result != null && result.length() > 0) {
							if (!groupIds.contains(groups[0])) {
								groupIds.add(groups[0]);
							}
							List<String> list = groupIdMap.get(groups[0]);
							if (list == null) {
								list = new ArrayList<String>();
							}
							String[] subGroups = result.trim().split(",");
							// matches() checks the whole string, so only one- or two-digit ids get
							// a name and entries; any other id is removed from groupIds below.
							if (groups[0].matches("\\d{1,2}$")) {//只管1~99的group
								groupMap.put(groups[0], groups[1]);
								for (int j = 0; j < subGroups.length; j++) {
									// Subs "1" and "2" point at bundled jpg thumbnails with no
									// file check and are not added to assetList. Any other sub
									// needs both its .ddg and its _s.ddg on the SD path.
									if (subGroups[j].equals("1") || subGroups[j].equals("2")) {
										list.add(0, Util.concatStr(groups[0], "/", subGroups[j], "_s.jpg"));
									} else {
										String tPath = Util.concatStr(sdDownloadPath, "/.dodo/wallpaper/", groups[0], "/", subGroups[j], ".ddg");
										String sPath = Util.concatStr(sdDownloadPath, "/.dodo/wallpaper/", groups[0], "/", subGroups[j], "_s.ddg");
										if (FileUtil.isExists(sPath) != null && FileUtil.isExists(tPath) != null) {
											list.add(0, Util.concatStr(groups[0], "/", subGroups[j], "_s.ddg"));
										}
									} 
								}
							} 
							if (list.size() > 0) {
								groupIdMap.put(groups[0], list);
							} else {
								// A valid group with no usable SD entries is filled from the
								// bundled assets instead.
								if (groups[0].matches("\\d{1,2}$")) {//add new
									addToMap(am, list, groups[0]);
								} else {
									groupIds.remove(groups[0]);
								}
							}
						} else {
							// When there is no subgrouptable on the SD path, a valid id still gets
							// its name and its asset thumbnails.
							if (groups[0].matches("\\d{1,2}$")) {//要限制在1~99个
								if (!groupIds.contains(groups[0])) {
									groupIds.add(groups[0]);
								}
								groupMap.put(groups[0], groups[1]);
								addToMap(am, new ArrayList<String>(), groups[0]);
							}
						}
					}
				}
			} else {
				// Default groups 1 to 5, 7 and 8, each filled from the bundled assets.
				groupIds.add("1");
				groupMap.put("1", "简约");
				addToMap(am, new ArrayList<String>(), "1");
				groupIds.add("2");
				groupMap.put("2", "风景");
				addToMap(am, new ArrayList<String>(), "2");
				groupIds.add("3");
				groupMap.put("3", "美女");
				addToMap(am, new ArrayList<String>(), "3");
				groupIds.add("4");
				groupMap.put("4", "视觉");
				addToMap(am, new ArrayList<String>(), "4");
				groupIds.add("5");
				groupMap.put("5", "机械");
				addToMap(am, new ArrayList<String>(), "5");
				groupIds.add("7");
				groupMap.put("7", "动物");
				addToMap(am, new ArrayList<String>(), "7");
				groupIds.add("8");
				groupMap.put("8", "浪漫");
				addToMap(am, new ArrayList<String>(), "8");
			}

			String wp = fileUtil.readPrivate(this, "wptext");
			wp = ChangeService.getNoneBomStr(wp.trim());
			// If the group stored in wptext is no longer listed, wptext is repointed at the last
			// entry of the first group, when that group has a list. For "3/12_s.ddg" the name is
			// "12", and the path depends on the source: an asset jpg, a Collection ddg for group
			// "0", or a downloaded ddg otherwise.
			if (wp != null && wp.length() > 0 && groupIds.size() > 0 && groupIdMap.get(groupIds.get(0)) != null
					&& !groupIds.contains(wp.split("_&")[0])) {
				String group = groupIds.get(0);
				List<String> subList = groupIdMap.get(group);
				// Because addToMap stores asset subs in reverse, the last entry is the first sub
				// listed in the asset subgrouptable.
				String sub = subList.get(subList.size() - 1);
				String name = sub.substring(sub.indexOf("/") + 1, sub.indexOf("_s."));
				if (assetList.contains(sub)) {
					fileUtil.writePrivate(Main.this, "wptext", 
							Util.concatStr(group, "_&", name, "_&", 
									"wallpaper/", group, "/", name, ".jpg"));
				} else {
					if ("0".equals(group)) {
						fileUtil.writePrivate(Main.this, "wptext", 
								Util.concatStr(group, "_&", name, "_&", 
										sdDownloadPath,
										"/dodo/DodoWallpaper/Collection/", name, ".ddg"));
					} else {
						fileUtil.writePrivate(Main.this, "wptext", 
								Util.concatStr(group, "_&", name, "_&", 
										sdDownloadPath,
										"/.dodo/wallpaper/", group, "/", name, ".ddg"));
					}
				}
			}
			// Refreshes the focused view with the arguments it is already showing.
			if (act_exist) {
				if (wpView != null && isFocus(wpView)) {
					wpView.setData(wpView.s_i);
				} else if (mainView != null && isFocus(mainView)) {
					mainView.setData();
				} else if (sortView != null && isFocus(sortView)) {
					sortView.setData(sortView.groupId, sortView.isCollected);
				}
			}
		} catch (Exception e) {
			Logger.e("scanSDCard : " + e.toString());
		}
	}
	/**
	 * Reads assets/wallpaper/group/subgrouptable and adds the subs in reverse; "1,2,3" gives
	 * ["g/3_s.jpg", "g/2_s.jpg", "g/1_s.jpg"]. Each entry is also recorded in assetList. If the
	 * asset is missing, the error is logged and groupIdMap is left unchanged for that group.
	 */
	private void addToMap(AssetManager am, List<String> list, String group) {
		if (list != null) {
			try {
				InputStream is = am.open(Util.concatStr("wallpaper/", group, "/subgrouptable"));
				String temp = ChangeService.read(is);
				String[] subGroups = temp.trim().split(",");
				for(int j=subGroups.length-1;j>=0;j--) {
					list.add(Util.concatStr(group, "/", subGroups[j], "_s.jpg"));
					assetList.add(Util.concatStr(group,"/",subGroups[j], "_s.jpg"));
				}
				groupIdMap.put(group, list);
			} catch (Exception e) {
				Logger.e("addToMap : " + e.toString());
			}
		}
	}

	/**
	 * Only refreshes groupMap names from the private grouptable. Unlike scanSDCard it applies no
	 * digit filter and changes no lists.
	 */
	private void scanNameOfGroup(String sdDownloadPath) {
		try {
			String groupTableStr = fileUtil.readPrivate(this, "grouptable");
			if (groupTableStr != null && groupTableStr.trim().length() > 0) {
				groupTableStr = ChangeService.getNoneBomStr(groupTableStr);
				String[] gidArray = groupTableStr.trim().split("&");
				for (String gid : gidArray) {
					String[] groups = gid.split("_");
					if (groups != null) {
						groupMap.put(groups[0], groups[1]);
					}
				}
			}
		} catch (Exception e) {
			Logger.e("scanNameOfGroup : " + e.toString());
		}
	}

TstUtil tipUtil;
/**
 * The TstUtil is created on first use and reused, and every tip is prefixed with "壁纸:".
 */
public void showTip(String tip){
	if(tipUtil==null){
		tipUtil=new TstUtil(this, Toast.LENGTH_SHORT);
	}
	tipUtil.showTst("壁纸:"+tip);
}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent delivered to the running activity with a "wpsmall" extra switches to screen 0
		// of the wallpaper view, as onCreate does on launch.
		if(intent.getStringExtra("wpsmall")!=null){
			change2WpView(0);
		}
	}

}
