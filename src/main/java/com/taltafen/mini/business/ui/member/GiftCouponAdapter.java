/*
 * List adapter for coupon-gift rows. Each row shows a card number and the available contact
 * details, plus a hint label that opens the send-coupon screen. The row's CouponBody is stored as
 * the hint view's tag, and onClick reads it back, serializes it with Gson and passes it to
 * SmartFragmentActivity hosting SendMemberCouponFragment.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CouponBody;
import com.taltafen.mini.main.ui.activity.SmartFragmentActivity;
import com.taltafen.mini.util.adapter.DelegatingListAdapter;
import com.taltafen.mini.util.adapter.ViewHolder;
import com.google.gson.Gson;

import java.util.List;

public class GiftCouponAdapter extends DelegatingListAdapter<CouponBody> implements View.OnClickListener {


    private Activity activity;

    public GiftCouponAdapter(Activity context, List<CouponBody> list, int layoutId) {
        super(context, list, layoutId);
        activity = context;

    }

    @Override
    public void convert(ViewHolder viewHolder, CouponBody data) {
        TextView title = (TextView) viewHolder.findView(R.id.title);
        TextView content = (TextView) viewHolder.findView(R.id.content);
        TextView hint = (TextView) viewHolder.findView(R.id.hint);


        title.setText(data.getCard_num());

        String contentStr = "";
        // With both values present, the line is "name|phone", for example "A|123". With only one,
        // that value is shown alone. With neither, the line is empty.
        if (!TextUtils.isEmpty(data.getName()) && !TextUtils.isEmpty(data.getPhonenum())) {
            contentStr += data.getName() + "|" + data.getPhonenum();
        } else if (!TextUtils.isEmpty(data.getName()) || !TextUtils.isEmpty(data.getPhonenum())) {
            contentStr += TextUtils.isEmpty(data.getName()) ? data.getPhonenum() : data.getName();
        }

        content.setText(contentStr);


        hint.setText("赠券");

        // The tag is reset on every bind, so a recycled row always opens the coupon of the row it
        // now shows.
        hint.setTag(data);

        hint.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tag holds whatever convert last stored for this row. The JSON goes out under
        // "extra_data" and the fragment class name under "extra_fragment_class_name".
        CouponBody data = (CouponBody) v.getTag();
        Intent intent = new Intent(activity, SmartFragmentActivity.class);
        intent.putExtra("extra_fragment_class_name",
                SendMemberCouponFragment.class.getName());
        intent.putExtra("extra_data", new Gson().toJson(data));
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
