/*
 * Implements the log callback by writing lines to a text file on external storage. The constructor
 * resolves the file path once and deletes the file if it was last modified more than two days
 * earlier. Each onLog call then puts a formatted time in front of the line and appends it to that
 * path, reporting failures only to the system log.
 */
package com.wellatec.log;

import android.os.Environment;
import android.util.Log;

import com.wellatec.file.FileUtils;
import com.wellatec.util.DateUtils;

import java.io.File;

/**
 * Appends each timestamped line to log.txt under the card's wellatec directory.
 */
public class RVMLogManager implements RVMBLELogService {
    private static String TAG = RVMLogManager.class.getName();

    /**
     * sd卡下的目录名
     */
    private final static String DIR_NAME = "wellatec";

    /**
     * log文件名
     */
    private final static String LOG_FILE_NAME = "log.txt";

    /**
     * Set only by init, when external storage is mounted; otherwise it stays null.
     */
    private String mLogPath;

    /**
     * 是否输出Log
     */
    private boolean isCanLogOutput = true;

    public RVMLogManager() {
        init();
    }

    private void init( ) {
        String sdroot = getSDPath( );
        if ( sdroot != null ) {
            mLogPath = sdroot + File.separator + DIR_NAME + File.separator
                    + LOG_FILE_NAME;

            File log = new File(mLogPath);
            long lastModified = log.lastModified();

            // The threshold is 2*24*60*60*1000 = 172,800,000 ms, or two days, which fits in an int
            // before the subtraction widens it to long.
            if (System.currentTimeMillis() - lastModified > 2 * 24 * 60 * 60 * 1000) {
                if (log.delete()) {
                    Log.e(TAG, "==========删除过期文件成功=======");
                } else {
                    Log.e(TAG, "==========删除过期文件失败=======");
                }
            }

        } else {
            Log.e( TAG , "SD卡不存在" );
        }

    }

    /**
     * 获取sd卡路径
     */
    private String getSDPath() {
        String result = null;

        // Returns null unless the state is mounted, which makes init skip building the path.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();
            result = sdDir.getPath();
        }

        return result;

    }

    @Override
    public void onLog(String log) {
        if (!isCanLogOutput) {
            return;
        }

        // Dividing by 1000 passes the formatter seconds rather than milliseconds.
        String time = DateUtils.formatTime(System.currentTimeMillis() / 1000);
        String aLog = time + log + "\n";

        // 写入到本地
        if (!FileUtils.appendToFile(mLogPath, aLog, true)) {
            Log.e( TAG , "=======写入LOG失败=======" );
        }
    }

}
