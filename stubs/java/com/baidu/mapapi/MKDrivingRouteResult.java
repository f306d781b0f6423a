// Stand-in for the Baidu map SDK's MKDrivingRouteResult: the app never reads one.
package com.baidu.mapapi;

public class MKDrivingRouteResult {
}
