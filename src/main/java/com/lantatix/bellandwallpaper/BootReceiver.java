/*
 * Starts ChangeService with a start_service flag when the device finishes booting, the user
 * unlocks it, or the app's own action arrives; only that app action also broadcasts a
 * ChangeService onCreated notice. The static helper separately reports whether a named service of
 * this package appears among running services.
 */
package com.lantatix.bellandwallpaper;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import hz.dodo.Logger;

import java.util.List;

public class BootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();// 启动广播
		if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)
				|| "com.lantatix.bellandwallpaper".equals(action)) {
			Logger.i("BOOT_COMPLETED || 解锁 || 程序启动");
			Intent i = new Intent(context,ChangeService.class);
			i.putExtra("start_service", true);
			context.startService(i);
			Logger.i("程序启动接收广播，服务已存在");
			// 程序自身启动时通知服务已创建
			if ("com.lantatix.bellandwallpaper".equals(action)) {
				Intent created = new Intent("com.lantatix.wallpaper.ChangeService.onCreated");
				// An intent carrying data matches only filters that declare a matching scheme, so
				// receivers of this notice must accept the file scheme.
				created.setData(Uri.parse("file://"));
				context.sendBroadcast(created);
			}
		}
	}

	
	  // 判断本应用中指定类名的服务是否正在运行
	  public static boolean isRunningService(Context context,String serviceClassName){
		   String pkgname = context.getPackageName();
		   if(null == pkgname){
			   return false;
		   } else {
			   final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			   // Only the first 1000 running services are scanned; a match beyond that is reported
			   // as not running.
			   final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(1000);
			   for(int i = 0; i< services.size();i++){
				   try {
					   ComponentName serviceName = services.get(i).service;
					   // The class name is compared exactly, so a short name never matches.
					   if(pkgname.equals(serviceName.getPackageName()) && serviceName.getClassName().equals(serviceClassName))
						   return true;
				   } catch (Exception ex) {
					   Logger.e("isrunningservice", "isRunningService="+ex.toString());
				   }
			   }
		   }
		   return false;
	  }
	
}
