/*
 * Downloads wallpaper images group by group into per-group folders under the storage root and
 * prunes those folders to match the server's group list. update() runs a chain of guards and asks
 * Network for group info; the reply arrives in setReqMsg, which saves infos.txt and grouptable and
 * calls analysisInfo to queue each group's missing files. downloadImg hands the head group to
 * Network.reqImgs, each finished image comes back as a req_img message that records it in
 * subgrouptable and trims the folder, and setReqNextMsg advances the queue. isRun, wallppList, the
 * static num, isDowned and hasDown are shared across these callbacks, so they must keep this
 * order.
 */
package com.lantatix.bellandwallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import hz.dodo.FileUtil;
import hz.dodo.Logger;
import hz.dodo.PostLog;
import hz.dodo.StrUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WpDown implements Handler.Callback, Network.Callback {

    private Context mContext;
    private Network network;
    private FileUtil fileUtil;
    /**
     * Captured once at construction and read only by saveLog; the other methods fetch the storage
     * path again on each call.
     */
    private String sdpath;
    /**
     * Built with this object as its callback, so delayed message 0 is delivered to handleMessage
     * on the thread that created this instance.
     */
    private Handler handler;

    /**
     * Raw group-info text from the last accepted req_group_info reply; analysisInfo parses it.
     */
    private String wallpaperInfo;
    /**
     * Static, so one listener is shared by every instance and the last setUpdateCallback call
     * wins.
     */
    static UpdateCallback callback;
    /**
     * Download queue, one entry per group: [group id, image count, then the relative paths still
     * to fetch].
     */
    private List<List<String>> wallppList;
    /**
     * Same list object as the queue head, so removing from it also changes the entry still held in
     * wallppList.
     */
    private List<String> OneWallppList;
    private boolean hasDown = false;
    private boolean isRun = false;
    private boolean isDowned = true;
    /**
     * Static image count of the group being downloaded, kept as text; each req_img reply uses it
     * to trim that group's folder.
     */
    private static String num = null;

    public WpDown(Context context) {
        mContext = context;
        // Network reports back through the Network.Callback methods below, so replies land in
        // setReqMsg, setReqMsgError and setReqNextMsg.
        network = new Network(mContext, this);
        fileUtil = new FileUtil();
        sdpath = SDCards.getSDCardPath(mContext);
        handler = new Handler(this);
    }

    /**
     * isUpdate forces a run, bypassing the 24-hour gap and the wifi and mobile-data settings.
     * Nothing is returned; when all guards pass, the work continues asynchronously in setReqMsg.
     */
    public void update (boolean isUpdate) {
        try {

            // isRun keeps runs from overlapping. It is cleared when a run ends, fails or is
            // stopped, or by the one-hour message.
            if (isRun) {
                saveLog("正在下载状态下，返回");
                return;
            }
            isRun = true;
            // Message 0 clears isRun after one hour, so a run whose callbacks never arrive cannot
            // block later updates for good. An earlier run's message is dropped first.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 3600000);
            // Sent on every call that passes the isRun check, including calls that stop at the
            // later guards.
            mContext.sendBroadcast(new Intent("clear_update_time"));

            String sdpath = SDCards.getSDCardPath(mContext);
            if (sdpath == null || sdpath.length() <= 0) {
                isRun = false;
                return;
            }

            // A value of zero or less counts as no network; 1 is handled as wifi and anything
            // above 1 as mobile data.
            int apnType = ChangeService.getAPNType(mContext);
            if (apnType <= 0) {
                isRun = false;
                saveLog("无网络，返回");
                return;
            }

            long lastUp = 0;
            // The time is stored as millisecond text; newlines and a byte-order mark are stripped
            // before parsing, and unparsable text lands in the catch, which clears isRun.
            String lastStr = fileUtil.readPrivate(mContext, "updatetime");
            if (lastStr != null) {
                lastUp = Long.parseLong(ChangeService.getNoneBomStr(lastStr.replace("\n", "")));
            }
            long nowt = System.currentTimeMillis();
            /** 不强制更新，且时间差在24小时内，则不更新 */
            if (!isUpdate && !(nowt - lastUp > 1000 * 60 * 60 * 24 || lastUp - nowt > 1000 * 60 * 60 * 24)) {
                isRun = false;
                saveLog("修改时间没超过24小时，返回");
                return;
            }

            if (apnType == 1) {
                /** Wifi状态下，且不强制更新，且wifi没开启，则不更新 */
                if (!ChangeService.isWifiOpen(mContext) && !isUpdate) {
                    isRun = false;
                    saveLog("没有开启wifi下载，返回");
                    return;
                }
                // Only sends the request; isRun stays true until a callback, stopDown or message 0
                // clears it.
                network.getGroupInfo();
            } else if (apnType > 1) {
                /** 2、3G状态下，且不强制更新，且没开启23G下载，则不更新 */
                if (!ChangeService.isUpdate(mContext) && !isUpdate) {
                    isRun = false;
                    saveLog("没有开启23g下载，返回");
                    return;
                }
                network.getGroupInfo();
            }

        } catch (Exception e) {
            isRun = false;
            Logger.e("WallpaperDownTest_update:" + e.toString());
        }
    }

    /**
     * Walks the saved group list and prunes each group's folder; it does not touch isRun or the
     * download queue.
     */
    public void removeImg () {
        try {

            String info = fileUtil.readPrivate(mContext, "infos.txt");
            if (info != null) {
                info = ChangeService.getNoneBomStr(info.replace("\n", ""));
            }
            if (info == null || "".equals(info)) {
                return;
            }

            // Rows are split on '&' and fields on '_'. Example: "3_A_7,8,9" gives group "3" and a
            // list of three image ids.
            String[] wallpapers = info.split("&");

            for (int i = 0; i < wallpapers.length; i++) {
                // Each row has its own try, so a bad row is logged and the remaining rows are
                // still processed.
                try {

                    String[] tab = wallpapers[i].split("_");
                    if (tab.length < 3) {
                        continue;
                    }
                    /** 跳过ID为负数的分组 */
                    if (tab[0].matches("^-?\\d+$") && Integer.parseInt(tab[0]) < 0) {
                        continue;
                    }

                    // This local array shadows the static num; only its length is passed on.
                    String[] num = tab[2].split(",");

                    /** 删除此目录中不存在于分组表中的图片 */
                    removeWpNotInTxt(tab[0]);

                    /** 根据分组中的图片数量删除多余图片 */
                    removeWallpaper(tab[0], num.length + "");

                    removeSameImgName(tab[0]);
                } catch (Exception e) {
                    Logger.e("WallpaperDownTest_removeImg_for:" + e.toString());
                }
            }
        } catch (Exception e) {
            Logger.e("WallpaperDownTest_removeImg:" + e.toString());
        }
    }

    /**
     * rowId is the group currently shown to the user; it decides which groups are queued and which
     * goes first.
     */
    private void analysisInfo (String rowId) {
        try {
            saveLog("解析数据，分析要下载的壁纸");

            wallppList = new ArrayList<List<String>>();
            String sdpath = SDCards.getSDCardPath(mContext);
            String[] row = wallpaperInfo.split("&");
            for (int i = 0; i < row.length; i++) {
                String[] col = row[i].split("_");
                // Read again on each row, so a network change during parsing affects only the
                // later rows.
                int apnType = ChangeService.getAPNType(mContext);
                /** wifi或网络类型未知时分析全部分类，否则只分析当前分类 */
                if ((apnType < 0 || apnType == 1 || col[0].equals(rowId)) && isInside(sdpath + "/.dodo/wallpaper", col[0])) {
                    List<String> subList = new ArrayList<String>();
                    subList.add(col[0]);
                    // Rows with fewer than three fields are never added to the queue.
                    if (col.length >= 3) {
                        if (col[2] != null) {
                            col[2] = col[2].replace("\n", "");
                            col[2] = ChangeService.getNoneBomStr(col[2]);
                        }
                        String[] image = col[2].split(",");
                        // Each queue entry starts with the group id and the image count;
                        // downloadImg strips both before requesting.
                        subList.add(image.length + "");
                        File subtable = FileUtil.isExists(sdpath + "/.dodo/wallpaper/" + col[0] + "/subgrouptable");
                        // A missing table is seeded so later reads and appends find a file;
                        // negative groups get a fixed mapping text, others get "1,2,".
                        if (subtable == null) {
                            if (col[0].matches("^-?\\d+$") && Integer.parseInt(col[0]) < 0) {
                                fileUtil.write("1=com.beike.shenaibi,2=com.hema.livewallpaper.loveyou,3=com.hottrix.iBeerLive,4=com.anifree.anipet.aquarium,"
                                                + "5=com.china.guanggu.xingganmeitun,6=com.driftwood.wallpaper.starlight,7=com.apofiss.sakuravista,8=com.tohyopop.wallpaper.hippo",
                                        sdpath + "/.dodo/wallpaper/" + col[0] + "/subgrouptable");
                            } else
                                fileUtil.write("1,2,", sdpath + "/.dodo/wallpaper/" + col[0] + "/subgrouptable");
                        }
                        for (int j = 0; j < image.length; j++) {
                            try {
                                // For a negative group the whole image list is written as its
                                // table and the loop stops, so the entry holds only id and count
                                // and downloadImg skips it.
                                if (col[0].matches("^-?\\d+$") && Integer.parseInt(col[0]) < 0) {
                                    fileUtil.write(col[2], sdpath + "/.dodo/wallpaper/" + col[0] + "/subgrouptable");
                                    break;
                                }
                                // Ids whose file name would resolve outside the group folder are
                                // skipped and never requested.
                                if (!isInside(sdpath + "/.dodo/wallpaper/" + col[0], image[j] + ".ddg")) {
                                    continue;
                                }
                                // Server paths use .jpg while local files are .ddg. Example: group
                                // 5, image 12 with neither file present queues "5/12.jpg" and
                                // "5/12_s.jpg".
                                File f = FileUtil.isExists(sdpath + "/.dodo/wallpaper/" + col[0] + "/" + image[j] + ".ddg");
                                if (f == null) {
                                    subList.add(col[0] + "/" + image[j] + ".jpg");
                                }
                                File s = FileUtil.isExists(sdpath + "/.dodo/wallpaper/" + col[0] + "/" + image[j] + "_s.ddg");
                                if (s == null) {
                                    subList.add(col[0] + "/" + image[j] + "_s.jpg");
                                }
                            } catch (Exception e) {
                                Logger.e("WallpaperDownTest_analysisInfo_for2:" + e.toString());
                            }
                        }
                        wallppList.add(subList);
                    }
                }
            }

            /** 当前分类排到最前面先下载 */
            for (int i = 0; i < wallppList.size(); i++) {
                List<String> temp = wallppList.get(i);
                if (rowId.equals(temp.get(0))) {
                    wallppList.remove(i);
                    wallppList.add(0, temp);
                    break;
                }
            }

            // With nothing queued, downloadImg ends the run at once.
            if (wallppList != null) {
                saveLog("开始下载壁纸");
                // isDowned starts as true for each download pass. Any req_img error sets it false, so
                // updatetime is saved only when no image failed.
                isDowned = true;
                downloadImg(sdpath);
            }
        } catch (Exception e) {
            isRun = false;
            Logger.e("WallpaperDownTest_analysisInfo:" + e.toString());
        }
    }

    /**
     * Takes the head group, drops its id and count, stores the count in num and requests its
     * paths. A group with nothing missing is dropped and the method recurses, so the depth is at
     * most the number of groups.
     */
    private void downloadImg (String sdpath) {
        try {
            if (wallppList.size() > 0) {
                OneWallppList = wallppList.get(0);
                /** 获取到的id和size，移除 */
                OneWallppList.remove(0);
                num = OneWallppList.remove(0);
                if (OneWallppList.size() > 0) {
                    saveLog("此分类需要下载 " + OneWallppList.size() + "张壁纸");
                    // Asynchronous: each image returns as a req_img message and the finished group
                    // as setReqNextMsg, which removes this head and calls back in here.
                    network.reqImgs(OneWallppList);
                    hasDown = true;
                } else {
                    wallppList.remove(0);
                    downloadImg(sdpath);
                }
            } else {
                isRun = false;
                if (callback != null) {
                    callback.allDown();
                }

                if (isDowned) {
                    fileUtil.writePublic(mContext, "updatetime", System.currentTimeMillis() + "");
                    saveLog("下载全部成功，保存时间");
                    Logger.w("下载全部成功，保存时间");
                }
                /** 没有下载任何文件则不上报 */
                if (!hasDown) {
                    saveLog("没有要下载的壁纸");
                    return;
                }
                hasDown = false;
                saveLog("下载完成");
                // The one-shot timer runs the report off the calling thread about 10 ms later and
                // cancels itself first so its thread ends.
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        t.cancel();
                        try {
                            SharedPreferences sp = mContext.getSharedPreferences("comdodowallpaper", Context.MODE_PRIVATE);
                            long time = System.currentTimeMillis();
                            // down_last_time limits the report to one per 24 hours, no matter how
                            // many runs finish.
                            if (time - sp.getLong("down_last_time", 0) > 1000 * 60 * 60 * 24) {
                                String group = "";
                                String wpText = fileUtil.readPrivate(mContext, "wptext");
                                if (wpText != null) {
                                    wpText = ChangeService.getNoneBomStr(wpText.replace("\n", "").trim());
                                }
                                if (wpText != null && wpText.length() > 0) {
                                    // The group is the first "_&" field of wptext. Example:
                                    // "4_&..." gives group 4, so the query reads
                                    // "action=down&group=4&upwlp=1&channel=" followed by the
                                    // channel constant.
                                    String[] display = wpText.trim().split("_&");
                                    group = display[0];
                                }
                                StringBuilder sb = new StringBuilder();
                                sb.append("action=down&group=").append(group)
                                        .append("&upwlp=").append(ChangeService.isUpdate(mContext) ? 1 : 0)
                                        .append("&channel=").append(DR.CHANNEL);
                                PostLog postLog = new PostLog(null, mContext);
                                postLog.post(1, sb.toString(), "");
                                sp.edit().putLong("down_last_time", time).commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 10);
            }

        } catch (Exception e) {
            Logger.e("WallpaperDownTest_downloadImg:" + e.toString());
            isRun = false;
        }
    }

    /**
     * 根据分组中的图片数量删除文件夹下多余的文件
     *
     * @param rowId
     */
    private void removeWallpaper (String rowId, String num) {
        try {

            String sdpath = SDCards.getSDCardPath(mContext);
            if (!isInside(sdpath + "/.dodo/wallpaper", rowId)) {
                return;
            }

            String info = fileUtil.read(sdpath + "/.dodo/wallpaper/" + rowId + "/subgrouptable");
            if (info != null) {
                info = ChangeService.getNoneBomStr(info.replace("\n", ""));
            }
            if (info == null || info.length() < 1)
                return;
            // split drops the trailing empty field left by the "id," format, so "1,2," gives two
            // entries.
            String[] wallp = info.trim().split(",");
            List<String> wallpList = new ArrayList<String>();
            for (int j = 0; j < wallp.length; j++) {
                wallpList.add(wallp[j]);
            }
            /** 根据图片数量进行删除 */
            if (num.matches("^\\d+$")) {
                while (wallpList.size() > Integer.parseInt(num)) {
                    if (wallpList.size() <= 0)
                        break;
                    String fileName = "";
                    // infos.txt is read again on every pass; if it is empty the trimming stops
                    // early.
                    String infos = fileUtil.readPrivate(mContext, "infos.txt");
                    if (infos == null || infos.equals(""))
                        break;
                    infos = ChangeService.getNoneBomStr(infos.replace("\n", ""));
                    String[] row = infos.split("&");
                    String[] col = new String[0];
                    for (int j = 0; j < row.length; j++) {
                        if (row[j] == null || row[j].equals("")) {
                            continue;
                        }
                        String[] temp = row[j].split("_");
                        if (temp == null || temp.length < 3) {
                            continue;
                        }
                        // If a group id appears in more than one row, the last row's list is used.
                        if (rowId.equals(temp[0])) {
                            col = temp[2].split(",");
                        }
                    }

                    for (int m = 0; m < wallpList.size(); m++) {
                        fileName = wallpList.get(m);
                        boolean isNeeded = false;
                        for (int n = 0; n < col.length; n++) {
                            if (fileName.equals(col[n])) {
                                /** 如果此ID在分组表中，则不删除此ID */
                                isNeeded = true;
                                break;
                            }
                        }
                        // Stops at the first unlisted id. Example: table [1,2,7,8,9], num 3, list
                        // "7,8,9": pass one removes 1, pass two removes 2, leaving [7,8,9].
                        if (!isNeeded) {
                            break;
                        }
                    }

                    if (isInside(sdpath + "/.dodo/wallpaper/" + rowId, fileName + ".ddg")
                            && FileUtil.isExists(sdpath + "/.dodo/wallpaper/" + rowId + "/" + fileName + ".ddg") != null) {
                        FileUtil.delete(new File(sdpath + "/.dodo/wallpaper/" + rowId + "/" + fileName + ".ddg"));
                    }
                    if (isInside(sdpath + "/.dodo/wallpaper/" + rowId, fileName + "_s.ddg")
                            && FileUtil.isExists(sdpath + "/.dodo/wallpaper/" + rowId + "/" + fileName + "_s.ddg") != null) {
                        FileUtil.delete(new File(sdpath + "/.dodo/wallpaper/" + rowId + "/" + fileName + "_s.ddg"));
                    }

                    for (int m = 0; m < wallpList.size(); m++) {
                        if (wallpList.get(m).equals(fileName)) {
                            /** 删除 */
                            wallpList.remove(m);
                            m--;
                        }
                    }
                    String info1 = "";
                    for (int m = 0; m < wallpList.size(); m++) {
                        info1 = info1 + wallpList.get(m) + ",";
                    }
                    fileUtil.write(info1, sdpath + "/.dodo/wallpaper/" + rowId + "/subgrouptable");

                }
            }
        } catch (Exception e) {
            Logger.e("WallpaperDownTest_removeWallpaper:" + e.toString());
        }
    }

    /**
     * 删除目录中不在分组表中的图片
     *
     * @param rowId
     */
    private void removeWpNotInTxt (String rowId) {
        try {

            String sdpath = SDCards.getSDCardPath(mContext);
            if (!isInside(sdpath + "/.dodo/wallpaper", rowId)) {
                return;
            }

            String info = fileUtil.read(sdpath + "/.dodo/wallpaper/" + rowId + "/subgrouptable");
            if (info != null) {
                info = ChangeService.getNoneBomStr(info.replace("\n", ""));
            }
            if (info == null || info.length() < 1)
                return;
            String[] col = info.split(",");

            File dirf = new File(sdpath + "/.dodo/wallpaper/" + rowId);
            File[] fileList = dirf.listFiles();
            List<File> wpList = new ArrayList<File>();
            for (int i = 0; i < fileList.length; i++) {
                // Any name containing ".ddg" anywhere counts, not only names ending in it.
                if (fileList[i].isFile() && fileList[i].getName().indexOf(".ddg") != -1) {
                    wpList.add(fileList[i]);
                }
            }
            for (int i = 0; i < wpList.size(); i++) {
                try {
                    String[] wall = wpList.get(i).getName().substring(0, wpList.get(i).getName().indexOf(".")).split("_");
                    boolean equ = true;
                    for (int j = 0; j < col.length; j++) {
                        if (col[j].equals(wall[0])) {
                            /** 如果此ID在分组表中，则不删除此ID */
                            equ = false;
                            break;
                        }
                    }
                    if (equ) {
                        wpList.get(i).delete();
                    }
                } catch (Exception e) {
                    Logger.e("removeWpNotInTxt_for:" + e.toString());
                }
            }
        } catch (Exception e) {
            Logger.e("removeWpNotInTxt:" + e.toString());
        }
    }

    /**
     * Collapses repeated ids in the table, keeping each first copy, and rewrites it only when
     * something was dropped.
     */
    private void removeSameImgName (String rowId) {
        try {

            String sdpath = SDCards.getSDCardPath(mContext);
            if (!isInside(sdpath + "/.dodo/wallpaper", rowId)) {
                return;
            }

            String info = fileUtil.read(sdpath + "/.dodo" +
                    "/wallpaper/" + rowId + "/subgrouptable");
            if (info != null) {
                info = ChangeService.getNoneBomStr(info.replace("\n", ""));
            }
            if (info == null || info.length() < 1)
                return;
            String[] col = info.split(",");

            for (int i = 0; i < col.length; i++) {
                for (int j = i; j < col.length - 1; j++) {
                    // Later copies are blanked, and the filter below also drops fields that were
                    // already empty. Example: "3,5,3,7" becomes [3,5,"",7] and is rewritten as
                    // "3,5,7,".
                    if (col[i].equals(col[j + 1])) {
                        col[j + 1] = "";
                    }
                }
            }

            List<String> col1 = new ArrayList<String>();
            for (int i = 0; i < col.length; i++) {
                if (!col[i].equals("")) {
                    col1.add(col[i]);
                }
            }

            if (col1.size() < col.length) {
                String temp = "";
                for (int i = 0; i < col1.size(); i++) {
                    temp = temp + col1.get(i) + ",";
                }
                fileUtil.write(temp, sdpath + "/.dodo" +
                        "/wallpaper/" + rowId + "/subgrouptable");
            }
        } catch (Exception e) {
            Logger.e("removeSameImgName:" + e.toString());
        }
    }

    @Override
    public void setReqMsg (String msg, String data, String data2) {
        try {

            String sdpath = SDCards.getSDCardPath(mContext);
            if (sdpath == null || sdpath.length() <= 0) {
                return;
            }

            if ("req_group_info".equals(msg)) {

                // Replies without the expected marker or without any '&' end the run without
                // overwriting infos.txt.
                if (!data.contains("Qeek")) {
                    saveLog("请求文本不符合要求");
                    isRun = false;
                    return;
                }
                wallpaperInfo = data;
                if (!wallpaperInfo.contains("&")) {
                    isRun = false;
                    return;
                }
                // writePublic returns 0 on success; on failure the run ends without queuing
                // anything.
                if (fileUtil.writePublic(mContext, "infos.txt", wallpaperInfo) == 0) {
                    saveLog("最新壁纸信息保存完成");
                    String wpText = fileUtil.readPrivate(mContext, "wptext");
                    if (wpText != null) {
                        wpText = ChangeService.getNoneBomStr(wpText.replace("\n", "").trim());
                    }
                    if (wpText != null && wpText.length() > 0) {
                        String[] display = wpText.trim().split("_&");
                        String tabid = display[0];
                        // A saved current group of "0" is treated as group "1"; with no wptext the
                        // default group is used.
                        if ("0".equals(tabid)) {
                            tabid = "1";
                        }
                        analysisInfo(tabid);
                    } else {
                        analysisInfo(DR.DEFAULT_GROUP_ID);
                    }

                    // analysisInfo has already started downloads before grouptable is written.
                    // Only rows with exactly three fields are kept, written as "id_name&"; for
                    // example "5_A_11,12" gives "5_A&".
                    String[] info = wallpaperInfo.trim().split("&");

                    StringBuilder sb = new StringBuilder();
                    for (String string : info) {
                        String[] arr = string.split("_");
                        if (arr.length == 3) {
                            sb.append(arr[0] + "_" + arr[1] + "&");
                        }
                    }

                    fileUtil.writePublic(mContext, "grouptable", sb.toString());
                } else {
                    isRun = false;
                }
            } else if ("req_img".equals(msg)) {
                Logger.i("追加文件");
                // The path up to its first '.' is split on '/'. Example: "5/12_s.jpg" gives folder
                // "5" and name "12_s", and the id below is "12".
                String[] row = data2.substring(0, data2.indexOf(".")).split("/");
                if (!isInside(sdpath + "/.dodo/wallpaper", row[0])) {
                    return;
                }

                File subtable = FileUtil.isExists(sdpath + "/.dodo/wallpaper/" + row[0] + "/subgrouptable");
                if (subtable == null) {
                    fileUtil.write("1,2,", sdpath + "/.dodo/wallpaper/" + row[0] + "/subgrouptable");
                }

                String tabinfo = fileUtil.read(sdpath + "/.dodo/wallpaper/" + row[0] + "/subgrouptable");
                if (tabinfo != null) {
                    tabinfo = ChangeService.getNoneBomStr(tabinfo.replace("\n", ""));
                }
                String[] col = row[1].split("_");
                boolean isst = true;
                String[] tinfo = tabinfo.split(",");
                if (tinfo != null) {
                    for (int j = 0; j < tinfo.length; j++) {
                        if (tinfo[j].equals(col[0])) {
                            isst = false;
                        }
                    }
                }
                // The id is appended only once both its full and small files exist and it is not
                // already listed, so it is recorded when the second of the pair arrives.
                if (FileUtil.isExists(sdpath + "/.dodo/wallpaper/" + row[0] + "/" + col[0] + ".ddg") != null &&
                        FileUtil.isExists(sdpath + "/.dodo/wallpaper/" + row[0] + "/" + col[0] + "_s.ddg") != null
                        && isst) {
                    fileUtil.writeAppend(col[0] + ",", sdpath + "/.dodo/wallpaper/" + row[0] + "/subgrouptable");
                    // Trims with the count of the group being downloaded, held in the static num.
                    removeWallpaper(row[0], num);
                }
                // The listener hears about every image reply, including ones not recorded in the
                // table.
                if (callback != null)
                    callback.imgUpdate(data2);
            }
        } catch (Exception e) {
            Logger.e("WallpaperDownTest_setReqMsg:" + e.toString());
        }
    }

    @Override
    public void setReqMsgError (String error, String msg, String data, String data2) {
        try {
            saveLog("请求网络数据出错");
            if ("req_group_info".equals(msg)) {
                isRun = false;
            } else if ("req_img".equals(msg)) {
                isDowned = false;
            }
        } catch (Exception e) {
            Logger.e("WallpaperDownTest_setReqMsgError:" + e.toString());
        }
    }

    @Override
    public void setReqNextMsg (String msg, String data, String data2) {
        /** 下载完当前分类，进行下一个 */
        try {
            if ("req_img".equals(msg)) {
                Logger.w("请求一个分类");
                if (wallppList.size() > 0) {
                    wallppList.remove(0);
                    downloadImg(SDCards.getSDCardPath(mContext));
                }
            }
        } catch (Exception e) {
            isRun = false;
            Logger.e("WallpaperDownTest_setReqNextMsg:" + e.toString());
        }
    }

    /**
     * Replaces the single static listener used by all instances.
     */
    public static void setUpdateCallback (UpdateCallback uc) {
        callback = uc;
    }

    /**
     * True only when child resolves strictly below dir after canonicalisation. Example: "../x" or
     * "" resolves to dir or above and gives false, as does any IOException.
     */
    private static boolean isInside (String dir, String child) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, child).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clearing the queue first means later callbacks find no group to advance to; clearing isRun
     * lets the next update start at once.
     */
    public void stopDown () {
        try {
            if (wallppList != null && wallppList.size() > 0) {
                wallppList.clear();
            }
            network.stopDown();
            isRun = false;
        } catch (Exception e) {
            Logger.e("stopDown:" + e.toString());
        }
    }

    /**
     * imgUpdate receives the relative path of each image reply; allDown fires when the queue
     * empties.
     */
    interface UpdateCallback {
        public void imgUpdate (String imgId);

        public void allDown ();
    }

    /**
     * Writes only for one channel value, appending a timestamped line to log.txt in the wallpaper
     * folder under the path captured at construction.
     */
    public void saveLog (String info) {
        if (DR.CHANNEL.equals("C99")) {
            fileUtil.writeAppend(StrUtil.formatTime2(System.currentTimeMillis()) + " : " + info + "\n",
                    sdpath + "/.dodo/wallpaper/" + "log.txt");
            Logger.i(StrUtil.formatTime2(System.currentTimeMillis()) + " : " + info);
        }
    }

    @Override
    public boolean handleMessage (Message msg) {
        if (msg.what == 0) {
            isRun = false;
            Logger.w("重置下载状态");
        }
        return false;
    }
}
