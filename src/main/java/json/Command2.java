/*
 * Writes and reads a list of OTP service types as JSON text, choosing the shape on read by peeking
 * at the next token, so null, a bare name or an array all decode.
 */
package json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.calderex.phoneposapi.personalisationapi.data.OtpServiceType;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Gson adapter of a list of OTP services: a JSON array of their names. A single name is read as a
 * list of one.
 */
public final class Command2 extends TypeAdapter<List<OtpServiceType>> {

    @Override
    public void write(JsonWriter out, List<OtpServiceType> value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginArray();
        for (OtpServiceType type : value) {
            // Writes the constant's name(), which valueOf on read turns back into the same
            // constant.
            out.value(type.name());
        }
        out.endArray();
    }

    @Override
    public List<OtpServiceType> read(JsonReader in) throws IOException {
        // Peeking does not consume the token, so the branches below can still read it.
        JsonToken token = in.peek();
        if (token == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        List<OtpServiceType> list = new ArrayList<>();
        if (token == JsonToken.STRING) {
            // valueOf matches names exactly, case included, and throws IllegalArgumentException
            // for an unknown name such as "sms" when the constant is SMS.
            list.add(OtpServiceType.valueOf(in.nextString()));
            return list;
        }
        // Any other token, for example a number, makes beginArray throw IllegalStateException.
        in.beginArray();
        while (in.hasNext()) {
            list.add(OtpServiceType.valueOf(in.nextString()));
        }
        in.endArray();
        return list;
    }
}
