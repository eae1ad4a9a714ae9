/*
 * Keeps a persisted counter and timestamp in a lazily created singleton, both stored as decimal
 * text files in the UiUtil.getSdPath directory and loaded when the instance is built. getNetTime
 * raises the counter and, for the first count, stores the Date header of an HTTP response as the
 * timestamp. isLoadAd(Activity) allows loading while the count is at most MAX_COUNT. Above it,
 * isLoadAd returns false and starts compareTime, which resets the count once the network time is
 * more than 13 hours past the stored timestamp. Myapp.mContext must be set before the first get().
 */
package com.qualevio.telescope.ad;

import android.app.Activity;

import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.util.UiUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class AdCountControl {

    /**
     * Counts 0 through 10 allow loading; from 11 on, isLoadAd(Activity) returns false until a
     * reset.
     */
    public static final int MAX_COUNT = 10;
    private static AdCountControl adCountControl;
    private static final String fileNameCount = ".system_confl";
    private static final String fileNameDate = ".system_datfl";
    private int count = 0;
    private long date = 0;

    /**
     * Both reads keep the field defaults of 0 when a file is missing or unreadable.
     */
    private AdCountControl() {
        readCount();
        readDate();
    }

    public static AdCountControl get() {
        if (adCountControl == null) {
            adCountControl = new AdCountControl();
        }
        return adCountControl;
    }

    public int getCount() {
        return count;
    }

    /**
     * The in-memory count rises even when the write fails; the return value reports only the
     * write.
     */
    public boolean saveCount() {
        count++;
        return writeCount();
    }

    public boolean refreshCount() {
        count = 0;
        return writeCount();
    }

    /**
     * Overwrites the file with the count as text, returning true on success and false after an
     * IOException.
     */
    public boolean writeCount() {
        File file = new File(UiUtil.getSdPath(Myapp.mContext),
                fileNameCount);
        FileWriter fos = null;
        try {
            fos = new FileWriter(file);
            fos.write("" + count);
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null)
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return false;
    }

    /**
     * A missing file, an empty file (readLine gives null, so parseInt throws) or non-numeric text
     * all leave count at its current value.
     */
    public void readCount() {
        File file = new File(UiUtil.getSdPath(Myapp.mContext),
                fileNameCount);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String str = reader.readLine();
            count = Integer.parseInt(str);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    public long getDate() {
        return date;
    }

    public boolean writeDate(long tempDate) {
        date = tempDate;
        File file = new File(UiUtil.getSdPath(Myapp.mContext),
                fileNameDate);
        FileWriter fos = null;
        try {
            fos = new FileWriter(file);
            fos.write("" + date);
            fos.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null)
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return false;
    }

    public void readDate() {
        File file = new File(UiUtil.getSdPath(Myapp.mContext),
                fileNameDate);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String str = reader.readLine();
            date = Long.parseLong(str);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Each call past the limit starts another background time check, and the check's reset lands
     * later, so this call still returns false.
     */
    public boolean isLoadAd(Activity activity) {
        if (getCount() > MAX_COUNT) {
            compareTime(activity);
            return false;
        } else
            return true;
    }

    public void getNetTime(Activity activity) {
        get().saveCount();
        // After a reset to 0, the next call makes count 1 and records a fresh timestamp; calls 2
        // onward skip the request.
        if (count <= 1) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        URL url = new URL("http://www.baidu.com");
                        URLConnection uc = url.openConnection();
                        uc.connect();
                        // URLConnection returns 0 when the response has no Date header, and that 0
                        // would then be stored as the timestamp.
                        long ld = uc.getDate();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(ld);
                        final long time = calendar.getTimeInMillis();
                        // The timestamp is written on the UI thread, never on this worker thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AdCountControl.get().writeDate(time);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Fetches the current time from an HTTP response's Date header on a worker thread and compares
     * it on the UI thread, so the count is reset only asynchronously; network errors are printed
     * and nothing changes.
     */
    public void compareTime(Activity activity) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    URL url = new URL("http://www.baidu.com");
                    URLConnection uc = url.openConnection();
                    uc.connect();
                    long ld = uc.getDate();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(ld);
                    final long time = calendar.getTimeInMillis();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 13小时换一次
                            if (time - AdCountControl.get().getDate() > 13 * 60 * 60 * 1000) {
                                AdCountControl.get().refreshCount();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns true only when strictly more than 12 hours (43,200,000 ms) have passed since time by
     * the device clock; exactly 12 hours gives false.
     */
    public boolean isLoadAd(long time) {
        //加了12小时控制，12小时之内不显示广告
        if (System.currentTimeMillis() - time > 12 * 60 * 60 * 1000) {
            return true;
        } else
            return false;
    }
}
