// Stand-in for the Baidu map SDK's address components of a reverse geocode.
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
	public String city;
	public String district;
	public String street;
	public String streetNumber;
}
