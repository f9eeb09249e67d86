/*
 * Base for requests whose reply is a list of models; subclasses call one of three parsers from
 * parseNetworkResponse. Each parser walks the JSON elements in order, builds a model for every
 * element, passes it to modelCreated, and keeps it only if addModelToResponse returns true. In the
 * two org.json parsers, preprocessJSONObject runs first on each element; encoding and syntax
 * failures become a ParseError, and reflection or mapping failures an
 * UnrecoverableProcessingError. The Jackson parser reports every failure except encoding as
 * UnrecoverableProcessingError, and each success carries cache headers parsed from the response.
 */
package edu.nornedor.birds.ebirdcore.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import edu.nornedor.birds.ebirdcore.errors.ClassNotMappedException;
import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.JsonModel;
import edu.nornedor.birds.ebirdcore.models.JsonParserModel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EBirdJsonArrayRequest<T> extends EBirdJsonRequest<List<T>> {

    public EBirdJsonArrayRequest(int method, String url, String requestBody, Response.Listener<List<T>> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
    }

    /**
     * Decodes the body with the charset named in Content-Type, falling back to utf-8, and requires
     * the whole body to be a JSON array of objects. A non-object element throws JSONException, so
     * the entire response becomes a ParseError and no partial list is delivered. The casts to T
     * are unchecked, so modelClass must produce models of type T.
     */
    @SuppressWarnings("unchecked")
    public Response<List<T>> processResponseAsJsonArrayOfClass(final NetworkResponse response,
                                                               final Class<?> modelClass) {
        Response<List<T>> results;

        try {
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));

            JSONArray jSONArray = new JSONArray(jsonString);
            ArrayList<T> returnedList = new ArrayList<>();
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                // Runs before the model is built, so subclasses can change the object before
                // findOrCreateByClassWithJSONObject sees it.
                preprocessJSONObject(jSONObject);
                JsonModel model = EBirdModel.findOrCreateByClassWithJSONObject
                        (modelClass, jSONObject);
                // Every model reaches modelCreated, even one that addModelToResponse then leaves
                // out of the list.
                modelCreated((T)model);

                if (addModelToResponse((T)model)) {
                    returnedList.add(((T)model));
                }
            }

            // An empty array gives a successful empty list.
            results = Response.success(returnedList, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            results = Response.error(new ParseError(e));
        } catch (JSONException e) {
            results = Response.error(new ParseError(e));
        } catch (ClassNotMappedException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (InvocationTargetException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (NoSuchMethodException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (InstantiationException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (IllegalAccessException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        }

        return results;
    }

    // Same as processResponseAsJsonArrayOfClass, but wraps the body in brackets so a single object parses as an array
    @SuppressWarnings("unchecked")
    public Response<List<T>> processResponseAsJsonArrayOfClassWithAddedBraces(final NetworkResponse response,
                                                                  final Class<T> modelClass) {
        Response<List<T>> results;

        try {
            String jsonString =
                    new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));

            // A body of {"a":1} becomes [{"a":1}] and yields one model. A body that is already an
            // array, such as [{"a":1}], becomes [[{"a":1}]], so getJSONObject(0) throws and the
            // result is a ParseError. An empty body becomes [] and gives a successful empty list.
            JSONArray jSONArray = new JSONArray("["+jsonString+"]");
            ArrayList<T> returnedList = new ArrayList<>();
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                preprocessJSONObject(jSONObject);
                JsonModel model = EBirdModel.findOrCreateByClassWithJSONObject
                        (modelClass, jSONObject);
                modelCreated((T)model);

                if (addModelToResponse((T)model)) {
                    returnedList.add(((T)model));
                }
            }

            results = Response.success(returnedList, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            results = Response.error(new ParseError(e));
        } catch (JSONException e) {
            results = Response.error(new ParseError(e));
        } catch (ClassNotMappedException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (InvocationTargetException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (NoSuchMethodException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (InstantiationException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (IllegalAccessException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        }

        return results;
    }

    /**
     * Streams the raw bytes through Jackson, which detects the encoding from the bytes, and
     * creates each model with its no-argument constructor. If the first token is not START_ARRAY,
     * the result is a successful empty list. The loop goes on only while the token after each
     * object is START_OBJECT, so it stops at END_ARRAY. For a model that is not a JsonParserModel,
     * nothing reads past the object's opening brace, so the next token is a field name and the
     * loop ends after that one model.
     */
    public Response<List<T>> processResponseAsTokenizedJsonArrayOfClass(NetworkResponse response, Class<T> modelClass) {
        Response<List<T>> results;
        try {
            ArrayList<T> returnedList = new ArrayList<>();
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory factory = new JsonFactory(mapper);
            JsonParser parser = factory.createParser(response.data);

            if (parser.nextToken() == JsonToken.START_ARRAY) {
                while (parser.nextToken() == JsonToken.START_OBJECT) {
                    T objectToCreate = modelClass.newInstance();
                    if (objectToCreate instanceof JsonParserModel) {
                        ((JsonParserModel)objectToCreate).loadFromJsonParser(parser);
                    }
                    modelCreated(objectToCreate);
                    if (addModelToResponse(objectToCreate))
                        returnedList.add(objectToCreate);
                }
            }

            results = Response.success(returnedList, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            results = Response.error(new ParseError(e));
        } catch (IllegalAccessException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (JsonParseException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (IOException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        } catch (InstantiationException e) {
            results = Response.error(new UnrecoverableProcessingError(e));
        }

        return results;
    }

    /**
     * Called once for each model a parser builds, before addModelToResponse; the default does
     * nothing.
     */
    protected void modelCreated(T model) {
    }

    /**
     * Returning false drops the model from the delivered list without stopping the parse; the
     * default keeps every model.
     */
    protected boolean addModelToResponse(T model) {
        return true;
    }
}
