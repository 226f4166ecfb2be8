/*
 * Renders product cells with an image sized from the screen width, a title, a price and a score,
 * and passes taps on each cell's submit button to an ItemClickListener as a position.
 * DelegatingListAdapter calls convert once per item with a ViewHolder. The cell width is worked
 * out once in the constructor. Each submit button carries its position in its tag, so one shared
 * onClick serves every cell.
 */
package com.taltafen.mini.business.ui.member;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CheckableItem;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.ImageLoader;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class ProductGridAdapter extends DelegatingListAdapter<CheckableItem> implements View
        .OnClickListener {

    public interface ItemClickListener {
        void onSubmitClick(int position);
    }

    /**
     * Set once in the constructor and shared by every cell; each image takes half of it.
     */
    private final int cellWidth;
    private ItemClickListener callback;

    public ProductGridAdapter(Context context, List<CheckableItem> data, int
            itemLayoutRes, ItemClickListener callback) {
        super(context, data, itemLayoutRes);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int displayWidth = wm.getDefaultDisplay().getWidth();
        int padding = CommonUtils.dpToPx(context, 60.0F);
        // For example, a 1080px display with 60dp turned into 180px gives 900, so each image
        // becomes 450 wide and 300 high.
        cellWidth = displayWidth - padding;
        this.callback = callback;
    }

    @Override
    public void convert(ViewHolder holder, CheckableItem item) {
        SimpleDraweeView imageView = (SimpleDraweeView) holder.findView(R.id.image);
        // The image must sit inside a LinearLayout, or this cast fails.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams
                ();
        params.width = cellWidth / 2;
        // Gives a 3:2 width-to-height ratio using integer division, so a width of 451 yields 300.
        params.height = params.width * 2 / 3;
        imageView.setLayoutParams(params);

        // The target size is passed so the loader can resize to the cell rather than to the source
        // image.
        ImageLoader.loadResizedImage(Uri.parse(item.getImg_url()), imageView, params.width, params.height);
        TextView titleView = (TextView) holder.findView(R.id.name);
        TextView priceView = (TextView) holder.findView(R.id.price);
        TextView scoreView = (TextView) holder.findView(R.id.score);
        titleView.setText(item.getTitle());
        priceView.setText("价值 ￥" + CommonUtils.formatMoney(item.getPrice()));
        scoreView.setText(String.valueOf(item.getScore()));

        View submit = holder.findView(R.id.btn_submit);
        // Set on every bind, so a recycled button always carries the position of the item it now
        // shows.
        submit.setTag(Integer.valueOf(holder.getPosition()));
        submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Reads back the Integer tag set in convert; callback must have been given as non-null.
        callback.onSubmitClick((Integer) view.getTag());
    }

}
