package responses;

/** A response that names the request key it answers. */
public interface KeyedResponse {

    keys.Key getKey();
}
