/*
 * A model that reads itself from a streaming JSON parser, for replies too large to hold as one
 * JSONArray. The parser stands on the object's START_OBJECT; the model consumes the whole object.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

public interface JsonParserModel {

    void loadFromJsonParser(JsonParser parser) throws IOException;
}
