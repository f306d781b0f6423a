/*
 * Keyword search with a history list and a querier for the results.
 */
package cn.cydevex.zufang.controller;

public interface ISearch {
	public String[] getHistory();
	public IHouseQuerier getHouseQuerier();
	
	//使用前，要设置过滤参数
	public void setKeyword(String keyword);
}
