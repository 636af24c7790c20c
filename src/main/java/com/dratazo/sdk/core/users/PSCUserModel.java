/*
 * Holds a signed-in user's id, email, plan id and watermark flag, filled by name from a map and
 * serialized by Jackson straight from its fields, and hands out a user object that is created on
 * first request. The constructor and Jackson both work by field name, which is why the data fields
 * carry @Keep.
 */
package com.dratazo.sdk.core.users;

import androidx.annotation.Keep;


import com.dratazo.sdk.external.PSCUser;

import java.lang.reflect.Field;
import java.util.HashMap;

import account.UserImpl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Jackson reads every field whatever its visibility, so the private fields serialize without
 * getters; the user wrapper is excluded.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PSCUserModel {

    @JsonIgnore
    public UserImpl user;

    @Keep
    private String id;

    @Keep
    private String email;

    @Keep
    private String planId;

    @Keep
    private Boolean isWatermark;

    /**
     * Each declared field except user takes the map value under its own name, and that value must
     * already have the field's type; a null map or missing key leaves the field null.
     */
    public PSCUserModel(HashMap json) {
        // Fill every field (except the user wrapper) from the map entry of the same name
        for (Field field : this.getClass().getDeclaredFields()) {
            if (!field.getName().equals("user")) {
                Object value = (json != null ? json.get(field.getName()) : null);
                if (value != null) {
                    try {
                        field.set(this, value);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @JsonIgnore
    public final PSCUser getUser() {
        // Built on the first call and reused afterwards, so every caller gets the same instance.
        if (user == null)
            user = new UserImpl();
        return user;
    }

    public final String getId() {
        return id;
    }

    public final String getEmail() {
        return email;
    }

    public final String getPlanId() {
        return planId;
    }

}
