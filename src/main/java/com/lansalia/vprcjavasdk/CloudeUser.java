/*
 * Holds one entry of the cloud's "users" array. Gson fills the fields by reflection, so each field
 * name must match its JSON key; the fields are only read through the getters.
 */
package com.lansalia.vprcjavasdk;

/**
 * A registered user of the group, as the cloud lists it (Gson). create_time reads
 * "yyyy-MM-dd HH:mm:ss.SSSSSS".
 */
public class CloudeUser {
    private String clientid;
    private String client_name;
    private String create_time;

    public String getClientid() {
        return clientid;
    }

    public String getClient_name() {
        return client_name;
    }

    public String getCreate_time() {
        return create_time;
    }
}
