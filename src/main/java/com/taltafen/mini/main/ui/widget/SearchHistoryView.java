package com.taltafen.mini.main.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.taltafen.mini.R;
import com.taltafen.mini.StorageConfig;
import com.taltafen.mini.main.http.IdentifiedItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * A search history panel that lists keywords through SearchHistoryAdapter and keeps them in a file
 * picked by a store key. setStoreKey loads that file and gives the adapter its list; before that,
 * the adapter has no list and addKeyword has no effect. Every change (add, delete or clear all)
 * goes through updateHeaderFooter, which shows a header when the list is empty and a clear-all
 * footer when it has more than three entries, then refreshes the list. Only saveHistory writes the
 * list back to the file.
 */
public class SearchHistoryView extends LinearLayout implements AdapterView.OnItemClickListener {
    private static final String TAG = SearchHistoryView.class.getSimpleName();

    private Context context;
    private SearchHistoryAdapter historyAdapter;
    private ListView historyList;
    private KeywordClickListener keywordListener;
    /**
     * The key is formatted into the path handed to StorageConfig.buildFilePath, between
     * search_history and a trailing slash.
     */
    private String storeKey = "common";

    private View headerView;
    private View footerView;

    public interface KeywordClickListener {
        void onKeywordClick(String keyword);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions beyond the list, such as the footer row, give null here, so clicks on them are
        // ignored.
        IdentifiedItem item = historyAdapter.getItemAt(position);

        if (item != null && keywordListener != null) {
            keywordListener.onKeywordClick(item.content);
        }
    }

    public void setOnKeywordClickListener(KeywordClickListener listener) {
        this.keywordListener = listener;
    }


    public SearchHistoryView(Context context) {
        super(context);
        // initViews uses its parameter, while readHistory and showFooter use the field set on the
        // next line, so they can only run once construction is done.
        initViews(context, null);
        this.context = context;
    }

    public SearchHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
        this.context = context;
    }

    private void initViews(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_search_history, this);
        this.setClickable(true);
        this.historyAdapter = new SearchHistoryAdapter(context);
        this.historyAdapter.setDeleteListener(new SearchHistoryAdapter.DeleteListener() {
            @Override
            public void onDelete(IdentifiedItem identifiedItem) {
                // Deleting changes only the list in memory; the file is unchanged until
                // saveHistory.
                historyAdapter.removeItem(identifiedItem);
                updateHeaderFooter();
            }
        });

        this.historyList = (ListView) findViewById(R.id.history);
        this.historyList.setAdapter(historyAdapter);
        this.historyList.setOnItemClickListener(this);
    }

    public void setStoreKey(String storeKey) {
        this.storeKey = storeKey;
        // The adapter's list is replaced with one freshly read from the file, discarding any
        // unsaved changes made under the previous key.
        this.historyAdapter.setItems(readHistory());
        updateHeaderFooter();
    }

    public void addKeyword(String keyword) {
        IdentifiedItem item = new IdentifiedItem();
        // Only content is set, so the item's id keeps its default value.
        item.content = keyword;

        this.historyAdapter.addItem(item);

        updateHeaderFooter();
    }

    public void saveHistory() {
        writeHistory(this.historyAdapter.getItems());
    }

    private ArrayList<IdentifiedItem> readHistory() {
        ArrayList<IdentifiedItem> items = new ArrayList<IdentifiedItem>();
        String fileName = StorageConfig.buildFilePath(context,
                                                      String.format("/search_history/%s/", this.storeKey));
        File file = new File(fileName);
        FileInputStream fino = null;
        ObjectInputStream oino = null;
        // A missing file gives an empty list that is not null, so addKeyword works afterwards.
        if (file.exists()) {
            try {
                fino = new FileInputStream(file);
                oino = new ObjectInputStream(fino);

                // The file holds an int count followed by that many items, each read with
                // readFrom. This must mirror writeHistory's order.
                int count = oino.readInt();
                for (int i = 0; i < count; i++) {
                    IdentifiedItem item = new IdentifiedItem();
                    // If reading fails partway, the items added so far are kept. The item being
                    // read is dropped, since it is only added after readFrom returns.
                    item.readFrom(oino);
                    items.add(item);
                }
            } catch (Exception e) {
                // keep the items read so far
            } finally {
                try {
                    // Closing the object stream also closes the file stream under it, and closing
                    // that stream a second time has no effect.
                    if (oino != null) {
                        oino.close();
                    }

                    if (fino != null) {
                        fino.close();
                    }
                } catch (Exception e) {

                }
            }
        }

        return items;
    }

    private void writeHistory(ArrayList<IdentifiedItem> items) {
        String fileName = StorageConfig.buildFilePath(context,
                                                      String.format("/search_history/%s/", this.storeKey));
        File file = new File(fileName);
        File dir = file.getParentFile();

        // If the parent directory neither exists nor can be created, nothing is written.
        if (dir.exists() || dir.mkdirs()) {
            FileOutputStream fout = null;
            ObjectOutputStream oout = null;

            try {
                // Opening a FileOutputStream this way truncates the file, so the list written
                // replaces the old history completely.
                fout = new FileOutputStream(file);
                oout = new ObjectOutputStream(fout);

                // The count goes first, matching what readHistory expects to read.
                oout.writeInt(items.size());

                for (IdentifiedItem item : items) {
                    item.writeTo(oout);
                }
            } catch (Exception e) {
                // a failed write leaves the history unsaved
            } finally {
                try {
                    if (oout != null) {
                        oout.close();
                    }

                    if (fout != null) {
                        fout.close();
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    private void updateHeaderFooter() {
        // The header appears only when there are no entries.
        if (this.historyAdapter.getCount() == 0) {
            this.showHeader();
        }
        else {
            this.hideHeader();
        }

        // More than three entries shows the footer; for example, 4 entries show it and 3 do not.
        if (this.historyAdapter.getCount() > 3) {
            this.showFooter();
        }
        else {
            this.hideFooter();
        }

        // This refresh is what makes the list show the adapter's in-place changes.
        this.historyAdapter.notifyDataSetChanged();
    }

    private void showFooter() {
        // The footer-count check stops a second footer from being added while one is already
        // shown.
        if (this.historyList.getFooterViewsCount() == 0) {
            footerView =
                    LayoutInflater.from(context).inflate(R.layout.list_item_search_history_foot_bar,
                            null);
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){
                    // Clear all only empties the list in memory. The following update hides the
                    // footer and shows the header, since the count is now 0.
                    historyAdapter.clearItems();
                    updateHeaderFooter();
                }
            });
            historyList.addFooterView(footerView);
        }
    }

    private void hideFooter() {
        if (this.historyList.getFooterViewsCount() != 0) {
            // Removes the footer saved by showFooter; the next show inflates a new one.
            this.historyList.removeFooterView(footerView);
        }
    }

    private void showHeader() {
        // Like the footer, the header is added at most once and inflated again each time it is
        // shown.
        if (this.historyList.getHeaderViewsCount() == 0) {
            headerView =
                    LayoutInflater.from(context).inflate(R.layout.list_item_search_history_head_bar, null);
            historyList.addHeaderView(headerView);
        }
    }

    private void hideHeader() {
        if (this.historyList.getHeaderViewsCount() != 0) {
            this.historyList.removeHeaderView(headerView);
        }
    }
}
