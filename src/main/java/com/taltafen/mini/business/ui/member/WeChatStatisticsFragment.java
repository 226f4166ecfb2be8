/*
 * A statistics screen for members' WeChat binding. Each time it is shown or resumed it runs
 * WeChatMemberListTask and copies the returned members into CouponBody rows for the list. It then
 * writes a total, bound and unbound summary and draws a two-slice percentage pie chart. The same
 * response provides the QR image URL: the action bar "二维码" item opens QrCodeDialog, which
 * downloads the image on a background thread, shows it and can save it to the gallery. Tapping a
 * row opens VipDetailFragment for that member's card number. The state shared between these paths
 * is members (the adapter's backing list), wechatQrUrl (set by the query) and qrBitmap (filled by
 * the download and then reused by later dialogs).
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CouponBody;
import com.taltafen.mini.business.a.b.CouponShareInfo;
import com.taltafen.mini.business.a.b.MemberBindInfo;
import com.taltafen.mini.business.request.WeChatMemberListTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.response.ResponseQueryWeChatMemberList;
import com.taltafen.mini.response.ResponseQueryWeChatMemberList.MemberListBean;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateRangeUtil;
import com.taltafen.mini.util.ImageSaver;
import com.taltafen.mini.util.ImageSizeUtils;
import com.taltafen.mini.util.ImageSizeUtils.ImageSize;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WeChatStatisticsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = WeChatStatisticsFragment.class.getSimpleName();

    private Context appContext;
    private Activity activity;
    private ListView listView;
    private ImageButton refreshButton;
    private GiftCouponAdapter adapter;
    private WeChatMemberListTask memberQueryTask;

    /**
     * The adapter's backing list. It is refilled in place with clear and addAll so the adapter
     * keeps the same reference.
     */
    private List<CouponBody> members = new ArrayList<>();
    private TextView summaryText;
    private PieChart pieChart;
    /**
     * Stays null until a query succeeds. Until then the QR item only shows a loading toast.
     */
    private String wechatQrUrl = null;
    /**
     * Written by the download thread in loadQrImage and read by the dialog's save button. Once it
     * is set, later dialogs reuse it without downloading again.
     */
    private Bitmap qrBitmap = null;
    //微信状态统计
    private String[] bindStatusLabels = {"绑定", "未绑定"};

    /**
     * Task callbacks post through this handler before touching views, the animation or the
     * adapter.
     */
    private Handler handler = new Handler();

    public long rangeStart, rangeEnd;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.activity = activity;
        appContext = activity.getApplicationContext();

        adapter = new GiftCouponAdapter(this.getActivity(), members, R.layout.list_item_we_chat_bind_member);
        // The time range comes from DateRangeUtil when the fragment attaches.
        rangeStart = DateRangeUtil.getStartTime();
        rangeEnd = DateRangeUtil.getEndTime();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_we_chat_statistics, container, false);
        initViews(view);
        viewCreated = true;
        // Same deferred-show rule as elsewhere: if the fragment is already visible when its view
        // is built, the query starts now.
        if (visible) {
            onShow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            // Together with onResume calling onShow, the list is queried again on every show and
            // every resume.
            loadMemberList();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void initViews(View view)
    {
        ActionBar actionBar = (ActionBar) view.findViewById(R.id.action_bar);
        actionBar.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
        });

        refreshButton = actionBar.addRightImageButton(R.drawable.ic_action_refresh, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMemberList();
            }
        });
        // The refresh button is hidden but still exists, so the task callbacks can start and stop
        // its spin animation.
        refreshButton.setVisibility(View.GONE);
        //添加二维码
        actionBar.addRightTextItem("二维码", new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (TextUtils.isEmpty(wechatQrUrl)) {
                    CommonUtils.showToast(getActivity(), "资源加载中...");
                } else {
                    CouponShareInfo data = new CouponShareInfo();
                    data.setShareUrl(wechatQrUrl);
                    QrCodeDialog dialog = new QrCodeDialog(activity, data);
                    // The dialog is shown only while the host activity is alive and not finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        dialog.show();
                    }
                }
            }
        });
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        final TextView emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

        final RelativeLayout chartLayout = (RelativeLayout) view.findViewById(R.id.chart_rl);
        pieChart = (PieChart) view.findViewById(R.id.act_pie_pieChart);
        // Posted so it runs after layout. The chart container becomes a square half the screen
        // width and is first drawn at 0/100, with the whole pie in the unbound slice.
        chartLayout.post(new Runnable() {
            @Override
            public void run()
            {
                WindowManager wm = (WindowManager) getActivity()
                        .getSystemService(Context.WINDOW_SERVICE);
                int screenWidth = wm.getDefaultDisplay().getWidth();
                ViewGroup.LayoutParams layoutParams = chartLayout.getLayoutParams();
                layoutParams.width = screenWidth / 2;
                layoutParams.height = layoutParams.width;
                chartLayout.setLayoutParams(layoutParams);
                updatePieChart(new float[] {0, 100});
            }
        });
        summaryText = (TextView) view.findViewById(R.id.description);
    }

    /**
     * Draws two slices from data[0] (bound) and data[1] (unbound), which are already percentages.
     * Index i pairs bindStatusLabels[i] with the i-th colour: chart_used for bound and
     * chart_un_used for unbound. data must hold at least two values.
     */
    private void updatePieChart(float[] data)
    {
        pieChart.setDescription("");
        pieChart.setCenterTextSize(10);
        pieChart.setTransparentCircleRadius(42);
        pieChart.setHoleRadius(40);
        Legend legend = pieChart.getLegend();
        legend.setEnabled(false);

        //xVals用来表示每个饼块上的内容
        ArrayList<String> xVals = new ArrayList<>();
        //yVals用来表示封装每个饼块的实际数据
        ArrayList<Entry> yVals = new ArrayList<>();
        for (int i = 0; i < 2; i++)
        {
            xVals.add(i, bindStatusLabels[i]);
            yVals.add(new Entry(data[i], i));
        }

        PieDataSet pieDataSet = new PieDataSet(yVals, "");
        pieDataSet.setValueTextSize(10);
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(InitApp.getAppContext(), R.color.chart_used));
        colors.add(ContextCompat.getColor(InitApp.getAppContext(), R.color.chart_un_used));
        pieDataSet.setColors(colors);
        // 创建数据集
        PieData pieData = new PieData(xVals, pieDataSet);
        // 动态设置label的值的相关信息
        pieData.setValueFormatter(new PercentFormatter());
        pieData.setValueTextColor(Color.WHITE);

        pieChart.setData(pieData);
        pieChart.invalidate();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        onShow();
    }

    private void loadMemberList()
    {
        // A task is in flight while memberQueryTask is non-null, so a call made during a query
        // does nothing. onResult clears the field so the next call can start a new query.
        if (memberQueryTask == null) {
            memberQueryTask = new WeChatMemberListTask(appContext, new WeChatMemberListTask.Callback()
            {
                @Override
                public void onStart()
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (refreshButton != null) {
                                refreshButton
                                        .startAnimation(AnimationUtils.loadAnimation(appContext, R.anim.rotate_circle));
                            }
                        }
                    });
                }

                @Override
                public void onResult(final Result result, final ResponseQueryWeChatMemberList response) {
                    // The field is cleared before the UI work is posted, so a refresh can start
                    // while the previous result is still being applied.
                    memberQueryTask = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (refreshButton != null) {
                                refreshButton.clearAnimation();
                            }

                            if (result.statusCode == 200) {
                                // Each MemberListBean is copied field by field into a CouponBody,
                                // the row type that GiftCouponAdapter shows.
                                List<CouponBody> beans = new ArrayList<>();
                                List<MemberListBean> list = response.getMember_list();
                                for (MemberListBean bean : list) {
                                    CouponBody entity = new CouponBody();
                                    entity.setRemark(bean.getRemark());
                                    entity.setBind_wechat(bean.getBind_wechat());
                                    entity.setCard_num(bean.getCard_num());
                                    entity.setCategory(bean.getCategory());
                                    entity.setName(bean.getName());
                                    entity.setPhonenum(bean.getPhonenum());
                                    entity.setRemaining(bean.getRemaining());
                                    entity.setTimestamp(bean.getTimestamp());
                                    beans.add(entity);
                                }
                                members.clear();
                                members.addAll(beans);
                                adapter.notifyDataSetChanged();

                                //会员总计
                                int count = response.getTotal_count();
                                // The returned list length is counted as the bound members and the
                                // rest of total_count as unbound. For example, a total of 8 with 6
                                // listed gives 2 unbound.
                                int bindCount = list.size();
                                int unCount = count - bindCount;
                                summaryText.setText(String.format("会员总计：%s\n已绑定：%s\n未绑定：%s", count, bindCount, unCount));
                                // With a total of 0, the chart is not updated, which also avoids
                                // dividing by zero.
                                if (count > 0) {
                                    //除数是饼状图所有项目数据总和 被除数是每项所占比率对应的数值
                                    BigDecimal bindBG = new BigDecimal((float)bindCount * 100 / (float)count);
                                    BigDecimal ratioBD = bindBG.setScale(1, BigDecimal.ROUND_HALF_UP);
                                    double bind = ratioBD.doubleValue();
                                    double unBind = 100 - bind;
                                    updatePieChart(new float[] {(float) bind, (float) unBind});
                                }

                                // The QR URL is only replaced after a successful response.
                                wechatQrUrl = response.getWechat_qr();
                            } else {
                                // Result.handleError is handed the activity to report a non-200
                                // status.
                                result.handleError(activity);
                            }
                        }
                    });
                }
            });
            memberQueryTask.start();
        }
    }

    /**
     * A dialog that shows the member QR image from qrData's share URL. It cannot be dismissed by
     * tapping outside. After layout the image view is made square at its measured width before
     * loadQrImage fills it. The left button saves the cached qrBitmap to the gallery and closes
     * the dialog, and the right button just closes it.
     */
    private class QrCodeDialog extends Dialog implements View.OnClickListener
    {
        private final CouponShareInfo qrData;

        public QrCodeDialog(Context context, CouponShareInfo data)
        {
            super(context, R.style.BaseDialog);
            setContentView(R.layout.dialog_qr);
            setCanceledOnTouchOutside(false);

            this.qrData = data;

            final ImageView qrImage = (ImageView) findViewById(R.id.img);
            qrImage.post(new Runnable()
            {

                @Override
                public void run()
                {

                    ViewGroup.LayoutParams layoutParams = qrImage.getLayoutParams();
                    layoutParams.width = qrImage.getWidth();
                    layoutParams.height = qrImage.getWidth();
                    qrImage.setLayoutParams(layoutParams);

                    loadQrImage(qrImage, qrData.getShareUrl());
                }
            });


            findViewById(R.id.btn_left).setOnClickListener(this);
            findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {

            if (v != null) {
                switch (v.getId()) {
                    case R.id.btn_left:
                        // Before the download finishes, qrBitmap is null, so the save button does
                        // nothing and the dialog stays open.
                        if (qrBitmap != null) {
                            ImageSaver.saveBitmap(getActivity(), qrBitmap);
                            CommonUtils.showToast(getActivity(), "已保存到系统相册");
                            dismiss();
                        }
                        break;
                    case R.id.btn_right:
                        dismiss();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs off the main thread. The image is downloaded only when qrBitmap is still null, sized to
     * the image view's target size. The result is posted back to the view and set only if the host
     * activity is still alive at each check.
     */
    private void loadQrImage(final ImageView imageView, final String qrUrl)
    {

        new Thread() {

            @Override
            public void run() {
                super.run();

                Activity context = getActivity();
                if (context != null && !context.isFinishing()) {

                    // The target size is read from the image view so the download can be decoded
                    // at a reduced sample size.
                    ImageSize imageSize = ImageSizeUtils.getImageSize(imageView);
                    qrBitmap = qrBitmap == null
                            ? downloadQrBitmap(imageSize, qrUrl) : qrBitmap;


                    if (context != null && !context.isFinishing()) {
                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                Activity context = getActivity();
                                if (context != null && !context.isFinishing()) {
                                    imageView.setImageBitmap(qrBitmap);
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Passes the tapped member's card number to VipDetailFragment, hosted by
        // SmartFragmentActivity, as raw Parcel bytes under "extra_data" in the layout written by
        // MemberBindInfo.writeToParcel.
        MemberBindInfo object = new MemberBindInfo();
        CouponBody entity = members.get(position);
        object.cardNum = entity.getCard_num();
        // The parcel is filled, rewound and marshalled into bytes before it is recycled.
        Parcel parcel = Parcel.obtain();
        object.writeToParcel(parcel);
        parcel.setDataPosition(0);
        Intent intent = new Intent(getActivity(), SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name", VipDetailFragment.class.getName());
        intent.putExtra("extra_data", parcel.marshall());
        parcel.recycle();
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * Decodes the image at url in two passes, first reading only its bounds to choose inSampleSize
     * and then decoding the pixels. It returns null for an empty URL, a non-200 response or an
     * IOException.
     */
    public static Bitmap downloadQrBitmap(ImageSize targetSize, String url)
    {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(url)) {

            HttpURLConnection connection = null, connection2 = null;
            InputStream inputStream = null;

            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    inputStream = new BufferedInputStream(connection.getInputStream());
                    // The mark covers the response's content length so reset can rewind to the
                    // start after the bounds pass. If the bounds pass reads past that limit, the
                    // mark is lost and reset throws.
                    inputStream.mark(connection.getContentLength());
                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, decodeOptions);

                    ImageSize sourceSize = new ImageSize();
                    sourceSize.width = decodeOptions.outWidth;
                    sourceSize.height = decodeOptions.outHeight;
                    // The sample size comes from comparing the image's real width and height with
                    // the target size.
                    int inSampleSize = ImageSizeUtils.calculateInSampleSize(sourceSize, targetSize);

                    decodeOptions.inSampleSize = inSampleSize;
                    decodeOptions.inJustDecodeBounds = false;
                    try {
                        inputStream.reset();
                    } catch (IOException e) {
                        // the mark was lost, so the image is fetched again
                        connection2 = (HttpURLConnection) new URL(url).openConnection();
                        responseCode = connection2.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            inputStream = connection2.getInputStream();
                        }
                    }
                    bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
                }

            } catch (IOException ignored) {
                bitmap = null;
            } finally {

                // Both connections are disconnected if they were opened, and the last assigned
                // stream is closed.
                if (connection != null) {
                    connection.disconnect();
                }
                if (connection2 != null) {
                    connection2.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        return bitmap;
    }
}
