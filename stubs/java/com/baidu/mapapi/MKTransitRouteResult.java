// Stand-in for the Baidu map SDK's MKTransitRouteResult: the app never reads one.
package com.baidu.mapapi;

public class MKTransitRouteResult {
}
