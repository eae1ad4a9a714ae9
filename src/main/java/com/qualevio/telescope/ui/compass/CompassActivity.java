/*
 * Compass screen that redraws CompassView from orientation-sensor readings and fills in latitude,
 * longitude, altitude, a value UiUtil.getAtmos derives from altitude, and the address from an AMap
 * location client. onCreate binds the views, registers the sensor listener and shows a one-time
 * tip dialog, then handles location permission. The first time, a non-cancelable explanation
 * dialog comes before the permission request; later runs start locating at once. Fixes arrive
 * through MyLocationListener, which updates the text views and keeps the last address and altitude
 * across fixes. onDestroy unregisters the sensor and shuts down the location client if one was
 * created.
 */
package com.qualevio.telescope.ui.compass;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.Myapp;
import com.qualevio.telescope.R;
import com.qualevio.telescope.util.UiUtil;
import com.qualevio.telescope.view.CommonDialog;

public class CompassActivity extends BaseActivity implements View.OnClickListener{
	private CompassView chaosCompassView;
	private SensorManager mSensorManager;
	/**
	 * jingdu receives the formatted longitude and weidu the latitude; jingduStr and weiduStr get
	 * their hemisphere labels.
	 */
	private TextView position,jingduStr,weiduStr,jingdu,weidu,haiba,atmos;
	private SensorEventListener mSensorEventListener;
	/**
	 * Null until getPosition runs; onDestroy checks for that before cleanup.
	 */
	public AMapLocationClient mLocationClient = null;
	public AMapLocationListener mLocationListener = new MyLocationListener();
	/**
	 * Last non-empty address, kept across fixes so a fix without an address still shows the
	 * previous one.
	 */
	String addr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compass_layout);
		initView();
		getSensor();
		showToastDialog();
		 showProtocoDialog();
	}

	private void showProtocoDialog(){
		boolean have_request_permission1 = Myapp.mSettings.getBoolean(Myapp.HAVE_REQUEST_PERMISSION1, false);
		if(have_request_permission1){

			// A missing permission only produces a toast; getPosition is still called, and the
			// explanation and system request are not repeated.
			if(!UiUtil.havePermission(this, "android.permission.ACCESS_FINE_LOCATION")){
				Toast.makeText(this,R.string.permission_no1,Toast.LENGTH_SHORT).show();
			}
			getPosition();
		}else {
			final CommonDialog mConfirmClearDialog = new CommonDialog(CompassActivity.this);
			View contentView = LayoutInflater.from(this).inflate(R.layout.protoco_layout, null);
			TextView title = contentView.findViewById(R.id.protoco_title);
			title.setText(R.string.get_permission_title);
			TextView tv = contentView.findViewById(R.id.protoco_content);
			tv.setText(R.string.get_permission1);
			tv.setMovementMethod(ScrollingMovementMethod.getInstance());
			Button confirm_button = contentView.findViewById(R.id.confirm_button);
			Button cancel_button = contentView.findViewById(R.id.cancel_button);
			// Only the confirm button is offered and the dialog is non-cancelable, so it must be
			// tapped to continue.
			cancel_button.setVisibility(View.GONE);
			confirm_button.setText(R.string.iknow);
			confirm_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saved before requesting, so later launches skip this dialog and take the
					// branch above, whatever the answer to the system prompt.
					Myapp.mSettings.edit().putBoolean(Myapp.HAVE_REQUEST_PERMISSION1, true).commit();
					initPermission();
					mConfirmClearDialog.dismiss();
				}
			});

			mConfirmClearDialog.setContentView(contentView);
			mConfirmClearDialog.setTitle(0);
			mConfirmClearDialog.setCanceledOnTouchOutside(false);
			mConfirmClearDialog.setCancelable(false);
			mConfirmClearDialog.show();
		}

	}

	private void initPermission(){
		// Before Android 6.0 permissions are granted at install, so locating starts directly; from
		// 6.0 on, a false result leaves getPosition to onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			boolean havePermission = UiUtil.checkAndRequestPermission(this, new String[]{
					"android.permission.ACCESS_FINE_LOCATION"
			});
			if (havePermission) {
				getPosition();
			}
		}else {
			getPosition();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only PERMISSIONS_REQUEST_CODE starts locating; a refusal leaves the position fields unset.
		if (requestCode == UiUtil.PERMISSIONS_REQUEST_CODE) {
			if (UiUtil.hasAllPermissionsGranted(grantResults)) {
				getPosition();
			}
		}
	}

	private void getPosition(){
		// Each call creates a new client and overwrites the field, which onDestroy uses for
		// cleanup.
		mLocationClient =  new AMapLocationClient(getApplicationContext());
		//设置定位回调监听
		mLocationClient.setLocationListener(mLocationListener);
		AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		//优先返回 GPS 定位结果
		mLocationOption.setGpsFirst(true);

		// Repeats the fix every 60000 ms (one minute) while the client runs.
		mLocationOption.setInterval(60000);

		// The address is needed so MyLocationListener can fill the position line.
		mLocationOption.setNeedAddress(true);

		// With the cache off, each callback reflects a new fix rather than a stored one.
		mLocationOption.setLocationCacheEnable(false);

		mLocationClient.setLocationOption(mLocationOption);
		mLocationClient.startLocation();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_compass_compassview:
			// Toggles the saved value: when it is 0 it takes the current reading from setVal,
			// otherwise it is cleared to 0; saving a reading of exactly 0 leaves it 0.
			if (chaosCompassView.getSaveVal() == 0)
				chaosCompassView.setSaveVal(chaosCompassView.getVal());
			else
				chaosCompassView.setSaveVal(0);
			break;
		default:
			break;
		}
	}

	private void showToastDialog() {
		// The flag is written in the dismiss listener, so any dismissal (button, back or outside
		// tap) marks the tip as shown.
		boolean have_show = Myapp.mSettings.getBoolean("haveshowdialog", false);
		if (!have_show) {
			final Dialog dialog = new Dialog(this, R.style.theme_dialog_alert);
			View view = LayoutInflater.from(this).inflate(
					R.layout.toast_dialog_layout, null);
			view.findViewById(R.id.btn).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					Myapp.mSettings.edit().putBoolean("haveshowdialog", true).commit();
				}
			});
			dialog.setContentView(view);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			// Square dialog two thirds of Myapp.getmSWidth(): with 1080 it is 1080 × 2 / 3 = 720
			// by 720, multiplying before the integer division.
			lp.width = Myapp.getmSWidth() * 2 / 3;
			lp.height = lp.width;
			dialog.getWindow().setAttributes(lp);
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
			dialog.show();
		}
	}

	/**
	 * 加载layout的view
	 */
	public void initView() {
		((TextView) findViewById(R.id.top_title)).setText(R.string.compass_str);
		findViewById(R.id.top_return).setVisibility(View.VISIBLE);
		position = findViewById(R.id.position);
		// Icon placed at position 0, left of the text, sized from 12 sp.
		setTextViewDrawable(this,position,R.drawable.curr_position,12,0);
		jingduStr = findViewById(R.id.jingdu_str);
		weiduStr = findViewById(R.id.weidu_str);
		jingdu = findViewById(R.id.jingdu);
		weidu = findViewById(R.id.weidu);
		haiba = findViewById(R.id.haiba);
		atmos = findViewById(R.id.atmos);

		chaosCompassView = findViewById(R.id.activity_compass_compassview);
		chaosCompassView.setOnClickListener(this);
	}
	
	/**
	 * 加载传感器
	 */
	private void getSensor() {
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorEventListener = new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				// For TYPE_ORIENTATION, values[0..2] are azimuth, pitch and roll in degrees;
				// invalidate makes the view redraw with them.
				chaosCompassView.setVal(event.values[0]);
				chaosCompassView.setyVal(event.values[1]);
				chaosCompassView.setzVal(event.values[2]);
				chaosCompassView.invalidate();
			}
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
			}
		};
		// SENSOR_DELAY_GAME delivers faster than the default UI rate; the listener stays
		// registered until onDestroy, including while the activity is paused.
		mSensorManager.registerListener(mSensorEventListener, 
				mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSensorManager.unregisterListener(mSensorEventListener);
		if (null != mLocationClient) {
			mLocationClient.unRegisterLocationListener(mLocationListener);
			// Callbacks are detached and locating stopped before the client is destroyed.
			mLocationClient.stopLocation();
			mLocationClient.onDestroy();
		}
	}


	/**
	 * Splits decimal degrees into degrees, minutes and seconds, truncating each. For example,
	 * 39.9042 gives 39°54′15″ (0.9042 × 60 = 54.252, 0.252 × 60 = 15.12). The sign is dropped:
	 * the 东经/西经 and 北纬/南纬 labels give the hemisphere.
	 */
	public static String dblToLocation(double data){
		data = Math.abs(data);
		int tmp_i_du = (int) data;
		String ret_s = String.valueOf(tmp_i_du) + "°";
		double tmp_d_du = data - tmp_i_du;
		int tmp_i_fen = (int) (tmp_d_du * 60);
		ret_s = ret_s.concat(String.valueOf( tmp_i_fen) + "′");
		double tmp_d_fen = (tmp_d_du * 60) - tmp_i_fen;
		int tmp_i_miao = (int) (tmp_d_fen * 60);
		ret_s = ret_s.concat(String.valueOf(tmp_i_miao) + "″");
		return ret_s;
	}
	private void setTextViewDrawable(Context c, TextView tv, int drawableid, int size, final int pos){
		// 左上右下，依次是0123，-1表示不显示。
		if(pos == -1){
			tv.setCompoundDrawables(null, null, null, null);
			return;
		}
		Drawable drawable = c.getResources().getDrawable(drawableid);
		// size is in sp and converted to pixels; the height is width × 43 / 45, so 45 px gives 43
		// and 30 px gives 1290 / 45 = 28 after truncation.
		int size1 =  UiUtil.sp2px(this,size);
		drawable.setBounds(0, 0, size1, size1*43/45);
		switch (pos){
			case 0:
				tv.setCompoundDrawables(drawable, null, null, null);
				break;
			case 1:
				tv.setCompoundDrawables(null, drawable, null, null);
				break;
			case 2:
				tv.setCompoundDrawables(null, null, drawable, null);
				break;
			case 3:
				tv.setCompoundDrawables(null, null, null, drawable);
				break;
			// Values other than -1 to 3 leave the existing drawables unchanged.
			default:
				break;
		}
	}

	/**
	 * Runs on each fix; here x holds latitude and y longitude, and a zero coordinate or altitude
	 * counts as missing and leaves the previous text in place.
	 */
	public class MyLocationListener implements AMapLocationListener {

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			Log.i("xcf","----------onLocationChanged--location:" + amapLocation);

			if (null != amapLocation) {
				if (amapLocation.getErrorCode() == 0) {
					double x = amapLocation.getLatitude();
					double y = amapLocation.getLongitude();
					double h = amapLocation.getAltitude();


					String tempAddr = amapLocation.getAddress();
					if (!UiUtil.isStringNull(tempAddr)) {
						addr = tempAddr;
					}
					// The signs choose the hemisphere labels, since dblToLocation drops them; a
					// coordinate of exactly 0 gets the east or north label.
					if (y<0) {
						jingduStr.setText(R.string.xijing);
					}else {
						jingduStr.setText(R.string.dongjing);
					}
					if (x<0) {
						weiduStr.setText(R.string.nanwei);
					}else {
						weiduStr.setText(R.string.beiwei);
					}
					if (y!=0.0) {
						jingdu.setText(dblToLocation(y));
					}
					if (x!=0.0) {
						weidu.setText(dblToLocation(x));
					}
					// A nonzero altitude is shown and stored as a float so later fixes without
					// altitude can reuse it.
					if (h!=0.0) {
						haiba.setText(h+"");
						atmos.setText(UiUtil.getAtmos(h));
						Myapp.mSettings.edit().putFloat("haiba",(float) h).commit();

					}else {
						// 本次无海拔时使用上次保存的海拔
						float temp = Myapp.mSettings.getFloat("haiba",0.0f);
						// Only a stored positive altitude is reused; otherwise the altitude and
						// derived texts keep what they showed.
						if (temp>0){
							haiba.setText(temp+"");
							atmos.setText(UiUtil.getAtmos(temp));
						}
					}
					// Once an address has been stored, the position line stays visible on later
					// fixes that lack one.
					if (addr != null && !"".equals(addr)) {
						position.setVisibility(View.VISIBLE);
						position.setText(" "+addr);

					}else {
						position.setVisibility(View.INVISIBLE);
					}

				} else {
					//定位失败
					Log.i("xcf","location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
				}
			}
		}
	}
}
