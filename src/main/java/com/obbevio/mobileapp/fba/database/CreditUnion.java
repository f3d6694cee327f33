/*
 * Stores the credit union's record: its institution id and the names of its ATM networks and
 * branch services, as string lists such as AtmNetworkMapper and BranchServiceMapper build.
 */
package com.obbevio.mobileapp.fba.database;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CreditUnion extends RealmObject {

	@PrimaryKey
	private String id;

	private String instId;

	private RealmList<String> atmNetworks;

	private RealmList<String> branchServices;

	public void setId(String id) {
		this.id = id;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public void setAtmNetworks(RealmList<String> atmNetworks) {
		this.atmNetworks = atmNetworks;
	}

	public void setBranchServices(RealmList<String> branchServices) {
		this.branchServices = branchServices;
	}
}
