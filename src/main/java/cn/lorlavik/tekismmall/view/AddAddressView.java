/*
 * Controller for the add/edit address screen: it wraps the activity's form fields and an area
 * picker made of three wheels (province, city, district). The activity must already have its
 * layout set before this is built, since every view is looked up in the constructor. Choosing an
 * area updates the area-name label at once; showAddressDetail fills the form from the activity's
 * data model when editing; and the getters read the live field text and the picker's selection for
 * submission.
 */
package cn.lorlavik.tekismmall.view;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.activity.AddAddressActivity;
import cn.lorlavik.tekismmall.model.EditOrderAddress;

// 地址添加view类
public class AddAddressView {

	private AddAddressActivity activity;
	private AddressView addressView;
	private AreaSelectView areaView;

	public AddAddressView(AddAddressActivity activity) {
		this.activity = activity;
		this.addressView = new AddressView(activity);
		// The picker works on the whole window's decor view and is given the three wheel view ids
		// in province, city, district order.
		this.areaView = new AreaSelectView(this.activity.getWindow()
				.getDecorView(), new int[] { R.id.wv_province, R.id.wv_city,
				R.id.wv_district });
		areaView.show();
		this.areaView.setAreaChangedListener(new AreaSelectView.AreaChangedListener() {
			@Override
			public void onAreaChanged(long areaId, String areaName) {
				// The label is looked up on each change and receives the area name the picker
				// reports.
				TextView tvAreaName = (TextView) activity
						.findViewById(R.id.tv_address_areaname);
				tvAreaName.setText(areaName);
			}
		});
	}

	// 显示要编辑的收货地址
	public void showAddressDetail() {
		EditOrderAddress address = activity.getDataModel().getAddress();
		// 如果有数据就显示出来
		if (address.getId() != 0) {
			this.addressView.consignee.setText(address.getConsignee());
			this.addressView.phone.setText(address.getPhone());
			this.addressView.zipcode.setText(address.getZipCode());
			this.addressView.detail.setText(address.getAddress());
			this.addressView.areaname.setText(address.getAreaName());
			// The tree path positions the three wheels on the saved area.
			this.areaView.setCurrentArea(address.getTreePath());
		}
	}

	// 返回提交按钮
	public View getCommitButton() {
		return this.activity.findViewById(R.id.btn_save);
	}

	// 返回按钮
	public View getBackButton() {
		return this.activity.findViewById(R.id.btn_back);
	}

	// 收货人
	public String getConsignee() {
		return addressView.consignee.getText().toString();
	}

	// 电话号码
	public String getPhone() {
		return addressView.phone.getText().toString();
	}

	// 邮编
	public String getZipCode() {
		return addressView.zipcode.getText().toString();
	}

	// 详细地址
	public String getDetail() {
		return addressView.detail.getText().toString();
	}

	// 获取完整地址名称
	public String getAreaName() {
		// Name and id come from the picker's current selection, not from the area-name label.
		return this.areaView.getFullAreaName();
	}

	// 获取地区ID
	public long getAreaId() {
		return this.areaView.getAreaId();
	}

	/**
	 * Caches the five form views found in the activity at construction.
	 */
	class AddressView {
		public EditText consignee; // 收货人
		public EditText phone; // 电话号码
		public EditText zipcode; // 邮编
		public EditText detail; // 详细地址
		public TextView areaname; // 完整的区域名字

		AddressView(Activity activity) {
			consignee = (EditText) activity
					.findViewById(R.id.et_address_consignee);
			phone = (EditText) activity.findViewById(R.id.et_address_phone);
			zipcode = (EditText) activity.findViewById(R.id.et_address_zipcode);
			areaname = (TextView) activity
					.findViewById(R.id.tv_address_areaname);
			detail = (EditText) activity.findViewById(R.id.et_address_detail);
		}
	}
}
