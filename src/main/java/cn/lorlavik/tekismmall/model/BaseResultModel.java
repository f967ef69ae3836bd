/*
 * Serializable base for result models that carry an error code.
 */
package cn.lorlavik.tekismmall.model;

import java.io.Serializable;

public class BaseResultModel implements Serializable {

	/**
	 * Starts at -1, not the int default 0, until a result sets it.
	 */
	private int error = -1;

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

}
