/*
 * Fetches category info and wallpaper images over HTTP through RC_GET, which reports back to
 * recGetRes or recGetErr with the code and tag given at request time. Images download one at a
 * time from imgUrls, a queue of "category/file" paths: reqImgs fills it and starts the head, and
 * each result removes its own tag and requests the new head. Each image is written to a .ddg file
 * under the storage home path. Callers hear of every result through Callback, and of an emptied
 * queue through setReqNextMsg. stopDown clears the queue, so the chain ends when the request in
 * flight returns.
 */
package com.lantatix.bellandwallpaper;

import android.content.Context;
import android.util.DisplayMetrics;

import hz.dodo.FileUtil;
import hz.dodo.Logger;
import hz.dodo.RC_GET;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Network implements RC_GET.NetGetCallBack {

	/**
	 * Passed to RC_GET as the request code and compared in both callbacks to route the result.
	 */
	static final String req_group_info = "req_group_info";
	static final String req_img = "req_img";

	private Context mContext;
	/**
	 * Static, so every instance reports to the callback of the most recently constructed one.
	 */
	static Callback mCallback;
	private List<String> imgUrls; 
	private int width;
	private FileUtil fileUtil;

	/**
	 * Read once at class load from a system property, falling back to the built-in default.
	 */
	private static final String url_root = System.getProperty("dodo.wallpaper.url", "http://wallpaper-host.example/");

	interface Callback {
		public void setReqMsg(String code, String type, String content);

		public void setReqMsgError(String code, String type, String content, String tag);

		/**
		 * 下载队列中的任务全部结束时回调
		 * */
		public void setReqNextMsg(String code, String type, String content);
	}

	public Network(Context context, Callback callback) {
		this.mContext = context;
		mCallback = callback;
		fileUtil = new FileUtil();

		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		width = dm.widthPixels;
		// Widths are bucketed into two server variants: 540 px or less asks for 480, anything
		// wider for 720, so a 1080 px screen requests 720.
		if (width <= 540) {
			width = 480;
		} else{
			width = 720;
		}
	}

	public void getGroupInfo() {
		String url = url_root + "Dwallpaper/?type=all";
		// The code doubles as the tag, so the callback receives req_group_info in both.
		new RC_GET(this, url, req_group_info, req_group_info);
	}

	/** 将图片加入下载队列，并开始请求第一张 */
	public void reqImgs(List<String> infos) {
		// Null or empty input changes nothing and starts no request.
		if (infos == null || infos.size() <= 0)
			return;
		if (imgUrls == null) {
			imgUrls = new ArrayList<String>();
		}
		// A queue still downloading takes the new paths in its own chain.
		boolean busy = imgUrls.size() > 0;
		// A path already queued is moved to the end instead of being added twice.
		for (int i = 0; i < infos.size(); i++) {
			String info = infos.get(i);
			if (imgUrls.contains(info)) {
				imgUrls.remove(info);
			}
			imgUrls.add(info);
		}
		// Only an idle queue is started here; a running chain picks up the new paths itself.
		if (!busy)
			reqImg(infos.get(0));
	}

	private void reqImg(String info) {
		Logger.i("网络请求图片 info："+info);
		// info must contain a '/'; for "3/abc.jpg" at width 720 the URL becomes url_root +
		// "Dwallpaper/3/720/abc.jpg".
		String[] ss = info.split("/");
		String url = Util.concatStr(url_root, "Dwallpaper/", ss[0], "/", String.valueOf(width), "/", ss[1]);
		// The tag is the queue entry itself, which lets recGetRes remove exactly that entry.
		new RC_GET(this, url, req_img, info);
	}

	@Override
	public void recGetRes(InputStream res, int loc_len, String code, String tag) {
		try {
			if (req_group_info.equals(code)) {
				// Returns null when reading fails, and then no callback is made.
				String jsonstr = read(res);
				if (jsonstr != null) {
					jsonstr = jsonstr.trim();
					jsonstr = ChangeService.getNoneBomStr(jsonstr);
					if (mCallback != null) {
						// The JSON text is passed as the second argument and the tag as the third.
						mCallback.setReqMsg(req_group_info, jsonstr, tag);
					}
				}
			} else if (req_img.equals(code)) {
				Logger.i("请求成功图片 + tag2："+tag);
				// For tag "3/abc.jpg", n is "3/abc" and the file becomes
				// <root>/.dodo/wallpaper/3/abc.ddg. A tag with no '.' throws here, the catch below
				// takes it and no next download starts.
				int end = tag.indexOf(".");
				String n = tag.substring(0, end);
				String[] ns = n.split("/");
				// A return of 0 counts as saved. Success or failure, the queue advances below.
				if (0 == fileUtil.write(res, loc_len,
						Util.concatStr(SDCards.getSDCardPath(mContext),
								DR.HOME_PATH, ns[0], "/", ns[1], ".ddg"))) {
					Logger.i(tag + "保存成功！");
					if (mCallback != null) {
						mCallback.setReqMsg(req_img, code, tag);
					}
				} else {
					Logger.i(tag + "保存失败！");
					if (mCallback != null) {
						mCallback.setReqMsgError("", req_img, code, tag);
					}
				}
				// An empty queue means stopDown ran, so neither the next request nor setReqNextMsg
				// happens.
				if (imgUrls == null || imgUrls.size() <= 0) {
					return;
				}
				// A tag no longer queued (the queue was stopped and refilled) starts nothing.
				boolean isRemove = imgUrls.remove(tag);
				Logger.i(Util.concatStr(tag , "remove掉已下载的tag2:" , tag));
				if (isRemove && imgUrls.size() > 0) {
					Logger.i("继续下一张");
					reqImg(imgUrls.get(0));
				}
				// Fires once, when the removal above leaves the queue empty.
				if(imgUrls.size() == 0){
					Logger.i("本分类下载完毕");
					if (mCallback != null) {
						mCallback.setReqNextMsg(req_img, code, tag);
					}
				}
			}
		} catch (Exception e) {
			Logger.e("network_recGetRes",Util.concatStr(code ,"-", e.toString()));
		}

	}

	@Override
	public void recGetErr(String respCode, String code, String tag) {
		try {
			if (req_group_info.equals(code)) {
				// 获取失败
				Logger.i("recGetErr","分类信息获取失败！");
				if (mCallback != null) {
					mCallback.setReqMsgError(respCode, req_group_info,
							"分类信息获取失败！", tag);
				}
			} else if (req_img.equals(code)) {
				Logger.i("recGetErr",tag + "没有请求到！");
				// Follows the success path: drop the failed tag, request the new head, and report
				// an emptied queue. setReqNextMsg therefore comes before this failure's own error
				// callback.
				if (imgUrls != null && imgUrls.size() > 0) {
					boolean isRemove = imgUrls.remove(tag);
					if (isRemove) {
						if (imgUrls.size() > 0) {
							reqImg(imgUrls.get(0));
						}
					}
					if (imgUrls.size() == 0) {
						if (mCallback != null) {
							mCallback.setReqNextMsg(req_img, code, tag);
						}
					}
				}
				// Reported for every failed image, even one no longer in the queue.
				if (mCallback != null) {
					mCallback.setReqMsgError(respCode, req_img, "图片获取失败！", tag);
				}
			}
		} catch (Exception e) {
			Logger.e("network_recGetErr",Util.concatStr(code ,"-", e.toString()));
		}
	}

	/**
	 * 停止当前下载
	 */
	public void stopDown() {
		try {
			if (imgUrls == null || imgUrls.size() <= 0) {
				return;
			}
			// A request already in flight still calls back; with the queue empty it returns early
			// and starts nothing more.
			imgUrls.clear();
		} catch (Exception e) {
			Logger.e("network_stopDown:"+e.toString());
		}
	}

	/**
	 * 将InputStream转换成String
	 * 
	 * @param in
	 *            InputStream
	 * @return String，读取失败时返回null
	 * */
	private String read(InputStream in) {
		try {
			// Lines are rejoined with "\n", so CRLF input becomes LF and a trailing newline is
			// added; the caller trims it.
			InputStreamReader inputStreamReader = new InputStreamReader(in,"utf-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			reader.close();
			inputStreamReader.close();
			in.close();
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
