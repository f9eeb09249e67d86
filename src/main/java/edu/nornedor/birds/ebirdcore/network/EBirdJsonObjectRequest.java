/*
 * Base for requests whose reply is one JSON object mapped to a single model.
 * processResponseAsJsonObjectOfClass decodes the body, runs preprocessJSONObject, then builds the
 * model through findOrCreateByClassWithJSONObject. It calls no per-model hooks such as
 * modelCreated.
 */
package edu.nornedor.birds.ebirdcore.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import edu.nornedor.birds.ebirdcore.errors.ClassNotMappedException;
import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.JsonModel;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EBirdJsonObjectRequest<T> extends EBirdJsonRequest<T> {

    public EBirdJsonObjectRequest(int method, String url, String requestBody,
                                  Response.Listener<T> listener,
                                  Response.ErrorListener errorListener) {

        super(method, url, requestBody, listener, errorListener);
    }

    @SuppressWarnings("unchecked")
    public Response<T> processResponseAsJsonObjectOfClass(final NetworkResponse response,
                                      final Class<T> modelClass) {
        Response<T> results;

        try {
            // The charset comes from Content-Type, with utf-8 when none is named. An unknown
            // charset throws UnsupportedEncodingException and ends as a ParseError.
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            // The body must be a single object; an array body such as [{}] throws JSONException
            // and becomes a ParseError.
            JSONObject jSONObject = new JSONObject(jsonString);
            preprocessJSONObject(jSONObject);

            JsonModel object = EBirdModel.findOrCreateByClassWithJSONObject
                    (modelClass, jSONObject);

            // The cast is unchecked, so the model built for modelClass must be a T; a mismatch
            // surfaces where the value is used as T, not here.
            results = (Response<T>)Response.success(object, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            results = Response.error(new ParseError(e));
        } catch (JSONException e) {
            results = Response.error(new ParseError(e));
        } catch (InvocationTargetException e) {
            // Mapping and reflection failures are reported as UnrecoverableProcessingError, which
            // keeps them apart from malformed input.
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (NoSuchMethodException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (InstantiationException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (ClassNotMappedException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (IllegalAccessException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        }

        return results;
    }
}
