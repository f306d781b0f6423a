// Stand-in for the Baidu map SDK's MKWalkingRouteResult: the app never reads one.
package com.baidu.mapapi;

public class MKWalkingRouteResult {
}
