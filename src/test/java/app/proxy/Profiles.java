package app.proxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Profile requests as the app sends them, built through buildProfile; keeps the sink's lines. */
final class Profiles {
    final List<String> lines = new ArrayList<>();

    /** A request with the envelope, a rule-set path and the given profile type. */
    static JSONObject request(String profileType) throws JSONException {
        return new JSONObject()
                .put(OutboundBuilder.envelopeKey, OutboundBuilder.envelopeMarker)
                .put("srs", "/data/srs")
                .put(OutboundBuilder.profileTypeKey, profileType);
    }

    JSONObject build(JSONObject request) throws Exception {
        return new JSONObject(OutboundBuilder.INSTANCE.buildProfile(request.toString(), lines::add));
    }
}
