/*
 * Holds one channel's settings, filled by reflection from a loosely typed map and serialized by
 * Jackson from its private fields. The constructor first builds a plain list of link strings from
 * the map's tracked-link entries, then copies each map value whose key matches a declared field
 * name. merge lets a newer model overwrite only the fields it actually has, keeping old values
 * where the newer one is null, and combines the stored link lists instead of replacing them.
 */
package com.dratazo.sdk.core.channels;

import androidx.annotation.Keep;


import app.reporting.ErrorReporter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import app.config.AppConfig;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PSCChannelModel {

    public PSCChannelModel(HashMap channelData) {
        // The caller's map is changed in place: when tracked_links is present, its links key is
        // overwritten by the derived list. For example, tracked_links holding a map with link "a",
        // a map without a link, and a bare string yields links ["a"].
        if (channelData != null) {
            ArrayList tracked_links = (ArrayList)channelData.get("tracked_links");
            if (tracked_links != null) {
                ArrayList<String> links = new ArrayList();
                for (Object obj : tracked_links) {
                    if (obj instanceof HashMap) {
                        HashMap trackedLinkHashMap = (HashMap)obj;
                        String link = (String)trackedLinkHashMap.get("link");
                        if (link != null) {
                            links.add(link);
                        }
                    }
                }
                channelData.put("links", links);
            }
        }
        // Only fields declared in this class are checked, so keys must match field names exactly.
        // A value of the wrong type makes field.set throw, and the exception is caught, so that
        // field is left unset while the others are still filled.
        Field[] declaredFields = getClass().getDeclaredFields();
        for (Field field : declaredFields) {
            Object obj = (channelData != null ? channelData.get(field.getName()) : null);
            if(obj != null) {
                try {
                    field.setAccessible(true);
                    field.set(this, obj);
                }catch(Exception e) {
                    Objects.requireNonNull(ErrorReporter.getInstance());
                }
            }
        }
    }

    @Keep
    private String id;
    @Keep
    private String token;
    @Keep
    private String revokeToken;
    @Keep
    private String revokeTokenStored;
    @Keep
    private ArrayList<String> links;
    @Keep
    private ArrayList<String> linksStored;
    @Keep
    private String name;
    @Keep
    private String iconId;
    @Keep
    private String androidIconId;
    @Keep
    private String type;
    @Keep
    private HashMap custom;
    @Keep
    private ArrayList publicationsIds;
    @Keep
    private ArrayList publications;
    @Keep
    private HashMap analytics;
    @Keep
    private HashMap pushNotifications;
    @Keep
    private HashMap inAppPurchases;


    @JsonIgnore
    public final void merge(PSCChannelModel newModel) {
        // Every field follows the same rule. A non-null value in newModel replaces this one by
        // reference, so both models then share the same list or map objects, and a null never
        // clears an existing value.
        if (newModel.id != null) {
            id = newModel.id;
        }
        if (newModel.token != null) {
            token = newModel.token;
        }
        if (newModel.revokeToken != null) {
            revokeToken = newModel.revokeToken;
        }
        if (newModel.links != null) {
            links = newModel.links;
        }

        if (newModel.revokeTokenStored != null) {
            revokeTokenStored = newModel.revokeTokenStored;
        }
        if (newModel.linksStored != null) {
            // Worked example: stored [a, b] merged with new [b, c] gives a set of a, b, c.
            // Removing the stored links leaves [c], and appending them gives [c, a, b]. Duplicates
            // inside the old stored list come back because that list is appended whole.
            if (linksStored != null) {
                // Union of both lists, with the links already stored moved to the end
                List[] lists = new List[1];
                lists[0] = newModel.linksStored;
                HashMap entries = AppConfig.entries;
                Set set = new LinkedHashSet<>();
                set.addAll(linksStored);
                for (int i = 0; i < 1; i++) {
                    set.addAll(lists[i]);
                }
                ArrayList merged = (ArrayList) AppConfig.toList(set);
                merged.removeAll(linksStored);
                merged.addAll(linksStored);
                linksStored = merged;
            }
            else {
                linksStored = newModel.linksStored;
            }
        }

        if (newModel.name != null) {
            name = newModel.name;
        }
        if (newModel.iconId != null) {
            iconId = newModel.iconId;
        }
        if (newModel.androidIconId != null) {
            androidIconId = newModel.androidIconId;
        }
        if (newModel.type != null) {
            type = newModel.type;
        }
        if (newModel.custom != null) {
            custom = newModel.custom;
        }
        if (newModel.publicationsIds != null) {
            publicationsIds = newModel.publicationsIds;
        }
        if (newModel.publications != null) {
            publications = newModel.publications;
        }
        if (newModel.analytics != null) {
            analytics = newModel.analytics;
        }
        if (newModel.pushNotifications != null) {
            pushNotifications = newModel.pushNotifications;
        }
        if (newModel.inAppPurchases != null) {
            inAppPurchases = newModel.inAppPurchases;
        }
    }

    public final HashMap getAnalytics() {
        return this.analytics;
    }

    public final String getId() {
        return this.id;
    }

    public final ArrayList<String> getLinksStored() {
        return this.linksStored;
    }

    public final ArrayList getPublications() {
        return this.publications;
    }

    public final ArrayList getPublicationsIds() {
        return this.publicationsIds;
    }

    public final HashMap getPushNotifications() {
        return this.pushNotifications;
    }

    public final String getType() {
        return this.type;
    }
}
