/*
 * Indexed list of houses, with removal by index.
 */
package cn.cydevex.zufang.controller;

public interface IHouseCollection {
	public int size();
	public IHouse getHouse(int index);
	public void remove(int index);
}
