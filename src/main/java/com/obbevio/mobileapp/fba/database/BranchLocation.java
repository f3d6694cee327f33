/*
 * Stores one map point of the branch feed: its coordinates, an optional ATM and the branches
 * there, keyed by an id that the caller sets. The tests expect ids such as "branch::101::102" or
 * "atm::A1::A2".
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class BranchLocation extends RealmObject {

	@PrimaryKey
	private String id;

	private double latitude;

	private double longitude;

	private AtmLocation atm;

	private RealmList<Branch> branches;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setAtm(AtmLocation atm) {
		this.atm = atm;
	}

	public void setBranches(RealmList<Branch> branches) {
		this.branches = branches;
	}
}
