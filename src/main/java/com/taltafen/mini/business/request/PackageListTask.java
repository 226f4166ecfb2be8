/*
 * Fetches the list of member packages and keeps a copy of it in a local file. run() first checks
 * for a network. When one is available, it reads the file and passes any cached packages to
 * onCached. It then posts an empty form, converts each package from the Gson response into a
 * PackageBean, and writes the new list back to the file before calling onResult. A caller
 * therefore sees onStart, then optionally onCached, then onResult, all on the worker thread.
 * readCache and writeCache share one path and one format: an int count followed by each item's
 * stream data.
 */
package com.taltafen.mini.business.request;

import android.content.Context;
import android.text.TextUtils;

import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.business.a.b.PackageBean;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.model.ItemsList;
import com.taltafen.mini.response.ResponseQueryPackageList;
import com.taltafen.mini.util.NetUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class PackageListTask extends Thread {

    private static final String TAG = PackageListTask.class.getSimpleName();

    private final Context context;
    private final Callback callback;

    public PackageListTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        super.run();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        if (callback != null) {
            callback.onStart();
            Result result = new Result();
            result.statusCode = -1;
            ArrayList<PackageBean> itemList = new ArrayList<>();

            // Without a network the task reports status 101 with an empty list, and it neither
            // reads nor writes the cache.
            if (!NetUtils.isNetworkAvailable(context)) {
                result.statusCode = 101;
                callback.onResult(result, itemList);
            } else {
                // Hand out the cached packages before the fresh list arrives
                ArrayList<PackageBean> cacheList = readCache();
                // onCached is skipped when the file is absent, empty or fails before its first
                // item, since readCache then returns an empty list.
                if (cacheList.size() > 0) {
                    callback.onCached(cacheList);
                }

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                String url = String.format("%s/member/api/%s/query_package_list/", StorageConfig.baseUrl, StorageConfig.apiVersion);
                String response = NetUtils.postForm(context, url, nameValuePairs);
                // An empty reply gives status 102 and leaves the cache file untouched.
                if (TextUtils.isEmpty(response)) {
                    result.statusCode = 102;
                    callback.onResult(result, itemList);
                } else {
                    try {
                        ResponseQueryPackageList responseQueryPackageList = new Gson().fromJson(response, ResponseQueryPackageList.class);
                        // The status is taken from the body before the loop, so it is reported
                        // as-is even when it is not a success code. Any exception afterwards,
                        // including a null package list, item list or package info, replaces it
                        // with -200.
                        result.statusCode = responseQueryPackageList.getStatus_code();
                        List<ResponseQueryPackageList.PackageListBean> packageList = responseQueryPackageList.getPackage_list();
                        for (ResponseQueryPackageList.PackageListBean packageListBean : packageList) {
                            PackageBean item = new PackageBean();
                            item.price = packageListBean.getPackage_info().getPrice();
                            item.name = packageListBean.getPackage_info().getName();
                            item.id = packageListBean.getPackage_info().getId();
                            ItemsList items = new ItemsList();
                            List<ItemsList.ItemsListBean> items_list = new ArrayList<>();
                            for (ResponseQueryPackageList.PackageListBean.PackageItemListBean it : packageListBean.getPackage_item_list()) {
                                ItemsList.ItemsListBean itemsListBean = new ItemsList.ItemsListBean();
                                itemsListBean.setName(it.getProject());
                                itemsListBean.setCount(it.getCount());
                                items_list.add(itemsListBean);
                            }
                            items.setItemsListBeen(items_list);
                            // Each package's items are flattened to project name and count and
                            // stored as a JSON string. For example, a package with two projects
                            // gets a two-element array in items.
                            item.items = new Gson().toJson(items.getItemsListBeen());
                            itemList.add(item);
                        }
                    } catch (Exception e) {
                        result.statusCode = -200;
                    }
                    // Runs after both parse outcomes. A failed parse therefore rewrites the file
                    // with the packages built before the failure, possibly none, and the next run
                    // then has nothing to send to onCached.
                    writeCache(itemList);
                    callback.onResult(result, itemList);
                }
            }
        }
    }

    /**
     * Returns an empty list when the file does not exist. If reading fails partway, the packages
     * read so far are returned.
     */
    private ArrayList<PackageBean> readCache() {
        ArrayList<PackageBean> itemList = new ArrayList<>();
        // Must match the path built in writeCache, since both methods use this one file.
        String filePath = StorageConfig.buildFilePath(context,
            "/customer/vip_package_list/");
        File file = new File(filePath);
        if (file.exists()) {
            ObjectInputStream in = null;
            FileInputStream in2 = null;
            try {
                in2 = new FileInputStream(file);
                in = new ObjectInputStream(in2);
                // Mirrors writeCache: an int count, then each item through readFromStream, which
                // must consume exactly what writeToStream wrote.
                int size = in.readInt();
                for (int i = 0; i < size; i++) {
                    PackageBean item = new PackageBean();
                    item.readFromStream(in);
                    itemList.add(item);
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (in2 != null) {
                        in2.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        return itemList;
    }

    /**
     * Replaces the whole file, because FileOutputStream truncates it before the count and items
     * are written. When the parent folder neither exists nor can be created, nothing is written
     * and no error reaches the caller.
     */
    private void writeCache(ArrayList<PackageBean> itemList) {
        String filePath = StorageConfig.buildFilePath(context,
            "/customer/vip_package_list/");
        File file = new File(filePath);
        File folder = file.getParentFile();
        if (folder.exists() || folder.mkdirs()) {
            ObjectOutputStream out = null;
            FileOutputStream out2 = null;
            try {
                out2 = new FileOutputStream(file);
                out = new ObjectOutputStream(out2);
                // The count goes first so readCache knows how many items to read back.
                out.writeInt(itemList.size());
                for (PackageBean item : itemList) {
                    item.writeToStream(out);
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (out2 != null) {
                        out2.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public interface Callback {
        public void onStart();

        public void onResult(Result result, ArrayList<PackageBean> itemList);

        /**
         * Receives the packages from the last write to the cache file; it is not called when that
         * list is empty.
         */
        public void onCached(ArrayList<PackageBean> itemList);
    }
}
