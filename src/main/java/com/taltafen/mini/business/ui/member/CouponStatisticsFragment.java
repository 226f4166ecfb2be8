/*
 * Shows one coupon's details and statistics, shares its link through WeChat, and lists who
 * received it. onAttach reads the coupon JSON from the host intent's "extra_data" into couponInfo
 * and shareUrl, and builds the adapter over recvRecords. initViews then fills the header text.
 * Each onShow or onResume that happens after the view exists starts QueryCouponDetailTask. Its
 * callback, on the UI thread, rebuilds recvRecords, recounts used coupons and writes the
 * statistics cells. The share dialog draws a QR code of shareUrl on a background thread and sends
 * webpage messages through the app's WeChat API.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarOrderItem;
import com.taltafen.mini.business.a.b.CouponRecvRecord;
import com.taltafen.mini.business.a.b.CouponShareInfo;
import com.taltafen.mini.business.a.b.CouponStatistics;
import com.taltafen.mini.business.request.QueryCouponDetailTask;
import com.taltafen.mini.business.ui.activity.CarInfoActivity;
import com.taltafen.mini.business.ui.activity.OrderDetailsActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.response.ResponseQueryCouponDetail;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.ImageSizeUtils;
import com.taltafen.mini.util.QrCodeUtils;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 查看优惠券统计数据
 */
public class CouponStatisticsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = CouponStatisticsFragment.class.getSimpleName();

    /**
     * context holds the application context, which is passed to the request task. activity is the
     * attached activity, used for dialogs, navigation and error handling.
     */
    private Context context;
    private Activity activity;

    private ActionBar actionBar;
    private ScrollView scrollView;
    private ListView listView;
    private CouponRecordAdapter adapter;
    private TextView titleView;
    private TextView contentView;
    private TextView priceView;

    /**
     * Parsed from the intent in onAttach; its used_count is overwritten by each successful detail
     * load.
     */
    private CouponStatistics couponInfo;
    private ResponseQueryCouponDetail couponDetail;

    /**
     * Backing list owned by the adapter; it is only changed in place (clear, addAll) so the
     * adapter keeps seeing the same list.
     */
    private List<ResponseQueryCouponDetail.RecvRecordListBean> recvRecords = new ArrayList<>();

    /**
     * Non-null while a detail request is pending, which turns repeated onShow calls into no-ops
     * until the callback clears it.
     */
    private QueryCouponDetailTask loader;

    /**
     * Taken only from the intent JSON; if it is empty, the share dialog shows a toast instead of
     * opening.
     */
    private String shareUrl;

    /**
     * The adapter is created only when the activity has an intent, and before any view exists, so
     * initViews can attach it directly.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();

        Intent intent = activity.getIntent();
        if (intent != null) {
            String json = intent.getStringExtra("extra_data");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                couponInfo = gson.fromJson(json, CouponStatistics.class);
                this.shareUrl = couponInfo.getShare_url();
            }
            adapter = new CouponRecordAdapter(getActivity(), recvRecords, R.layout.list_item_coupon_used_details_list);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * viewCreated and visible come from BaseFragment; if the fragment became visible before its
     * view existed, the load starts here instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_statistics_details, container, false);

        initViews(view);

        viewCreated = true;
        if (visible) {
            onShow();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that onShow calls made without a view do not start a load whose callback
        // would write into missing views.
        viewCreated = false;
        super.onDestroyView();
    }

    /**
     * Loads only once the view exists, because the callback fills scrollView cells and the
     * adapter's list.
     */
    @Override
    public void onShow() {
        super.onShow();

        if (viewCreated) {
            loadCouponDetail();
        }
    }

    /**
     * Reloads on every resume; while a request is pending, the loader check in loadCouponDetail
     * skips a second one.
     */
    @Override
    public void onResume() {
        super.onResume();
        onShow();
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View root) {
        actionBar = (ActionBar) root.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    // The reverse of the slide-in animation used when the details screens are
                    // opened from this list.
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });

        scrollView = (ScrollView) root.findViewById(R.id.scroll_view);

        // Both the action bar share button and the header view open the same share dialog.
        actionBar.addRightImageButton(R.drawable.ic_action_share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });

        listView = (ListView) root.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        TextView tv = (TextView) root.findViewById(R.id.list_empty_view);
        // The empty view stays visible until a load adds records to recvRecords.
        listView.setEmptyView(tv);
        listView.setAdapter(adapter);

        titleView = (TextView) root.findViewById(R.id.coupon_title);
        contentView = (TextView) root.findViewById(R.id.content);

        titleView.setText(couponInfo.getTitle());

        // Timestamps are multiplied by 1000L, which gives a long product (for example 1500000000
        // seconds becomes 1500000000000 ms). An empty card number is shown as all members.
        String content = String.format("目标会员：%s\n单券价值：￥%s\n有效日期：%s~%s",
                TextUtils.isEmpty(couponInfo.getCard_num()) ? "所有会员" : couponInfo.getCard_num(),
                CommonUtils.formatMoney(couponInfo.getPrice()),
                DateUtils.formatDateDash(couponInfo.getSend_timestamp() * 1000L),
                DateUtils.formatDateDash(couponInfo.getExpire_timestamp() * 1000L));

        contentView.setText(content);

        priceView = (TextView) root.findViewById(R.id.price);
        priceView.setText("￥" + CommonUtils.formatMoney(couponInfo.getOutput()));

        View iconView = root.findViewById(R.id.header);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
    }

    /**
     * Builds the share info from shareUrl and the coupon's title and send count, then shows the
     * dialog.
     */
    private void showShareDialog() {
        if (TextUtils.isEmpty(shareUrl)) {
            CommonUtils.showToast(getActivity(), "资源加载中...");
            return;
        }

        CouponShareInfo shareInfo = new CouponShareInfo();
        shareInfo.setShareUrl(shareUrl);
        shareInfo.setSendCount(couponInfo.getSend_count());
        shareInfo.setShareTitle(couponInfo.getTitle());

        ShareDialog shareDialog = new ShareDialog(activity, shareInfo);

        // The dialog is shown only while the activity is alive, since showing a dialog over a
        // finishing activity fails for lack of a window.
        if (getActivity() != null && !getActivity().isFinishing())
            shareDialog.show();
    }

    /**
     * Finds cells by position rather than by id. The scroll view's first child holds a row at
     * index 1, whose children at 0, 2, 4 and 6 are stat cells. In each cell, child 1 holds the
     * count and child 2 the rate, so any layout reorder breaks these casts.
     */
    private void fillStatistics() {
        ViewGroup root = (ViewGroup) scrollView.getChildAt(0);

        TextView tv = (TextView) ((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0)).getChildAt(1);
        tv.setText(String.valueOf(couponInfo.getSend_count()));

        tv = (TextView) ((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(2)).getChildAt(1);
        tv.setText(String.valueOf(couponInfo.getPv_count()));

        tv = (TextView) ((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(4)).getChildAt(1);
        tv.setText(String.valueOf(couponInfo.getRecv_count()));

        tv = (TextView) ((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(6)).getChildAt(1);
        tv.setText(String.valueOf(couponInfo.getUsed_count()));

        // A rate is written only when its divisor is non-zero; float division by zero would show
        // Infinity or NaN. For example, 30 views over 120 sent gives 25.0%.
        if (couponInfo.getSend_count() != 0) {
            tv = (TextView) ((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(2)).getChildAt(2);
            tv.setText(CommonUtils.formatDecimal(couponInfo.getPv_count() * 100.f / couponInfo.getSend_count(), 1) + "%");

            tv = (TextView) ((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(4)).getChildAt(2);
            tv.setText(CommonUtils.formatDecimal(couponInfo.getRecv_count() * 100.f / couponInfo.getSend_count(), 1) + "%");
        }

        if (couponInfo.getPv_count() != 0) {
        }

        // The used rate is relative to received, not sent: 3 used of 8 received gives 37.5%.
        if (couponInfo.getRecv_count() != 0) {
            tv = (TextView) ((ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(6)).getChildAt(2);
            tv.setText(CommonUtils.formatDecimal(couponInfo.getUsed_count() * 100.f / couponInfo.getRecv_count(), 1) + "%");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Creates at most one task at a time. The callback may arrive off the UI thread, so all view
     * work is posted with runOnUiThread.
     */
    private void loadCouponDetail() {
        if (loader == null) {
            loader = new QueryCouponDetailTask(context, new QueryCouponDetailTask.QueryCouponDetailCallback() {
                @Override
                public void onResult(final Result result, final ResponseQueryCouponDetail response) {
                    // Cleared before the detach check, so a later onShow can start a fresh request
                    // even when this result is dropped.
                    loader = null;

                    final Activity activity = getActivity();
                    if (activity == null || activity.isFinishing())
                        return;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only HTTP 200 counts as success; any other status is passed to
                            // handleError with the attached activity.
                            if (result.statusCode == HttpURLConnection.HTTP_OK) {
                                couponDetail = response;

                                List<ResponseQueryCouponDetail.RecvRecordListBean> recordsBean = response.getRecv_record_list();

                                // 优惠券使用记录
                                List records = new ArrayList<>();
                                // Counts records with a non-zero consume timestamp; for example, 5
                                // records with 2 consumed set used_count to 2, replacing the
                                // intent's value.
                                int consumeCount = 0;
                                for (ResponseQueryCouponDetail.RecvRecordListBean r : recordsBean) {
                                    CouponRecvRecord t = new CouponRecvRecord();
                                    t.setCar(r.getCar());
                                    t.setConsume_timestamp(r.getConsume_timestamp());
                                    if (t.getConsume_timestamp() != 0)
                                        consumeCount++;

                                    t.setRecv_timestamp(r.getRecv_timestamp());
                                    t.setSeqnum(r.getSeqnum());
                                    t.setOutput(r.getOutput());
                                    t.setOrder_stat(r.getOrder_stat());
                                    records.add(t);
                                }

                                // Must come before fillStatistics so the used count and used rate
                                // reflect the fresh records.
                                couponInfo.setUsed_count(consumeCount);

                                fillStatistics();

                                // Replaced in place and followed by notifyDataSetChanged, which
                                // the adapter needs to redraw.
                                recvRecords.clear();
                                recvRecords.addAll(records);

                                adapter.notifyDataSetChanged();
                            } else
                                result.handleError(CouponStatisticsFragment.this.activity);
                        }
                    });
                }

                @Override
                public void onStart() {
                }
            }, String.valueOf(couponInfo.getId()));
            loader.start();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // 未使用的跳转到车辆信息，已使用的跳转到订单详情
        if (recvRecords.get(position).getConsume_timestamp() == 0) {
            // Unused coupons open the car info screen, keyed only by plate number.
            Intent intent = new Intent(activity, CarInfoActivity.class);
            intent.putExtra("extra_car_plate", recvRecords.get(position).getCar().getPlatenum());
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        } else {
            Intent intent = new Intent(activity, OrderDetailsActivity.class);
            intent.putExtra("extra_order_seqnum", Long.valueOf(recvRecords.get(position).getSeqnum()));
            //把所需的数据传递到 OrderDetailsActivity
            Parcel dest = Parcel.obtain();
            dest.setDataPosition(0);//注意：一定要设置下parcel的初始位置

            // Only the order state and sequence number are carried in the marshalled item.
            CarOrderItem item = new CarOrderItem();
            item.stat = recvRecords.get(position).getOrder_stat();
            item.seqnum = Long.valueOf(recvRecords.get(position).getSeqnum());
            // The receiver reads "extra_data" as marshalled Parcel bytes, so it must unmarshal
            // with the same field order that writeToParcel uses.
            item.writeToParcel(dest);

            intent.putExtra("extra_data", dest.marshall());//注意：最后要执行欧parcel的marshall()函数
            // marshall has already produced the byte array, so the parcel goes back to the pool
            // before the activity starts.
            dest.recycle();
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        }
    }

    /**
     * Dialog showing a QR code of the share URL plus two buttons that send the URL to WeChat
     * moments (btn_left) or to a chat (btn_right).
     */
    private class ShareDialog extends Dialog implements View.OnClickListener {

        private final CouponShareInfo shareInfo;

        public ShareDialog(Context context, CouponShareInfo shareInfo) {
            super(context, R.style.BaseDialog);

            setContentView(R.layout.dialog_share_qr);
            setCanceledOnTouchOutside(true);

            this.shareInfo = shareInfo;

            final ImageView imageView = (ImageView) this.findViewById(R.id.img);

            // Posted so it runs after layout, when getWidth is measured. Height is set to the
            // width to make the image square, and the QR code is then generated at that size.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                    lp.width = imageView.getWidth();
                    lp.height = imageView.getWidth();
                    imageView.setLayoutParams(lp);

                    loadImageAsync(imageView, ShareDialog.this.shareInfo.getShareUrl());
                }
            });

            TextView title = (TextView) this.findViewById(R.id.title);
            title.setText("分享" + this.shareInfo.getShareTitle());

            RelativeLayout wxCircle = (RelativeLayout) this.findViewById(R.id.btn_left);
            RelativeLayout wx = (RelativeLayout) this.findViewById(R.id.btn_right);

            wxCircle.setOnClickListener(this);
            wx.setOnClickListener(this);
        }

        /**
         * Both buttons send a webpage message with the coupon icon as a PNG thumbnail. Moments
         * puts the shop name and the coupon count in the title; a chat keeps the shop name as the
         * title and the count as the description.
         */
        @Override
        public void onClick(View v) {
            if (v == null)
                return;

            WXWebpageObject web = null;
            WXMediaMessage msg = null;
            SendMessageToWX.Req req = null;

            switch (v.getId()) {
                case R.id.btn_left: // 朋友圈
                    web = new WXWebpageObject();
                    web.webpageUrl = shareInfo.getShareUrl();
                    msg = new WXMediaMessage(web);
                    // The shop name comes from SmartPrefs key "key_shop_name", with a fixed
                    // default when it is absent.
                    msg.title = SmartPrefs.getString2(getActivity(), "key_shop_name", "爱车店") + "-" + String.format("分享给你 %s 张优惠券，快来领取吧！", shareInfo.getSendCount());

                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.quan);
                    msg.thumbData = bitmapToPng(bmp);

                    req = new SendMessageToWX.Req();
                    // A null type gives the bare current-millisecond string as the request's
                    // transaction id.
                    req.transaction = buildTransactionId(null);
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;

                    InitApp.getWxApi().sendReq(req);
                    // The dialog closes right after the request is handed to the WeChat API,
                    // whatever sendReq returns.
                    dismiss();
                    break;
                case R.id.btn_right: // 微信
                    web = new WXWebpageObject();
                    web.webpageUrl = shareInfo.getShareUrl();
                    msg = new WXMediaMessage(web);
                    msg.title = SmartPrefs.getString2(getActivity(), "key_shop_name", "爱车店");
                    msg.description = String.format("分享给你 %s 张优惠券，快来领取吧！", shareInfo.getSendCount());

                    Bitmap bmp1 = BitmapFactory.decodeResource(getResources(), R.drawable.quan);

                    msg.thumbData = bitmapToPng(bmp1);

                    req = new SendMessageToWX.Req();
                    req.transaction = buildTransactionId(null);
                    req.message = msg;
                    req.scene = SendMessageToWX.Req.WXSceneSession;

                    InitApp.getWxApi().sendReq(req);
                    dismiss();
                    break;
            }
        }
    }

    /**
     * Returns null for a null bitmap. PNG is lossless, so the quality value 100 does not change
     * the output.
     */
    public static byte[] bitmapToPng(Bitmap src) {
        if (src == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] result = baos.toByteArray();
        return result;
    }

    /**
     * A null type yields only the millisecond time, for example "12345"; a type "img" yields
     * "img12345".
     */
    private String buildTransactionId(String type) {
        return type == null
                ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * Generates the QR bitmap on a new thread and posts it back to the view. The activity is
     * checked before generating, after generating and again on the UI thread, because the fragment
     * may detach meanwhile.
     */
    private void loadImageAsync(final ImageView imageView, final String url) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing())
                    return;

                // Relies on the square size set in the dialog's post, so the QR code matches the
                // displayed image.
                ImageSizeUtils.ImageSize imageSize = ImageSizeUtils.getImageSize(imageView);

                final Bitmap bitmap = QrCodeUtils.createQrCode(url, imageSize.width, imageSize.height);

                if (activity != null && !activity.isFinishing()) {
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            final Activity activity = getActivity();
                            if (activity == null || activity.isFinishing())
                                return;

                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }.start();
    }
}
