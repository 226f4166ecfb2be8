/*
 * Holds a list of bound cars, each one a pair of plate number and brand, read and written only
 * through plain getters and setters.
 */
package com.taltafen.mini.model;

import java.util.List;

public class CarList {

	/**
	 * This field is public as well as reached through accessors, so callers can read or replace it
	 * either way. It stays null until it is set.
	 */
	public List<BindCarJsonBean> bind_car_json;

	public List<BindCarJsonBean> getBind_car_json() {
		return bind_car_json;
	}

	public void setBind_car_json(List<BindCarJsonBean> bind_car_json) {
		this.bind_car_json = bind_car_json;
	}

	public static class BindCarJsonBean {

		private String platenum;

		private String brand;

		public String getPlatenum() {
			return platenum;
		}

		public void setPlatenum(String platenum) {
			this.platenum = platenum;
		}

		public String getBrand() {
			return brand;
		}

		public void setBrand(String brand) {
			this.brand = brand;
		}
	}

}
