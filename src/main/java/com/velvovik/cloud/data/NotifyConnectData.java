/*
 * Holds a token together with mount, org and enterprise id lists and a member id, all set once
 * through the constructor. The lists are stored by reference.
 */
package com.velvovik.cloud.data;

import java.util.ArrayList;

public class NotifyConnectData {

	private String token;

	private ArrayList<Integer> mount_ids;

    private ArrayList<Integer> org_ids;

    private ArrayList<Integer> ent_ids;

    private int member_id;

	public NotifyConnectData(String token, ArrayList<Integer> mount_ids, ArrayList<Integer> org_ids, ArrayList<Integer> ent_ids, int member_id) {
		this.token = token;
		this.mount_ids = mount_ids;
        this.org_ids = org_ids;
        this.ent_ids = ent_ids;
        this.member_id = member_id;
	}
}
