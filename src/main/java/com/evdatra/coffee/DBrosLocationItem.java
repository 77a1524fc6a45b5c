package com.evdatra.coffee;

import com.google.android.gms.maps.model.Marker;
import com.parse.ParseObject;

import java.util.Locale;

/**
 * One loaded store: its map marker, its StoreLocation object, name, address and distance in miles
 * from the device. Its text is the store's row in the store list.
 */
public class DBrosLocationItem {
	Marker marker;
	ParseObject poLocation;
	String sName;
	String sAddress;
	double dDistance;

	public DBrosLocationItem(Marker marker, ParseObject poLocation, String sName, String sAddress, double dDistance) {
		this.marker = marker;
		this.poLocation = poLocation;
		this.sName = sName;
		this.sAddress = sAddress;
		this.dDistance = dDistance;
	}

	@Override
	public String toString() {
		return sName + "\n" + sAddress + "\n" + String.format(Locale.US, "%.1f miles", dDistance);
	}
}
