/*
 * One stored schedule entry; the meaning of time depends on type, and lastTime is the day last
 * handled.
 */
package com.fennetra.service;

import java.io.Serializable;

class pushinfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String context;
	public long time;
	public long addTime;
	public long lastTime;
	public int type;
	
	public String toString() {
		return "pushinfo[" + id + "," + context + "," + time + ","+ addTime + "]";
	}

}
