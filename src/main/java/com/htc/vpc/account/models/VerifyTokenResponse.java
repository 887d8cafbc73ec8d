/*
 * Parses a token verification reply from a JSON object: account and client ids, an expiry as a
 * long, a list of scope strings and an email address.
 */
package com.htc.vpc.account.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifyTokenResponse {

    private String account_id;
    private String client_id;
    private long expires_in;
    private List<String> scope;
    private String emailAddress;

    public VerifyTokenResponse(JSONObject json) {

        // Set before the null check, so getScope() never returns null; with no input or no "scope"
        // array the list stays empty.
        scope = new ArrayList<String>();

        if (json != null) {

            // account_id
            account_id = json.optString("account_id");

            // client_id
            client_id = json.optString("client_id");

            // expires_in
            expires_in = json.optLong("expires_in");

            // scope
            JSONArray scopes = json.optJSONArray("scope");
            // Elements are read in order through optString, so ["read","write"] yields a two-item
            // list and a non-string entry becomes its string form.
            if (scopes != null && scopes.length() > 0) {
                for (int i = 0; i < scopes.length(); i++) {
                    String s = scopes.optString(i);
                    scope.add(s);
                }
            }

            // emailAddress
            emailAddress = json.optString("emailAddress");
        }
    }

    public String getAccount_id() {
        return account_id;
    }

    public String getClient_id() {
        return client_id;
    }

    public long getExpires_in() {
        return expires_in;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it show up in this object.
     */
    public List<String> getScope() {
        return scope;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
