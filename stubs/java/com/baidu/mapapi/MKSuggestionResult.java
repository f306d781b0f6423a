// Stand-in for the Baidu map SDK's MKSuggestionResult: the app never reads one.
package com.baidu.mapapi;

public class MKSuggestionResult {
}
