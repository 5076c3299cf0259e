package com.akamai.amp.bidder.aps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Describes the content that bids are requested for. Its JSON form (toString) is the ad break
 * pattern payload sent with the bid request.
 */
public class ApsContentInfo {

    private final String id;
    private final String rating;
    private final List<String> genres;
    private final String channel;
    private final int duration;

    /**
     * @param id content id (the media guid)
     * @param rating content rating, may be null
     * @param genres content genres, may be null
     * @param channel channel or network name, may be null
     * @param duration content duration in seconds
     */
    public ApsContentInfo(String id, String rating, List<String> genres, String channel, int duration) {
        this.id = id;
        this.rating = rating;
        this.genres = genres;
        this.channel = channel;
        this.duration = duration;
    }

    /**
     * The JSON payload, for example {"id":"movie1","rating":"PG","genres":["drama"],
     * "channel":"one","duration":120}. Null values are left out.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("id", id);
            json.putOpt("rating", rating);
            if (genres != null) json.put("genres", new JSONArray(genres));
            json.putOpt("channel", channel);
            json.put("duration", duration);
        } catch (JSONException e) {
            // Only thrown for non-finite numbers, which an int never is.
        }
        return json.toString();
    }
}
