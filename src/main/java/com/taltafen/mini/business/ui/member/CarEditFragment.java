/*
 * Edits one car record handed over by the host activity and submits the changes. onAttach rebuilds
 * the car from a marshalled Parcel in the activity's intent, bindViews copies its fields into the
 * form, and each picker (plate activity, color dialog or activity, date dialog, VIN scanner with
 * its result dialog) writes its choice back into carInfo, carColor or a text field. On submit,
 * onClick reads every widget back into the same CarInfo, checks the phone format and passes the
 * object to an EditCarTask. The task's result is posted to the main thread, where a 200 status
 * finishes the activity with RESULT_OK. The plate and color activities are started on the host
 * activity, so their results reach onActivityResult here only if that activity passes them on.
 */
package com.taltafen.mini.business.ui.member;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff.Mode;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.taltafen.mini.ApiConfig;
import com.taltafen.mini.NonEmptyCallback;
import com.taltafen.mini.PermissionHelper;
import com.taltafen.mini.R;
import com.taltafen.mini.business.a.b.CarInfo;
import com.taltafen.mini.business.request.EditCarTask;
import com.taltafen.mini.business.ui.activity.ColorAdapter;
import com.taltafen.mini.business.ui.activity.ColorPickerActivity;
import com.taltafen.mini.business.ui.activity.PlateNumberActivity;
import com.taltafen.mini.main.http.Result;
import com.taltafen.mini.main.ui.fragment.BaseFragment;
import com.taltafen.mini.main.ui.widget.ActionBar;
import com.taltafen.mini.main.ui.widget.AtMostGridView;
import com.taltafen.mini.recog.vin.VinRecogActivity;
import com.taltafen.mini.util.ToastUtil;
import com.kernal.vinparseengine.VinParseInfo;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CarEditFragment extends BaseFragment implements OnClickListener {
    private static final String TAG = CarEditFragment.class.getSimpleName();
    
    protected TextView colorView;
    /**
     * Pending color shown on colorView; it is copied into carInfo.color only on submit, so a
     * picked color is not stored if the user leaves without submitting.
     */
    protected int carColor;
    
    /**
     * The single model object: built in onAttach, changed in place by the pickers and by submit,
     * and the same object EditCarTask receives.
     */
    private CarInfo carInfo;
    
    private TextView plateNumView;
    private EditText ownerNameEdit;
    private EditText ownerPhoneEdit;
    private EditText brandEdit;//车品牌名称
    
    private RadioGroup modelGroup;//车型
    
    private EditText engineNumEdit;//发动机号码
    private EditText vinEdit;//车辆识别码
    
    private TextView insuranceExpireView;
    
    private EditText remarkEdit;

    private Context appContext;
    private Activity activity;
    
    /**
     * Non-null while a submission is running; submitCar ignores further submits until onResult
     * clears it.
     */
    private EditCarTask submitTask;
    
    /**
     * Created when the fragment is constructed, on the main thread, so the task callback can post
     * UI work back to that thread.
     */
    final Handler mainHandler = new Handler();
    
    /**
     * Created on the first VIN scan that yields any parsed data and reused for later scans.
     */
    private VinResultDialog vinResultDialog;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        this.activity = activity;
        appContext = activity.getApplicationContext();
        
        // carInfo must be filled here, before onCreateView, because bindViews dereferences it.
        Intent intent = activity.getIntent();
        if(null != intent) {
            // the car is passed in as a marshalled Parcel
            byte[] byteArray = intent.getByteArrayExtra("extra_data");
            Parcel p = Parcel.obtain();
            p.unmarshall(byteArray, 0, byteArray.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound before
            // readFromParcel.
            p.setDataPosition(0);
            carInfo = new CarInfo();
            carInfo.readFromParcel(p);
            p.recycle();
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_car, container, false);
        
        bindViews(view);
        
        // Replays onShow when the fragment was marked visible before its view existed, so the show
        // logic still runs once the widgets are bound.
        viewCreated = true;
        if(visible) {
            onShow();
        }
        
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so onShow does not treat the destroyed view as present.
        viewCreated = false;
        super.onDestroyView();
    }

    @Override
    public void onShow() {
        super.onShow();
        if(viewCreated) {
        }
    }

    @Override
    public void onHide() {
        super.onHide();
    }

    private void bindViews(View view) {
        ((ActionBar) view.findViewById(R.id.action_bar)).leftButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if(null != activity) {
                    activity.finish();
                    activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                }
            }
            
        });
        
        plateNumView = (TextView)view.findViewById(R.id.plate_num);// 车牌号码
        // A temporary car shows the "临牌" label in place of its number.
        if(carInfo.isTemp()) {
            plateNumView.setText("临牌");
        }else {
            plateNumView.setText(carInfo.getPlateNum());
        }
        plateNumView.setOnClickListener(this);
        
        ownerNameEdit = (EditText)view.findViewById(R.id.owner_name);//车主名称
        ownerNameEdit.setText(carInfo.ownerName);
        
        ownerPhoneEdit = (EditText)view.findViewById(R.id.owner_phone);//车主手机号
        ownerPhoneEdit.setText(carInfo.ownerPhone);
        
        brandEdit = (EditText)view.findViewById(R.id.brand);//车品牌名称
        brandEdit.setText(carInfo.brand);
        
        carColor = carInfo.color;
        colorView = (TextView) view.findViewById(R.id.color);
        // SRC_ATOP tints the background drawable with the color; every color path repeats this
        // call so the swatch always shows carColor.
        colorView.getBackground().setColorFilter(carColor, Mode.SRC_ATOP);
        colorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dialog = new ColorPickerDialog(activity);
                // Skips showing a window for an activity that is already closing.
                if (!activity.isFinishing()) {
                    dialog.show();
                }
            }
        });
        
        modelGroup = (RadioGroup)view.findViewById(R.id.model);
        final int childCount = modelGroup.getChildCount();
        for(int i = 0; i < childCount; i ++) {
            RadioButton radioButton = (RadioButton)modelGroup.getChildAt(i);
            // Each radio button carries its model code as a string tag; the first tag equal to
            // carInfo.model is checked, and if none matches no button is checked.
            int tag = Integer.valueOf((String)radioButton.getTag());
            if(tag == Integer.valueOf(carInfo.model)) {
                radioButton.setChecked(true);
                break;
            }
        }
        
        engineNumEdit = (EditText)view.findViewById(R.id.engine_num);//发动机号码
        engineNumEdit.setText(carInfo.engineNum);
        
        vinEdit = (EditText)view.findViewById(R.id.vin);//车辆识别码
        vinEdit.setText(carInfo.vin);
        
        insuranceExpireView = (TextView)view.findViewById(R.id.insurance_expire_ts);
        insuranceExpireView.setText(carInfo.insuranceExpireDt);
        
        remarkEdit = (EditText)view.findViewById(R.id.remark);
        remarkEdit.setText(carInfo.remark);
        
        view.findViewById(R.id.scan).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The scanner opens only from the permission callback, so the camera permission is
            	// requested first.
            	PermissionHelper.requestCameraPermission(new NonEmptyCallback<Object>() {

					@Override
					public void onResults(Object... results) {
						openVinScanner();
					}
            		
            	});
            }
        });
        
        view.findViewById(R.id.insurance_expire_ts).setOnClickListener(this);
        
        view.findViewById(R.id.btn_submit).setOnClickListener(this);
    }
    
    private void openVinScanner() {
    	Intent intent = new Intent(activity, VinRecogActivity.class);
    	intent.putExtra("extra_action", 1);
    	// Started on the fragment itself, so request code 34 comes straight back to this
    	// fragment's onActivityResult.
    	startActivityForResult(intent, 34);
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
    public void onClick(View view) {
        if(null == view) {
            return;
        }
        switch (view.getId()) {
        case R.id.plate_num:
            Intent intent = new Intent(activity, PlateNumberActivity.class);
            // The current number is handed to the picker only for a regular plate (tempFlag 0).
            if(carInfo.tempFlag == 0) {
                intent.putExtra("extra_plate_number", carInfo.plateNum);
            }
            intent.putExtra("extra_number_usefor", 3);
            activity.startActivityForResult(intent, 1);
            activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            break;
        case R.id.insurance_expire_ts:
            // The dialog opens on the stored expiry date; an empty value uses today, and a value
            // that fails to parse as yyyy/MM/dd falls through the empty catch and leaves nowCal at
            // the current time.
            Calendar nowCal = Calendar.getInstance();
            if(!TextUtils.isEmpty(carInfo.insuranceExpireDt)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                try {
                    nowCal.setTimeInMillis(sdf.parse(carInfo.insuranceExpireDt).getTime());
                } catch (Exception e) {
                }
            } else {
                nowCal.setTimeInMillis(System.currentTimeMillis());
            }
            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(
                                DatePickerDialog view,
                                int year, int monthOfYear,
                                int dayOfMonth) {                            
                            // Calendar months are zero-based on both sides, so a picked March
                            // arrives as monthOfYear 2 and is stored as "/03/".
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DATE, dayOfMonth);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                            // The chosen date is stored in carInfo at once; submit reads the label
                            // back anyway, so both stay in step.
                            carInfo.insuranceExpireDt = sdf.format(calendar.getTimeInMillis());
                            insuranceExpireView.setText(carInfo.insuranceExpireDt);
                        }
                    },
                    nowCal.get(Calendar.YEAR), 
                    nowCal.get(Calendar.MONTH), 
                    nowCal.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setAccentColor(appContext.getResources().getColor(R.color.qx_title_background));
            datePickerDialog.show(activity.getFragmentManager(), "DatePicker");
            break;
        case R.id.btn_submit:
            // Submit copies every widget back into carInfo, trimming text fields, before handing
            // it to the task.
            carInfo.insuranceExpireDt = insuranceExpireView.getText().toString();
            
            carInfo.ownerName = ownerNameEdit.getText().toString();
            if(null != carInfo.ownerName) {
                carInfo.ownerName = carInfo.ownerName.trim();
            }
            
            carInfo.ownerPhone = ownerPhoneEdit.getText().toString();
            if(null != carInfo.ownerPhone) {
                carInfo.ownerPhone = carInfo.ownerPhone.trim();
                
                if(!TextUtils.isEmpty(carInfo.ownerPhone)) {
                    // Accepts exactly 11 digits starting with 1, e.g. "13800001111"; "23800001111"
                    // or a 10-digit number fails. An empty phone skips the check.
                    Pattern pattern = Pattern.compile("^[1]{1}[0-9]{10}$");
                    if(pattern.matcher(carInfo.ownerPhone).matches()) {
                        // 手机号校验正确
                    } else {// 手机号校验错误
                        ToastUtil.showToast(appContext, "手机号码格式错误");
                        // Returning here stops the submit, but the expiry date, owner name and
                        // phone have already been written into carInfo.
                        return;
                    }
                }
            }
            
            carInfo.brand = brandEdit.getText().toString();
            if(null != carInfo.brand) {
                carInfo.brand = carInfo.brand.trim();
            }
            
            carInfo.color = carColor;
            
            final int childCount = modelGroup.getChildCount();
            // If no button is checked, carInfo.model keeps its earlier value.
            for(int i =0; i < childCount; i ++) {
                RadioButton button = (RadioButton) modelGroup.getChildAt(i);
                if(button.isChecked()) {
                    carInfo.model = Integer.valueOf((String)button.getTag());
                    break;
                }
            }
            
            carInfo.vin = vinEdit.getText().toString();
            if(null != carInfo.vin) {
                carInfo.vin = carInfo.vin.trim();
            }
            
            carInfo.engineNum = engineNumEdit.getText().toString();
            if(null != carInfo.engineNum) {
                carInfo.engineNum = carInfo.engineNum.trim();
            }
            
            carInfo.remark = remarkEdit.getText().toString();
            if(null != carInfo.remark) {
            	carInfo.remark = carInfo.remark.trim();
            }
            
            submitCar(carInfo);
            
            break;
        default:
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 1 from the plate picker, 3 from the color activity, 34 from the VIN
        // scanner.
        switch (requestCode) {
        case 1:
            if(resultCode == Activity.RESULT_OK) {
                String plateNumber = data.getStringExtra("extra_plate_number");
                // An empty result or "临牌" marks the plate temporary (tempFlag 1) and leaves
                // plateNum unchanged.
                if(!TextUtils.isEmpty(plateNumber) && !"临牌".equals(plateNumber)) {
                    plateNumView.setText(plateNumber);
                    carInfo.tempFlag = 0;
                    carInfo.plateNum = plateNumber;
                } else {
                    plateNumView.setText("临牌");
                    carInfo.tempFlag = 1;
                }
            }
            break;
        case 3:
            if(resultCode == Activity.RESULT_OK) {
                // Falls back to 0 when the extra is missing; the color reaches carInfo only on
                // submit.
                carColor = data.getIntExtra("extra_color_info", 0);
                colorView.getBackground().setColorFilter(carColor, Mode.SRC_ATOP);
            }
            break;
        case 34:
        	if(resultCode == Activity.RESULT_OK) {
        		String vin = data.getStringExtra("extra_number");
        		if(TextUtils.isEmpty(vin)) {
        			return;
        		}
        		vinEdit.setText(vin);
        		
        		// The host may have closed while the scanner was open, and a dialog needs a live
        		// activity.
        		Activity hostActivity = getActivity();
        		if(hostActivity == null || hostActivity.isFinishing()) {
        			return;
        		}
        		
        		VinParseInfo vinParseInfo = new VinParseInfo(appContext);
        		// The parse result is a list of maps; entries 1, 3 and 26 are read under the
        		// brand, model and engine-type keys both here and in VinResultDialog.
        		List<HashMap<String, String>> info = vinParseInfo.getVinParseInfo(ApiConfig.signKey, vin.toUpperCase());
        		
        		// The dialog appears only when at least one of the three values is non-empty;
        		// otherwise only the VIN field is filled.
        		if(TextUtils.isEmpty(info.get(1).get("品牌")) &&
    					TextUtils.isEmpty(info.get(3).get("车型")) &&
    					TextUtils.isEmpty(info.get(26).get("发动机型号"))) {
        			return;
        		}
        		
        		// A reused dialog is rebound with the new result before show.
        		if(vinResultDialog == null) {
        			vinResultDialog = new VinResultDialog(getActivity(), info);
        		}else {
        			vinResultDialog.updateInfo(info);
        		}
        		vinResultDialog.show();
        	}
        	break;
        }
    }
    
    /**
     * Only one task runs at a time: while submitTask is set, extra submits are dropped. The
     * callback captures info so the plate can be returned on success.
     */
    private void submitCar(CarInfo info) {
        if (submitTask == null) {
            submitTask = new EditCarTask(appContext, new EditCarTask.Callback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onResult(final Result result) {
                    // Cleared on the callback's thread before the UI update is posted, so another
                    // submit may start as soon as a result arrives.
                    submitTask = null;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            Activity activity = CarEditFragment.this.getActivity();
                            // The fragment may be detached by the time the runnable runs; the
                            // result is then dropped.
                            if(activity == null) {
                                return;
                            }
                            // 200 finishes with RESULT_OK, 302 shows a plate-already-exists toast,
                            // and any other status goes to result.handleError.
                            if(result.statusCode == 200) {
                                Intent data = new Intent();
                                activity.setResult(Activity.RESULT_OK, data);
                                
                                data.putExtra("extra_car_plate", info.getPlateNum());
                                activity.finish();
                                activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                            } else if(result.statusCode == 302) {
                                ToastUtil.showToast(CarEditFragment.this.getActivity(), "车牌号已存在！");
                            }else {
                                result.handleError(activity);
                            }
                        }
                    });
                }
            }, info);
            submitTask.start();
        }
    }

    /**
     * Grid of preset colors: tapping one sets carColor and tints the swatch at once, and the right
     * button opens the full color activity, whose result returns under code 3.
     */
    private class ColorPickerDialog extends Dialog implements OnClickListener {

        private ColorAdapter colorAdapter;
        private AtMostGridView colorGrid;

        public ColorPickerDialog(Context context) {
            super(context, R.style.BaseDialog);
            this.setContentView(R.layout.dialog_choose_color);
            this.setCancelable(false);
            this.setCanceledOnTouchOutside(true);
            colorAdapter = new ColorAdapter(context);
            colorGrid = (AtMostGridView) this.findViewById(R.id.grid_color);
            colorGrid.setAdapter(colorAdapter);
            colorGrid.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's color entry supplies the int stored in carColor.
                    CarEditFragment.this.carColor = colorAdapter.getColor(position).rgb;
                    colorView.getBackground().setColorFilter(CarEditFragment.this.carColor,
                            Mode.SRC_ATOP);
                    dismiss();
                }
            });

            this.findViewById(R.id.btn_right).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null == v) {
                return;
            }
            switch (v.getId()) {
            case R.id.btn_right:
                // The activity launch and dismiss run only after the camera permission callback
                // fires.
                PermissionHelper.requestCameraPermission(new NonEmptyCallback<Object>() {

					@Override
					public void onResults(Object... results) {
						Intent intent = new Intent(CarEditFragment.this.activity,
								ColorPickerActivity.class);
						CarEditFragment.this.activity.startActivityForResult(intent, 3);
						CarEditFragment.this.activity.overridePendingTransition(R.anim.in_from_right,
								R.anim.out_to_left);
						ColorPickerDialog.this.dismiss();
					}
                	
                });
                break;
            default:
                break;
            }
        }
    }

	/**
	 * Shows the brand plus model and the engine type parsed from a VIN; the right button copies
	 * them into the brand and engine-number fields, and the left button only closes.
	 */
	private class VinResultDialog extends Dialog implements OnClickListener{
		
		private List<HashMap<String, String>> vinInfo;
		private final TextView carInfo1View;
		private final TextView carInfo2View;
		
		private String carModelText = "";
		private String engineModelText = "";
		
		public VinResultDialog(Context context, List<HashMap<String, String>> info) {
			super(context, R.style.BaseDialog);
			this.setContentView(R.layout.dialog_vin);
			this.setCanceledOnTouchOutside(false);
			
			this.vinInfo = info;
			carInfo1View = (TextView)findViewById(R.id.car_info_1);
			carInfo2View = (TextView)findViewById(R.id.car_info_2);
			
			bindInfo();
			
			findViewById(R.id.btn_left).setOnClickListener(this);
			findViewById(R.id.btn_right).setOnClickListener(this);
		}
		
		private void bindInfo() {
			String brandText = vinInfo.get(1).get("品牌");
			String modelText = vinInfo.get(3).get("车型");
			// Null parts become empty strings and are joined with no separator, so brand "B" and a
			// null model give "B".
			carModelText = (brandText == null ? "" : brandText) + (modelText == null ? "" : modelText);
			engineModelText = vinInfo.get(26).get("发动机型号");
			// An empty value shows the "未知" label, but the fields stored for copying stay empty.
			carInfo1View.setText(TextUtils.isEmpty(carModelText) ? "未知" : carModelText);
			carInfo2View.setText(TextUtils.isEmpty(engineModelText) ? "未知" : engineModelText);
		}

		@Override
		public void onClick(View v) {
			if(null == v) {
				return;
			}
			switch(v.getId()) {
			case R.id.btn_right:
				// The engine type goes into the engine-number field, replacing what the user
				// typed.
				brandEdit.setText(carModelText);
				engineNumEdit.setText(engineModelText);
				dismiss();
				break;
			case R.id.btn_left:
				dismiss();
				break;
			}
		}
		
		public void updateInfo(List<HashMap<String, String>> info) {
			vinInfo = info;
			bindInfo();
		}
		
		@Override
		public void show() {
			// The same instance is reused across scans, so show is skipped while it is already on
			// screen.
			if (!this.isShowing()) {
				super.show();
			}
		}
	}
    
}
