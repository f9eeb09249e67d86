/*
 * Authorised POST of a multipart/form-data body (text fields and files, such as a checklist's CSV
 * file) whose reply is a JSON array of models.
 */
package edu.nornedor.birds.ebirdcore.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import edu.nornedor.birds.ebirdcore.errors.ClassNotMappedException;
import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.JsonModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MultipartUploadRequest<T> extends EBirdJsonRequest<List<T>> {

    /**
     * One try of up to a minute: an upload is not repeated on its own, since a repeat would send
     * the checklist twice.
     */
    private static final DefaultRetryPolicy UPLOAD_RETRY_POLICY = new DefaultRetryPolicy(60000, 0, 1.0f);

    private static final String LINE_END = "\r\n";

    private final String boundary = "----ChecklistUpload" + UUID.randomUUID().toString().replace("-", "");

    /** The parts in the order they were added; each is a String value or a File. */
    private final List<String> partNames = new ArrayList<>();
    private final List<Object> partValues = new ArrayList<>();

    public MultipartUploadRequest(String url, Response.Listener<List<T>> listener,
                                  Response.ErrorListener errorListener) {
        super(Method.POST, url, null, listener, errorListener);
        setRetryPolicy(UPLOAD_RETRY_POLICY);
    }

    /** Adds a text field. */
    public void addPart(String name, String value) {
        partNames.add(name);
        partValues.add(value == null ? "" : value);
    }

    /** Adds a file, sent with its name and a content type guessed from it. */
    public void addPart(String name, File file) {
        partNames.add(name);
        partValues.add(file);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /** The parts, each opened by the boundary line, then the closing boundary. */
    @Override
    public byte[] getBody() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (int i = 0; i < partNames.size(); i++) {
                Object value = partValues.get(i);
                write(body, "--" + boundary + LINE_END);
                if (value instanceof File) {
                    File file = (File) value;
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    write(body, "Content-Disposition: form-data; name=\"" + partNames.get(i)
                            + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                    write(body, "Content-Type: " + (type != null ? type : "application/octet-stream") + LINE_END + LINE_END);
                    body.write(Files.readAllBytes(file.toPath()));
                } else {
                    write(body, "Content-Disposition: form-data; name=\"" + partNames.get(i) + "\"" + LINE_END);
                    write(body, "Content-Type: text/plain; charset=utf-8" + LINE_END + LINE_END);
                    write(body, (String) value);
                }
                write(body, LINE_END);
            }
            write(body, "--" + boundary + "--" + LINE_END);
        } catch (IOException e) {
            // An unreadable file cannot be sent; failing here reaches the error listener.
            throw new IllegalStateException("Could not read an upload part", e);
        }
        return body.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Parses the reply, a JSON array of objects, into instances of modelClass (a JsonModel with a
     * no-argument constructor), each loaded from its object. Malformed JSON gives a ParseError, a
     * class that cannot be built or loaded an UnrecoverableProcessingError.
     */
    @SuppressWarnings("unchecked")
    public Response<List<T>> processResponseAsJsonArrayOfClass(NetworkResponse response, Class<?> modelClass) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONArray array = new JSONArray(json);
            List<T> models = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                preprocessJSONObject(object);
                Object model = modelClass.getDeclaredConstructor().newInstance();
                if (!(model instanceof JsonModel)) {
                    throw new ClassNotMappedException(modelClass);
                }
                ((JsonModel) model).loadFromJsonObject(object);
                models.add((T) model);
            }
            return Response.success(models, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        } catch (ReflectiveOperationException | ClassNotMappedException e) {
            return Response.error(new UnrecoverableProcessingError(e));
        }
    }
}
