/*
 * BaseResult subclass that adds a single DataResult payload with a getter and setter.
 */
package com.mirira.happysongs.model;

public class GsonResult extends BaseResult{
	private DataResult data;

	public DataResult getData() {
		return data;
	}

	public void setData(DataResult data) {
		this.data = data;
	}
}
