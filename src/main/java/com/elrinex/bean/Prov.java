/*
 * An id and name pair used for either a province or a city, both stored as strings without checks.
 */
package com.elrinex.bean;

/**
 * 省份或城市
 */
public class Prov {
	private String id;
	private String name;//名称

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
