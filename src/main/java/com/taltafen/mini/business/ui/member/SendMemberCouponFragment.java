/*
 * Runs a screen for sending a coupon: the user enters a title, amount, count and expiry date,
 * picks all members or one member, and submits it to a server task. On success the form is reset
 * and a dialog shows a QR code of the returned share link, with buttons that share it to WeChat
 * chat or timeline. onAttach reads an optional preselected member from the launching intent and
 * sets a default expiry, and bindViews then puts those values on screen. The fields cardNum and
 * allVip carry the recipient choice between the radio group, the member picker result and
 * submission. Each task field stays non-null while its request runs, so a repeated load or send is
 * ignored until the callback clears it.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltafen.mini.InitApp;
import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CouponBody;
import com.taltafen.mini.business.a.b.CouponShareInfo;
import com.taltafen.mini.business.a.b.MemberInfo2;
import com.taltafen.mini.business.request.SendCouponTask;
import com.taltafen.mini.business.request.WeChatMemberListTask;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.prefs.SmartPrefs;
import com.taltafen.mini.response.ResponseQueryWeChatMemberList;
import com.taltafen.mini.response.ResponseSendCoupon;
import com.taltafen.mini.util.CommonUtils;
import com.taltafen.mini.util.DateUtils;
import com.taltafen.mini.util.ImageSizeUtils;
import com.taltafen.mini.util.QrCodeUtils;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SendMemberCouponFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, DatePickerDialog.OnDateSetListener {
   private static final String TAG = SendMemberCouponFragment.class.getSimpleName();
   private Context context;
   private Activity activity;
   private TextView expireDateView;
   /**
    * Holds the chosen expiry as epoch milliseconds. The date picker reads it and writes it, the
    * label shows it, and submit converts it with DateUtils.formatDate.
    */
   private long expireMillis;
   private WeChatMemberListTask memberListTask;
   private SendCouponTask sendTask;
   /**
    * An empty string means no single member is chosen. The preselected member, the picker result
    * and the all-members choice all write this field, and sendCoupon sends whatever it holds when
    * called.
    */
   private String cardNum = "";
   /**
    * Changed only by onCheckedChanged and by the reset after a successful send. Checking the radio
    * group in bindViews happens before the listener is attached, so that check leaves this field
    * untouched.
    */
   private  boolean allVip = true;
   /**
    * Parsed from the intent's JSON extra and used only by bindViews to preselect the single-member
    * mode and fill the selector text.
    */
   private CouponBody selectedVip = null;
   private EditText titleInput;
   private EditText priceInput;
   private EditText countInput;
   private View vipListView;
   private RadioGroup modelGroup;
   private TextView vipSelector;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity.getApplicationContext();
     //  是否有预先选中的会员
        String selectedvip = activity.getIntent().getStringExtra("extra_data");
          if(!TextUtils.isEmpty(selectedvip)){
              Gson gson = new Gson();
              selectedVip = gson.fromJson(selectedvip,CouponBody.class);
              cardNum = selectedVip.getCard_num();
          }
        // Adding one month clamps to the end of a shorter month: a start on the 31st before a
        // 30-day month yields the 30th. The time of day is kept.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        //默认为带后一个月
        calendar.add(Calendar.MONTH,1);
        expireMillis = calendar.getTimeInMillis();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_member_coupon, container, false);
        bindViews(rootView);
        // If the fragment is already flagged visible when the view is created, onShow is called
        // here, because the member-count label it fills only exists now.
        viewCreated = true;
        if (visible) {
            onShow();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag first stops onShow from loading the list into views that have been
        // destroyed.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if (viewCreated) {
            // Loading waits for the view, since the result is written into the radio group.
            loadMemberList();
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void bindViews(View rootView) {
        ActionBar actionBar = (ActionBar) rootView.findViewById(R.id.action_bar);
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
        //选择某个会员
        vipListView = rootView.findViewById(R.id.vip_list);
        vipSelector = (TextView) rootView.findViewById(R.id.vip);
        vipSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the member list with action 2 under request code 10, and onActivityResult
                // reads the chosen member back under that same code.
                Intent intent = new Intent(getActivity(),SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name",VipBindListFragment.class.getName());
                intent.putExtra("extra_action", 2);
                startActivityForResult(intent, 10);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
        vipListView.setOnClickListener(this);
        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);
        titleInput = (EditText) rootView.findViewById(R.id.coupon_title);
        priceInput = (EditText) rootView.findViewById(R.id.price);
        countInput = (EditText) rootView.findViewById(R.id.count);
        expireDateView = (TextView) rootView.findViewById(R.id.expire_date);
        // The same yyyy-MM-dd pattern is used in onDateSet and after a successful send, so the
        // label format stays the same.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        expireDateView.setText(sdf.format(expireMillis));
        expireDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(expireMillis);
                // The picker opens on the current expiry. Calendar.MONTH is zero-based, which
                // matches the monthOfYear the picker hands back to onDateSet.
                DatePickerDialog dpd = DatePickerDialog.newInstance(
                        SendMemberCouponFragment.this,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                dpd.setAccentColor(context.getResources().getColor(R.color.qx_title_background));
                dpd.show(activity.getFragmentManager(), "DatePicker");
            }
        });
        modelGroup = (RadioGroup) rootView.findViewById(R.id.model);
        // Checks the single-member button before the listener is attached, so preselecting does
        // not open the member picker again.
        if(selectedVip != null){
            modelGroup.check(R.id.one_vip);
            vipListView.setVisibility(View.VISIBLE);
            vipSelector.setText(cardNum+"-"+selectedVip.getName()+"-"+selectedVip.getPhonenum());
        }
        // Attached last so that only user changes after setup reach onCheckedChanged.
        modelGroup.setOnCheckedChangeListener(SendMemberCouponFragment.this);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Starts from the existing expiry so only the date changes and the time of day stays as it
        // was.
        calendar.setTimeInMillis(expireMillis);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        expireMillis = calendar.getTimeInMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        expireDateView.setText(sdf.format(expireMillis));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10:
                if (resultCode == Activity.RESULT_OK) {
                         // The picker returns the member as raw Parcel bytes. They are
                         // unmarshalled into a fresh Parcel, rewound to position 0 so reading
                         // starts at the first field, read into MemberInfo2, and the Parcel is
                         // then recycled.
                         byte[] bytes = data.getByteArrayExtra("extra_vip_info");
                            Parcel temp = Parcel.obtain();
                            temp.unmarshall(bytes,0,bytes.length);
                            temp.setDataPosition(0);
                            MemberInfo2 newMakeInfo = new MemberInfo2();
                            newMakeInfo.readFromParcel(temp);
                            temp.recycle();
                            // Only cardNum and the label change here; allVip was already set to
                            // false when the single-member button was checked.
                            cardNum = newMakeInfo.cardNum;
                            vipSelector.setText(cardNum + "-" + newMakeInfo.name + "-" + newMakeInfo.phone);
                }
                break;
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

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
           case R.id.btn_submit:
               String title = titleInput.getText().toString().trim();
               String price = priceInput.getText().toString().trim();
               String count = countInput.getText().toString().trim();
               // Formatted before validation. It is only used if every check below passes.
               String expireTime = DateUtils.formatDate(expireMillis);
               if (TextUtils.isEmpty(title)) {
                   CommonUtils.showToast(getActivity(), "优惠券名称不能为空");
                   return;
               }
               if (TextUtils.isEmpty(price)) {
                   CommonUtils.showToast(getActivity(), "请填写抵用金额");
                   return;
               }
               float priceValue;
               try {
                   // Parsing only validates the amount; for example "12.5" passes, while "abc"
                   // shows the same prompt as an empty field. The original text, not the float, is
                   // what gets sent.
                   priceValue = Float.valueOf(price);
               } catch (NumberFormatException e) {
                   CommonUtils.showToast(getActivity(), "请填写抵用金额");
                   return;
               }
               // Zero passes this check; only negative amounts are rejected.
               if (priceValue < 0) {
                   CommonUtils.showToast(getActivity(), "抵用金额不能小于0");
                   return;
               }
               if (TextUtils.isEmpty(count)) {
                   CommonUtils.showToast(getActivity(), "请填写发送总数");
                   return;
               }
               // The count must parse as an integer of at least 1, so "0" is rejected here.
               if (Integer.valueOf(count) < 1) {
                   CommonUtils.showToast(getActivity(), "发送总数应大于0");
                   return;
               }
              // In all-members mode the coupon is sent with an empty cardNum; in single-member
              // mode a card number must have been picked first.
              if(!allVip && "".equals(cardNum)){
                  CommonUtils.showToast(getActivity(), "请选择一个会员");
               }else {
                  sendCoupon(title, price, count, expireTime);
              }
                break;
            default:
                break;
           }
    }
    /**
     * Fetches the WeChat member list only to show its size on the all-members button. A request
     * already in flight makes this a no-op.
     */
    private void loadMemberList() {
        if (memberListTask != null) {
            return;
        }
        memberListTask = new WeChatMemberListTask(context, new WeChatMemberListTask.Callback() {
            @Override
            public void onStart() {
            }
            @Override
            public void onResult(final Result result, final ResponseQueryWeChatMemberList obj) {
               // Cleared before the activity check, so a later onShow can start a new load even if
               // this result is dropped.
               memberListTask = null;
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // The UI update is posted to the main thread because the views may only be touched
                // there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.statusCode == 200) {
                            // The first child of the radio group gets the member count; for
                            // example, 12 members put 12 into its label.
                            int count = obj.getMember_list().size();
                            ((RadioButton)modelGroup.getChildAt(0)).setText(String.format("所有会员（%s）", count));
                        } else {
                            result.handleError(SendMemberCouponFragment.this.activity);
                        }
                    }
                });
            }
        });
        memberListTask.start();
    }
    /**
     * Sends the coupon using the cardNum held at this moment. The sendTask guard drops a second
     * submit while one is pending.
     */
    private void sendCoupon(final String title, final String price,
                            final String count, final String expireTime) {
        if (sendTask != null) {
            return;
        }
        sendTask = new SendCouponTask(context, new SendCouponTask.SendCouponCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(final Result result, final ResponseSendCoupon responseSendCoupon) {
                // Cleared first so the form can be submitted again after this result, whether it
                // succeeded or failed.
                sendTask = null;
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
               activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result.statusCode == 200) {
                            titleInput.setText("");
                            priceInput.setText("");
                            countInput.setText("");
                            cardNum = "";
                            vipSelector.setText("");
                            // 重置为所有会员时不触发会员选择页面
                            modelGroup.setOnCheckedChangeListener(null);
                            modelGroup.check(R.id.all_vip);
                            vipListView.setVisibility(View.GONE);
                            modelGroup.setOnCheckedChangeListener(SendMemberCouponFragment.this);
                            allVip = true;
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(System.currentTimeMillis());
                            //默认为带后一个月
                            calendar.add(Calendar.MONTH, 1);
                            // Restores the same default expiry as onAttach, one month from now.
                            expireMillis = calendar.getTimeInMillis();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                            expireDateView.setText(sdf.format(expireMillis));
                            CouponShareInfo couponShareInfo = new CouponShareInfo();
                            couponShareInfo.setShareUrl(responseSendCoupon.getShare_url());
                            // The count text passed validation as an integer before sending, so
                            // parsing it again here gives the same number.
                            couponShareInfo.setSendCount(Integer.valueOf(count));
                            couponShareInfo.setShareTitle(title);
                            ShareQrDialog dialog = new ShareQrDialog(SendMemberCouponFragment.this.activity,couponShareInfo);
                            // The dialog is shown only while the activity is still alive.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                dialog.show();
                            }
                        } else {
                            result.handleError(SendMemberCouponFragment.this.activity);
                        }
                    }
                });
            }
        }, cardNum, title, price, count, expireTime);
        sendTask.start();
    }
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId){
            case R.id.all_vip:
                allVip = true;
                cardNum = "";
                vipListView.setVisibility(View.GONE);
                break;
            case R.id.one_vip:
                allVip = false;
                Intent intent = new Intent(getActivity(),SmartFragmentActivity.class);
                intent.putExtra("extra_fragment_class_name",VipBindListFragment.class.getName());
                intent.putExtra("extra_action", 2);
                startActivityForResult(intent, 10);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                vipListView.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Encodes a bitmap as PNG bytes, which are lossless, so the quality value of 100 has no
     * effect. A null bitmap gives null. Used for the WeChat share thumbnail.
     */
    public static byte[] bitmapToBytes(final Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] result = baos.toByteArray();
        return result;
    }
    /**
     * Shows the share QR code for a sent coupon. The right button shares a web page to a WeChat
     * chat and the left button shares it to the timeline.
     */
    private class ShareQrDialog extends Dialog implements View.OnClickListener {
              private final CouponShareInfo shareInfo;
              public ShareQrDialog(Context context, CouponShareInfo couponShareInfo) {
                  super(context, R.style.BaseDialog);
                  setContentView(R.layout.dialog_share_qr);
                  setCanceledOnTouchOutside(true);
                  shareInfo = couponShareInfo;
                  final ImageView imageView = (ImageView) findViewById(R.id.img);
                  // The work is posted so it runs after layout, when the width is known. The
                  // height is then set equal to the width to make the image square, and the QR
                  // code is generated at that size.
                  imageView.post(new Runnable() {
                      @Override
                      public void run() {
                          ViewGroup.LayoutParams params = imageView.getLayoutParams();
                          params.width = imageView.getWidth();
                          params.height = imageView.getWidth();
                          imageView.setLayoutParams(params);
                          loadQrCode(imageView, shareInfo.getShareUrl());
                      }
                  });
                  TextView t = (TextView) findViewById(R.id.title);
                  t.setText("分享" + shareInfo.getShareTitle());
                  RelativeLayout left = (RelativeLayout) findViewById(R.id.btn_left);
                  RelativeLayout right = (RelativeLayout) findViewById(R.id.btn_right);
                  left.setOnClickListener(this);
                  right.setOnClickListener(this);
              }
              @Override
              public void onClick(View view) {
                  if (view == null) return;

                  switch (view.getId()) {
                      // A chat share carries the shop name from preferences as the title and the
                      // coupon count in the description.
                      case R.id.btn_right:
                          WXWebpageObject webpage = new WXWebpageObject();
                          webpage.webpageUrl = shareInfo.getShareUrl();
                          WXMediaMessage msg = new WXMediaMessage(webpage);
                          msg.title = SmartPrefs.getString2(getActivity(), "key_shop_name", "示例门店");
                          msg.description = String.format("分享给你 %s 张优惠券，快来领取吧！", shareInfo.getSendCount());
                          Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.quan);
                          msg.thumbData = bitmapToBytes(thumb);

                          SendMessageToWX.Req req = new SendMessageToWX.Req();
                          // Each request gets the current time in milliseconds as its transaction
                          // id.
                          req.transaction = buildTransactionId(null);
                          req.message = msg;
                          req.scene = SendMessageToWX.Req.WXSceneSession;
                          InitApp.getWxApi().sendReq(req);
                          break;
                      case R.id.btn_left:
                          WXWebpageObject webpage1 = new WXWebpageObject();
                          webpage1.webpageUrl = shareInfo.getShareUrl();
                          WXMediaMessage msg1 = new WXMediaMessage(webpage1);
                          // A timeline share puts the shop name and the count text together in the
                          // title, joined by a hyphen.
                          msg1.title = SmartPrefs.getString2(getActivity(), "key_shop_name", "示例门店")
                                  + "-" + String.format("分享给你 %s 张优惠券，快来领取吧！", shareInfo.getSendCount());
                          Bitmap thumb1 = BitmapFactory.decodeResource(getResources(), R.drawable.quan);
                          msg1.thumbData = bitmapToBytes(thumb1);

                          SendMessageToWX.Req req1 = new SendMessageToWX.Req();
                          req1.transaction = buildTransactionId(null);
                          req1.message = msg1;
                          req1.scene = SendMessageToWX.Req.WXSceneTimeline;
                          InitApp.getWxApi().sendReq(req1);
                          break;
                  }
              }
          }

    /**
     * Builds an id from the current time in milliseconds. A null prefix gives just the digits, and
     * a prefix such as "share" is put in front of them.
     */
    private String buildTransactionId(String prefix) {
        if (prefix == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return prefix + System.currentTimeMillis();
        }
    }
    /**
     * Builds the QR bitmap on a new background thread so encoding does not block the UI, then
     * posts the bitmap back to the view.
     */
    private void loadQrCode(final ImageView imageView, final String url) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // The size is read from the view, which the dialog has already made square, so the
                // QR bitmap matches the displayed area.
                final ImageSizeUtils.ImageSize size = ImageSizeUtils.getImageSize(imageView);
                final Bitmap bmp = QrCodeUtils.createQrCode(url, size.width, size.height);

                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // Posting through the view returns to the main thread. The activity is checked
                // again there because the dialog's host may have finished while the code was being
                // generated.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        imageView.setImageBitmap(bmp);
                    }
                });
            }
        }.start();
    }
}
