/*
 * Static helpers used across the app: MD5 hashing to uppercase hex, APK installation through a
 * view intent, an HTTP probe for a Last-Modified date, Java-serialization file storage, and
 * number, size, toast, dialog and context utilities. Most methods swallow their failures and
 * return a sentinel (null, -1 or false), so callers must test the result rather than catch
 * exceptions. The MD5 methods chain md5Digest into toHex, the toast overloads all end in the
 * String-and-duration variant, and openApk builds its intent with buildInstallIntent.
 * isDoubleClick keeps a static timestamp between calls.
 */
package com.taltafen.mini.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.taltafen.mini.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.SyncFailedException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

@SuppressWarnings("deprecation")
public class CommonUtils {
    private final static String TAG = CommonUtils.class.getSimpleName();

    /**
     * Forces buffered data for the file down to storage with FileDescriptor.sync; append mode
     * leaves existing content intact, and a missing file is created empty if its directory exists.
     * Every failure, including on close, is ignored, so the caller cannot tell whether the sync
     * happened.
     */
    public static void syncFile(String fileName) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName, true);
            fos.getFD().sync();
        } catch (FileNotFoundException e) {
        } catch (SyncFailedException e) {
        } catch (IOException e) {
        } catch (RuntimeException e) {
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    private static int radix = 16;

    /**
     * 使用MD5算法对字符串进行Hash运算
     */
    public static String md5(String strValue) {
        // getBytes uses the platform default charset, so the same text can hash differently where
        // defaults differ; a null input gives null.
        return strValue == null ? null : toHex(md5Digest(strValue.getBytes()));
    }

    /**
     * 使用MD5算法对二进制数据进行Hash运算
     */
    public static String md5Hex(byte[] data) {
        return toHex(md5Digest(data));
    }

    /**
     * Returns null if the MD5 algorithm cannot be obtained, and toHex passes that null through.
     */
    public static byte[] md5Digest(byte[] data) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception ignored) {
        }
        byte[] digestBytes = null;
        if (digest != null) {
            digest.update(data);
            digestBytes = digest.digest();
        }
        return digestBytes;
    }

    public static String toHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        // Each byte becomes two uppercase hex digits, high nibble first, so 0x3A gives "3A";
        // masking before the shift works on an int and keeps negative bytes from sign-extending.
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (int i = 0; i < raw.length; i++) {
            hex.append("0123456789ABCDEF".charAt((raw[i] & 0xF0) >> 4)).append("0123456789ABCDEF".charAt((raw[i] & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * 安装应用程序
     *
     * @param activity
     * @param srcPath  安装包路径
     */
    public static void installApk(Activity activity, String srcPath) {
        // Any exception from ApkInstaller is only logged, so the caller gets no failure signal;
        // the activity parameter is not used.
        try {
            ApkInstaller.install(srcPath);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug("UpdateReceiver", e.getMessage());
        }
    }

    public static void openApk(Context context, String srcPath) {
        Intent intent;
        // Returns silently when the file is missing, and a failure to start the installer is
        // ignored too.
        File apkFile = new File(srcPath);
        if (apkFile.exists()) {
            intent = buildInstallIntent(apkFile, context, true);
        } else {
            return;
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    private static Intent buildInstallIntent(File apkFile, Context context, boolean isNewTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        Uri uri;
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(apkFile);
        } else {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, type);
        // addFlags is used rather than setFlags so the read grant set above survives on API 24 and
        // later.
        return isNewTask ? intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) : intent;
    }

    /**
     * Returns the server's Last-Modified time in epoch milliseconds, or -1 when the request
     * throws, the status is not 200, the header is absent or it cannot be parsed; the connection
     * manager is shut down on each of these paths.
     */
    public static long fetchLastModified(Context context, String url) {
        long lastModified = -1;

        HttpClient httpClient = NetUtils.createDefaultHttpClient(context);//向服务器发起一个请求
        HttpGet httpGet = new HttpGet(url);
        HttpResponse response = null;
        try {
            response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {//请求响应的状态不为OK时直接返回
                httpClient.getConnectionManager().shutdown();
                return lastModified;
            }
        } catch (Exception e) {
            httpClient.getConnectionManager().shutdown();
            return lastModified;
        }

        Header[] headers = response.getHeaders("Last-Modified");
        for (Header header : headers) {
            if (header.getName().equals("Last-Modified")) {
                // HTTP dates use English day and month names, so Locale.US keeps parsing
                // independent of the device language.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                try {
                    lastModified = sdf.parse(header.getValue()).getTime();
                } catch (Exception ignored) {
                }
                break;
            }
        }

        httpClient.getConnectionManager().shutdown();
        return lastModified;
    }

    /**
     * Returns null on any failure (missing file, I/O or class errors), which callers cannot tell
     * apart from a stored null.
     */
    public static Object readObject(String fileName) {
        Object o = null;
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(new File(fileName)));
            o = ois.readObject();
        } catch (Exception e) {
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception ignored) {

            }
        }

        return o;
    }

    /**
     * Overwrites the file with one serialized object; the object must be Serializable, and every
     * failure is dropped silently.
     */
    public static void writeObject(String fileName, Object object) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(new File(fileName)));
            oos.writeObject(object);
        } catch (Exception e) {
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * 将文件大小（byte）转化为KB MB显示出来
     *
     * @param fileByteSize
     * @return
     */
    public static String formatSize(long fileByteSize) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        String fileSizeString;
        if (fileByteSize == 0) {
            fileSizeString = "0KB";
        } else if (fileByteSize < 1024 * 1024) {
            fileSizeString = format.format(fileByteSize / 1024f) + "KB";
        } else {
            fileSizeString = format.format((fileByteSize / 1024f) / 1024f) + "MB";
        }
        return fileSizeString;
    }

    /**
     * 根据手机的分辨率将dp的单位 转成为px
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;// 屏幕密度
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * scale + 0.5f);
    }

    public static void showToast(final Context context, final int resId, final int duration) {
        showToast(context, context.getString(resId), duration);
    }

    public static void showToast(final Context context, final String text, final int duration) {
        // The application context keeps the toast from holding an Activity; the toast sits 120dp
        // above the bottom edge.
        Toast toast = Toast.makeText(context.getApplicationContext(), text, duration);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dpToPx(context, 120.f));
        toast.show();
    }

    public static void showToast(final Context context, final int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    public static void showToast(final Context context, final String text) {
        showToast(context, text, Toast.LENGTH_SHORT);
    }

    public static String formatMoney(double money) {
        // Locale.CHINA fixes a period as the decimal point on any device; 12.5 gives "12.50".
        return String.format(Locale.CHINA, "%.2f", money);
    }

    /**
     * Rounds to at most decimalPlaces fraction digits, drops trailing zeros and omits grouping:
     * (1234.5678, 2) gives "1234.57" and (2.0, 2) gives "2".
     */
    public static String formatDecimal(double srcNum, int decimalPlaces) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(decimalPlaces);
        nf.setGroupingUsed(false);
        return nf.format(srcNum);
    }

    /**
     * Parses from the start in the default locale and stops at the first unusable character, so
     * with grouping off "1,234" yields 1 where the decimal point is a period; ParseException is
     * thrown only when no number begins the string.
     */
    public static double parseNumber(String number) throws ParseException {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        return nf.parse(number).doubleValue();
    }

    /**
     * 对数字进行四舍五入，只保留两位
     *
     * @param number
     * @return
     */
    public static double roundTwo(double number) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below
        // that, rounds to 2.67 rather than 2.68.
        BigDecimal bd = new BigDecimal(number);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    public static String plateNumberOrDefault(Context context, String plateNumber) {
        if(TextUtils.isEmpty(plateNumber) || plateNumber.startsWith("T")) {
            return context.getString(R.string.auto_car_info_temp_plate_number);
        } else {
            return plateNumber;
        }
    }

    /**
     * The delimiter goes only between items: [a, b, c] with ", " gives "a, b, c", and an empty
     * list gives ""; the list itself must not be null.
     */
    public static String join(ArrayList<String> items, String delimiter) {
        if (items.size() == 0) {
            return "";
        }
        if (items.size() == 1) {
            return items.get(0);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            sb.append(items.get(i));
            if (i < items.size() - 1) {
                sb.append(delimiter);
            }
        }
        return sb.toString();
    }

    public static String join(ArrayList<String> items) {
        return join(items, " | ");
    }

    public static boolean isPhoneNumber(String number) {
        try {
            // Accepts exactly 11 digits starting with 1; a null number makes matcher throw, and
            // the catch turns that into false.
            Pattern pattern = Pattern.compile("^1\\d{10}$");
            Matcher matcher = pattern.matcher(number);
            if (matcher.matches()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    private static long lastClickTime;

    public static boolean isDoubleClick() {
        // The timestamp is refreshed on every call, even one reported as a double click, so
        // tapping faster than once a second keeps returning true; the first call returns false
        // because the field starts at zero.
        boolean doubleClick = System.currentTimeMillis() - lastClickTime < 1000;
        lastClickTime = System.currentTimeMillis();
        return doubleClick;
    }

    public static String getCacheDirPath(Context context) {
        String cachePath;
        // When getExternalCacheDir returns null in this branch, the method returns null, so
        // callers must handle null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null) {
                cachePath = cacheDir.getPath();
            } else {
                cachePath = null;
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }

    public static void showDialog(Dialog dialog) {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity appears; contexts that wrap
     * none, such as the application context, give null.
     */
    public static Activity findActivity(Context context){
        if (context instanceof Activity){
            return (Activity)context;
        }else if (context instanceof ContextWrapper){
            Context baseContext = ((ContextWrapper)context).getBaseContext();
            return findActivity(baseContext);
        }
        return null;
    }
}
