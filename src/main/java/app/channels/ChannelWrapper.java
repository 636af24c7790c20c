/*
 * Presents a stored channel model through the PSCChannel type without receiving the model at
 * creation. The model is looked up from ChannelManager by this wrapper's identity and then cached.
 * The channel type comes from the model's type string or, failing that, from how many of its
 * publications PublicationManager can resolve. The channel counts as the default when its id
 * equals the configured channel_id.
 */
package app.channels;

import com.dratazo.sdk.core.channels.PSCChannelModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.publication2.PublicationManager;

public final class ChannelWrapper extends PSCChannel {

    public PSCChannelModel model;

    // Gets the model from the model manager
    public final PSCChannelModel getModel() {
        // Until the manager has stored this wrapper, findModel returns null, and the lookup is
        // retried on the next call.
        if (model == null)  {
            model = ChannelManager.getInstance().findModel(this);
        }

        return model;
    }

    @Override
    public final String getId() {
        PSCChannelModel m = getModel();
        return (m != null ? m.getId() : null);
    }

    @Override
    public final PSCChannelType getType() {
        PSCChannelModel m = getModel();
        if (m != null) {
            String type = m.getType();
            if (type != null) {
                // Kiosk types are Multiple without looking at publications.
                if (type.equals("kiosk") || type.equals("kiosk_annual")) {
                    return PSCChannelType.Multiple;

                } else {
                    List<PSCPublication> publications = new ArrayList<>();
                    PSCChannelModel model = this.getModel();
                    if (model != null) {
                        // Publication maps take precedence over the plain id list; within a map,
                        // publication_id is preferred and id is the fallback.
                        if (model.getPublications() != null) {
                            for (Object p : model.getPublications()) {
                                if (p instanceof Map) {
                                    String id = (String) ((Map)p).get("publication_id");
                                    if (id == null) {
                                        id = (String) ((Map)p).get("id");
                                    }
                                    if (id != null) {
                                        PSCPublication publication = PublicationManager.getInstance().findPublicationById(id);
                                        if (publication != null) {
                                            publications.add(publication);
                                        }
                                    }
                                }
                            }

                        } else if (model.getPublicationsIds() != null) {
                            for (Object id : model.getPublicationsIds()) {
                                if (id instanceof String) {
                                    PSCPublication publication = PublicationManager.getInstance().findPublicationById((String) id);
                                    if (publication != null) {
                                        publications.add(publication);
                                    }
                                }
                            }
                        }
                    }

                    // Only publications that PublicationManager resolves are counted. With three
                    // ids and one found, the count is one, so the type is Single; zero found is
                    // also Single. A null model or type gives Unknown.
                    if (publications.size() > 1) {
                        return PSCChannelType.Multiple;
                    } else {
                        return PSCChannelType.Single;
                    }
                }
            }
        }

        return PSCChannelType.Unknown;
    }

    @Override
    public final boolean isDefault() {
        PSCChannelModel m = this.getModel();
        if (m == null) {
            return false;
        }

        HashMap<String, String> channelParams = ChannelManager.getInstance().channelParams;
        if (channelParams == null) {
            return false;
        }

        // On screens that are not large, this is the mobile channel id when a mobile pair is
        // configured.
        String defaultChannelId = channelParams.get("channel_id");

        return m.getId().equals(defaultChannelId);
    }
}
