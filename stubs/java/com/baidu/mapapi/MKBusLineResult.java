// Stand-in for the Baidu map SDK's MKBusLineResult: the app never reads one.
package com.baidu.mapapi;

public class MKBusLineResult {
}
