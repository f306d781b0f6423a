// Stand-in for the Baidu map SDK's MKPoiResult: the app never reads one.
package com.baidu.mapapi;

public class MKPoiResult {
}
