/*
 * Holds the metadata of one file record and moves it between JSON and Java. The JSONObject
 * constructor reads the same seven string keys that toJSON writes back. getUrl turns the stored
 * scheme-less address into an encoded https URL.
 */
package com.beldedex.flip.items;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Item_Post_File {

    String tpfid;
    String ptid;

    public static final String CATEGORY_IMAGE = "image";
    public static final String CATEGORY_FILE = "file";

    String name;
    String type;
    String size;
    String url;
    String category;

    public Item_Post_File(String tpfid, String ptid, String name, String type, String size, String url, String category){

        this.tpfid = tpfid;
        this.ptid = ptid;
        this.name = name;
        this.type = type;
        this.size = size;
        this.url = url;
        this.category = category;
    }


    /**
     * Every key is read with getString, so a single missing key throws JSONException and no object
     * is built.
     */
    public Item_Post_File(JSONObject file) throws JSONException {

        this(file.getString("tpfid"), file.getString("ptid"), file.getString("name"), file.getString("type"), file.getString("size"), file.getString("url"), file.getString("category"));
    }

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        String full_url ="https:"+this.url;
        try{

            URL url = new URL("https:"+this.url);
            // getPort gives -1 when the URL names no port, and this constructor also reads -1 as
            // no port.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            return uri.toURL().toString();

        }catch (MalformedURLException | URISyntaxException e) {
            e.printStackTrace();

            Log.e("URL", "Fallo en URL: " + e.getMessage());

        }

        // Reached only when parsing fails, so callers still get the prefixed but unencoded string.
        return full_url;

    }

    public String getCategory() {
        return category;
    }

    /**
     * The object is returned either way; if a put fails, only the keys written before it are
     * present.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("tpfid", this.tpfid);
            json.put("ptid", this.ptid);
            json.put("name", this.name);
            json.put("type", type);
            json.put("size", size);
            json.put("url", url);
            json.put("category", category);
        } catch (JSONException e) {
            Log.e("JSON", "Error convirtiendo archivo a JSON: " + e.getLocalizedMessage());
            e.printStackTrace();

            return json;
        }
        return json;
    }
}
