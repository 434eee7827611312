/*
 * Reads device identity and network details once, at construction, from the Android
 * TelephonyManager and Build constants, and returns them through getters. Any value that cannot be
 * read keeps its placeholder default, "-" or "0".
 */
package com.pelreria.core4voip.india24.handler;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceHandler 
{	
	private TelephonyManager manager = null;
	private String model = "-";
	private String manufacturer = "-";
	private String osVersion = "-";
	private String deviceID = "0";
	private String countryCode = "0";
	private String netID = "0";
	
	public DeviceHandler(Context context)
	{
		init(context);
	}
	
	private void init(Context context)
	{
		manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String tmp = manager.getDeviceId();
		// A null or empty device id becomes "0".
		deviceID = (tmp != null && !tmp.equals("")) ? tmp : "0";
		
		model = Build.MODEL;
		manufacturer = Build.MANUFACTURER;
		osVersion = Build.VERSION.RELEASE;
		
		String networkOperator = manager.getNetworkOperator();
		// The operator string is MCC followed by MNC: "40445" gives country code "404" and network
		// id "45"; strings shorter than five characters keep both at "0".
		if(networkOperator.length() >= 5)
		{
			countryCode = networkOperator.substring(0, 3);
			netID = networkOperator.substring(3);
		}
	}
	
	public String getDeviceModel()
	{
		return model;
	}
	
	public String getManufacturer()
	{
		return manufacturer;
	}
	
	public String getOsVersion()
	{
		return osVersion;
	}
	
	public String getIMEI()
	{
		return deviceID;
	}
	
	public String getCountryCode()
	{
		return countryCode;
	}
	
	public String getNetworkId()
	{
		return netID;
	}
}
