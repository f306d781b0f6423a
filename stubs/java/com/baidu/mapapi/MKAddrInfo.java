// Stand-in for the Baidu map SDK's reverse geocode result.
package com.baidu.mapapi;

public class MKAddrInfo {
	public MKGeocoderAddressComponent addressComponents;
	public String strBusiness;
}
