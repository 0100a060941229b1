package com.fenvirel.app.taxi340.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Catalog entry carried by a notification; its type tells the app what the message is about
 * ("11": the passenger is on board).
 */
public class CatalogBean implements Parcelable {

	private String type;

	/**
	 * Reads "type"; a number is taken as its text, and a missing type gives "".
	 */
	public CatalogBean(JSONObject json) {
		this.type = json.optString("type");
	}

	public String getType() {
		return type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.type);
	}

	protected CatalogBean(Parcel in) {
		this.type = in.readString();
	}

	public static final Parcelable.Creator<CatalogBean> CREATOR = new Parcelable.Creator<CatalogBean>() {
		@Override
		public CatalogBean createFromParcel(Parcel source) {
			return new CatalogBean(source);
		}

		@Override
		public CatalogBean[] newArray(int size) {
			return new CatalogBean[size];
		}
	};
}
