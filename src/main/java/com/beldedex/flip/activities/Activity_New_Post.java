/*
 * Composes a forum post with a subject, a body, up to five images and up to five attached files,
 * and posts it to the server under the "cid" from the launching intent. Each picked content URI
 * becomes a SelectedFile copy kept in one of two lists: images also feed a pager adapter, and
 * files are drawn as inflated rows. Publishing runs as a chain: images without a URL are uploaded
 * to S3 with a signed form POST, then files, and once both lists have URLs the post and their JSON
 * descriptions go to publish_post. The publishing flag, switched through setPublishing, blocks a
 * second start and locks the inputs until the chain ends in success or an error. S3 settings come
 * from FAPI.s3Config, checked on creation and on each connectivity event.
 */
package com.beldedex.flip.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.beldedex.flip.R;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.utils.CustomTypefaceSpan;
import com.beldedex.flip.utils.FileUtil;
import com.beldedex.flip.utils.PickImageAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Activity_New_Post extends AppCompatActivity_Ext {

    /**
     * Wraps one picked item. The content URI is copied to a local File through FileUtil.from, and
     * its name, size and guessed MIME type are kept for the JSON sent when publishing. url stays
     * null until the S3 upload succeeds, and hasUrl is how the upload chain tells finished items
     * from pending ones.
     */
    public class SelectedFile {
        private Context context;
        private String name;
        private String url;
        private File file;
        private String type;
        private Long size;

        public SelectedFile(Context context, Uri uri) throws IOException {
            this.context = context;
            this.file = FileUtil.from(context, uri);
            this.name = file.getName();
            // name was read just above, so it keeps the picked file's name even when checkFileName
            // moves the file under an encoded name.
            checkFileName();
            this.size = file.length();
            String type = URLConnection.guessContentTypeFromName(name);
            this.type = (type != null) ? type : "*/*";
            this.url = null;
        }

        /**
         * Encodes only the part before the last dot with URLEncoder and keeps the extension. For
         * example, "my photo.jpg" becomes "my+photo.jpg", while "report.pdf" encodes to itself and
         * is left alone. A name with no dot is encoded whole, with an empty extension.
         */
        private void checkFileName() {
            String fileName = this.file.getName();
            int dotIndex = fileName.lastIndexOf(".");
            String nameWithoutExt = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
            String ext = dotIndex >= 0 ? fileName.substring(dotIndex) : "";

            try {
                String newName = URLEncoder.encode(nameWithoutExt, "utf-8");
                newName = newName + ext;
                // When the encoded name differs, the file is moved into the app-private "uploads"
                // directory. If renameTo fails, the object keeps pointing at the old file.
                if (!newName.equals(this.getName())) {
                    ContextWrapper cw = new ContextWrapper(context);
                    File directory = cw.getDir("uploads", Context.MODE_PRIVATE);

                    File newFile = new File(directory, newName);
                    Boolean success = this.file.renameTo(newFile);
                    if (success) {
                        this.file = newFile;
                    }
                    Log.i("DEBUG", "Succes on rename: " + success.toString());
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Boolean hasUrl() {
            return this.url != null;
        }

        public File getFile() {
            return file;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Builds one entry of the "images" or "files" array for publish_post. publishEnd is
         * reached only after every item reports hasUrl, so url holds the S3 address by then.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                json.put("name", this.name);
                json.put("size", this.size);
                json.put("type", this.type);
                json.put("url", this.url);
            } catch (JSONException e) {
                Log.i("SELECTED FILE", "Error creando el objeto JSON: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Per-list caps. The pick buttons refuse to open a picker once a list is full, and
     * onActivityResult stops adding when a multi-pick would go past the cap.
     */
    private static final int IMAGES_LIMIT = 5;
    private static final int FILES_LIMIT = 5;
    /**
     * Request codes that tell onActivityResult whether the returned URIs are images or
     * attachments.
     */
    private static final int PHOTOSELECTED = 1;
    private static final int FILESELECTED = 2;

    private String cid;
    private TextView newPostNoFiles;
    private LinearLayout newPostPickContainer;
    private Button newPostPickImages;
    private Button newPostPickFiles;
    private ViewPager newPostImages;
    private LinearLayout newPostFilesContainer;
    private EditText newPostSubject;
    private EditText newPostBody;
    private ProgressBar newPostProgressBar;
    private Button publishPostButton;
    private String subject;
    private String body;
    private PickImageAdapter imagesAdapter;
    private Typeface fontawesome;
    /**
     * Set from the start of an upload chain until its first failure or the publish_post response.
     * publish returns at once while it is set, so repeated taps do not start a second chain.
     */
    private Boolean publishing = false;

    /**
     * Items are kept in pick order. An index in images matches the adapter's page, and an index in
     * files matches the row built by updateFilesList; the remove methods rely on both.
     */
    private ArrayList<SelectedFile> images = new ArrayList<>();
    private ArrayList<SelectedFile> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);

        // Connectivity is observed on an IO thread and delivered on the main thread. The shared
        // connected flag and the banner change only while this activity is the current one, but
        // FAPI.checkS3Config is called on every event, whichever activity is current.
        networkDisposable = ReactiveNetwork.observeNetworkConnectivity(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity connectivity) {
                        if (AppCompatActivity_Ext.currentActivity == Activity_New_Post.this) {
                            if (connectivity.getState() == NetworkInfo.State.DISCONNECTED) {
                                AppCompatActivity_Ext.connected = false;
                            } else if (connectivity.getState() == NetworkInfo.State.CONNECTED) {
                                AppCompatActivity_Ext.connected = true;
                            }
                            networkNotification();
                        }
                        FAPI.checkS3Config();
                    }
                });

        Intent i = getIntent();
        // The cid extra becomes the last path segment of publish_post; if it is absent, the
        // concatenation yields "null".
        this.cid = i.getStringExtra("cid");

        this.fontawesome = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        showSupportActionBar(R.layout.action_bar_custom);

        setActionBarTitle(R.string.new_post_title);

        getActionBarLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backToForum(RESULT_CANCELED);
            }
        });

        publishPostButton = (Button) findViewById(R.id.publishPost);
        // The label joins the paper-plane glyph, three spaces and the publish text. The span over
        // index 0 to 1 sets only the first character in the icon font, so the glyph string is
        // expected to be one character long.
        SpannableStringBuilder publish = new SpannableStringBuilder(String.format("%s   %s", getString(R.string.fa_paper_plane), getString(R.string.post_publish)));
        publish.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        setActionBarRight(publish);

        SpannableStringBuilder iconPublish = new SpannableStringBuilder(String.format("%s", getString(R.string.fa_paper_plane)));
        iconPublish.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // The in-page button shows the glyph alone, tinted with the inherited primary and text
        // colours.
        publishPostButton.setText(iconPublish);
        publishPostButton.getBackground().setColorFilter(primary_color, PorterDuff.Mode.SRC_ATOP);
        publishPostButton.setTextColor(text_color);

        // One listener serves both the action bar button and the in-page button, so both go
        // through publish and its guard.
        View.OnClickListener publishClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                publish();
            }
        };

        getActionBarRightButton().setOnClickListener(publishClickListener);
        publishPostButton.setOnClickListener(publishClickListener);

        newPostPickContainer = (LinearLayout) findViewById(R.id.newPostPickContainer);
        newPostPickImages = (Button) findViewById(R.id.newPostPickImages);
        newPostPickFiles = (Button) findViewById(R.id.newPostPickFiles);
        newPostImages = (ViewPager) findViewById(R.id.newPostImages);
        newPostFilesContainer = (LinearLayout) findViewById(R.id.newPostFilesContainer);
        newPostNoFiles = (TextView) findViewById(R.id.newPostNoFiles);

        newPostPickImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the current count is checked here. The picker allows multiple selection, so
                // any overflow is trimmed later in onActivityResult.
                if (images.size() < IMAGES_LIMIT) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setType("image/*");
                    startActivityForResult(intent, PHOTOSELECTED);
                } else {
                    showError(R.string.new_post_images_error);
                }
            }
        });

        newPostPickFiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (files.size() < FILES_LIMIT) {
                    Intent chooseFile;
                    chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                    chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                    chooseFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    chooseFile.setType("*/*");
                    startActivityForResult(chooseFile, FILESELECTED);
                } else {
                    showError(R.string.new_post_files_error);
                }
            }
        });

        imagesAdapter = new PickImageAdapter(this);
        newPostImages.setAdapter(imagesAdapter);
        // The pager stays hidden until the first images arrive in onActivityResult.
        newPostImages.setVisibility(View.GONE);

        newPostSubject = (EditText) findViewById(R.id.newPostSubject);
        newPostSubject.requestFocus();

        newPostBody = (EditText) findViewById(R.id.newPostBody);

        newPostProgressBar = (ProgressBar) findViewById(R.id.newPostProgressBar);

        newPostProgressBar.getIndeterminateDrawable().setColorFilter(getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        // Requests the S3 settings at start; publish refuses to run while FAPI.s3Config is null.
        FAPI.checkS3Config();
    }

    /**
     * Adds the item to the list and the adapter together, so an index means the same image in
     * both. If the SelectedFile copy throws, neither is changed.
     */
    private void addSelectedImage(Uri uri) throws IOException {
        this.images.add(new SelectedFile(this, uri));
        this.imagesAdapter.AddImage(uri);
    }

    /**
     * Removes by position from both the list and the adapter, and hides the pager once the last
     * image is gone.
     */
    public void removeSelectedImage(int index) {
        this.images.remove(index);
        this.imagesAdapter.RemoveImage(index);
        if (this.images.size() == 0) {
            this.newPostImages.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws every row after a deletion so each delete button gets its new position.
     */
    public void removeSelectedFile(int index) {
        this.files.remove(index);
        this.updateFilesList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored. A single pick arrives as data.getData() with no ClipData,
        // while a multi-pick arrives as ClipData whose item URIs are collected in order.
        if (resultCode == RESULT_OK) {
            ClipData tmpSelected = data.getClipData();
            Uri[] selected = null;
            if (tmpSelected == null) {
                selected = new Uri[]{data.getData()};
            } else {
                selected = new Uri[tmpSelected.getItemCount()];
                for (int i = 0; i < tmpSelected.getItemCount(); i++) {
                    selected[i] = tmpSelected.getItemAt(i).getUri();
                }
            }

            if (requestCode == PHOTOSELECTED) {
                if (this.images.size() == 0) {
                    this.newPostImages.setVisibility(View.VISIBLE);
                }

                // imgs counts only successful adds, so a URI whose copy fails does not use up a
                // slot. With 3 images held and 4 picked, the first two are added if their copies
                // succeed, and return ends the loop, dropping the other two.
                int imgs = this.images.size();
                for (Uri uri : selected) {
                    if (imgs >= IMAGES_LIMIT) {
                        return;
                    }

                    try {
                        addSelectedImage(uri);
                        imgs++;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == FILESELECTED) {
                // The same trimming applies to files, but break is used instead of return, so
                // updateFilesList still runs and shows the rows just added.
                int fls = this.files.size();
                for (Uri uri : selected) {
                    if (fls >= FILES_LIMIT) {
                        break;
                    }
                    try {
                        this.files.add(new SelectedFile(this, uri));
                        fls++;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                updateFilesList();
            }
        }
    }

    /**
     * Rebuilds the rows from files. With items present, the container is shown and the "no files"
     * label hidden; with none, the label is shown.
     */
    private void updateFilesList() {
        this.newPostFilesContainer.setVisibility((files.size() > 0) ? View.VISIBLE : View.GONE);

        if (files.size() > 0) {
            // Walks backwards so that removing a child does not shift the positions of children
            // not yet visited. Only RelativeLayout children, the kind inflated below, are removed;
            // other child views of the container stay.
            for (int index = this.newPostFilesContainer.getChildCount() - 1; index >= 0; index--) {
                View child = this.newPostFilesContainer.getChildAt(index);
                if (child instanceof RelativeLayout) {
                    this.newPostFilesContainer.removeView(child);
                }
            }

            this.newPostNoFiles.setVisibility(View.GONE);

            for (int i = 0; i < files.size(); i++) {
                SelectedFile file = this.files.get(i);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                RelativeLayout fileView = (RelativeLayout) inflater.inflate(R.layout.picker_file_item, null);
                ((TextView) fileView.findViewById(R.id.pickerFile)).setText(file.getName());
                Button pickerDeleteFileButton = (Button) fileView.findViewById(R.id.pickerDeleteFileButton);

                // Each delete button captures its position when the row is built. This stays
                // correct because every removal calls this method again, which renumbers all rows.
                final int finalIndex = i;
                pickerDeleteFileButton.setOnClickListener(new View.OnClickListener() {
                    public int index = finalIndex;

                    @Override
                    public void onClick(View view) {
                        Activity_New_Post.this.removeSelectedFile(this.index);
                    }
                });
                this.newPostFilesContainer.addView(fileView);
            }
        } else {
            this.newPostNoFiles.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the result to the caller and closes. RESULT_OK is sent only after the server accepts
     * the post; the back button sends RESULT_CANCELED.
     */
    public void backToForum(int result) {
        this.setResult(result);
        finish();
    }

    public void publish() {
        if (!publishing) {
            if (connected) {
                // Subject and body are trimmed, so whitespace-only input counts as empty. When a
                // field is empty or the S3 config is missing, the reason is only logged and no
                // alert is shown.
                this.subject = newPostSubject.getText().toString().trim();
                this.body = newPostBody.getText().toString().trim();
                Boolean canPublish = this.subject.length() > 0 && this.body.length() > 0 && FAPI.s3Config != null;
                if (canPublish) {
                    this.setPublishing(true);
                    // Images that already hold a URL from an earlier attempt are not uploaded
                    // again. After a failure, a new publish therefore resumes with only the items
                    // still pending.
                    if (this.images.size() == 0 || checkUploadFiles(images)) {
                        checkFilesToPublish();
                    } else {
                        s3UploadFile(this.images);
                    }
                } else {
                    String error;
                    if (this.subject.length() == 0) {
                        error = "missin subject";
                    } else if (this.body.length() == 0) {
                        error = "missing body";
                    } else if (FAPI.s3Config == null) {
                        error = "missing s3config";
                    } else {
                        error = "unknown.";
                    }

                    Log.i("DEBUG", "Cant publis: " + error);
                }
            } else {
                Log.i("DEBUG", "No Connection ");
                showError(R.string.connection_error);
            }
        }
    }

    /**
     * Second stage. It skips uploading when there are no files or all have URLs, and otherwise
     * uploads them; publishEnd always comes last.
     */
    private void checkFilesToPublish() {
        if (this.files.size() == 0 || checkUploadFiles(this.files)) {
            publishEnd();
        } else {
            s3UploadFile(this.files);
        }
    }

    /**
     * Starts one S3 POST for each item lacking a URL, all at once without waiting. Each success
     * re-checks the whole list, and only the response that finds every URL set moves on: to
     * checkFilesToPublish for images, to publishEnd for files. forImages compares by reference
     * with the images field to know which stage is running. Any error clears publishing and shows
     * an alert, while other requests in the same batch may still finish and set their URLs.
     */
    private void s3UploadFile(ArrayList<SelectedFile> uploadFiles) {
        final Boolean forImages = uploadFiles == images;
        for (SelectedFile item : uploadFiles) {
            if (!item.hasUrl()) {
                final SelectedFile file = item;
                // The object key is s3Config.path, the time to the second as 14 digits, "_" and
                // getName(); path "p/" with "cat.jpg" gives "p/<14 digits>_cat.jpg". getName
                // returns the name read before any rename, while the uploaded bytes come from
                // getFile.
                Date d = Calendar.getInstance().getTime();
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                final String timestamp = df.format(d);
                try {
                    JSONObject json = new JSONObject();
                    // These are the form fields of an S3 browser POST: the access key, pre-signed
                    // policy and signature from s3Config, a public-read ACL, and
                    // success_action_status 201, which makes S3 reply with an XML body holding the
                    // Key element read below. The file itself is sent as the "file" part.
                    json.put("AWSAccessKeyId", FAPI.s3Config.accesskey)
                            .put("acl", "public-read")
                            .put("success_action_status", "201")
                            .put("policy", FAPI.s3Config.base64Policy)
                            .put("signature", FAPI.s3Config.signature)
                            .put("key", FAPI.s3Config.path + timestamp + "_" + file.getName());

                    Log.i("S3Upload", "Enviando request a S3");
                    FAPI.post(FAPI.s3Config.getFullActionURL(), json, file.getFile(), "file")
                            .getAsString(new StringRequestListener() {
                                @Override
                                public void onResponse(String response) {
                                    Log.i("S3Upload", "Respuesta existosa");

                                    // Read the uploaded object's key from the S3 XML response
                                    XmlPullParser parser = Xml.newPullParser();
                                    // Steps through events until the first start tag named Key,
                                    // whose text is the stored object key. An empty Key element
                                    // leaves key null, just like a missing one.
                                    String key = null;
                                    try {
                                        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                                        parser.setInput(new StringReader(response));
                                        int event = parser.getEventType();
                                        while (event != XmlPullParser.END_DOCUMENT) {
                                            if (event == XmlPullParser.START_TAG) {
                                                String name = parser.getName();
                                                if (name.equals("Key")) {
                                                    parser.require(XmlPullParser.START_TAG, null, "Key");
                                                    if (parser.next() == XmlPullParser.TEXT) {
                                                        key = parser.getText();
                                                        parser.nextTag();
                                                    }
                                                    parser.require(XmlPullParser.END_TAG, null, "Key");
                                                    // The key has been read, so parsing stops here.
                                                    break;
                                                }
                                            }
                                            event = parser.next();
                                        }


                                        if (key == null) {
                                            Log.e("S3Upload", "Error con xml parser: Key no encontrado.");
                                            setPublishing(false);
                                            showError(R.string.new_post_no_key_upload_error);
                                        } else {
                                            Log.i("S3Upload", "Key encontrado");
                                            // The public URL is actionurl followed by the key:
                                            // actionurl "A/" and key "p/x.jpg" give "A/p/x.jpg".
                                            file.setUrl(FAPI.s3Config.actionurl + key);
                                            // Callbacks run one at a time on the main thread, so
                                            // only the last successful upload of this list sees
                                            // every URL set and starts the next stage once.
                                            if (checkUploadFiles(uploadFiles)) {
                                                if (forImages) {
                                                    checkFilesToPublish();
                                                } else {
                                                    publishEnd();
                                                }
                                            }
                                        }

                                    } catch (XmlPullParserException | IOException e) {
                                        Log.i("S3Upload", "Error con xml parser: " + e.getLocalizedMessage());
                                        e.printStackTrace();
                                        setPublishing(false);
                                        showError(R.string.new_post_xml_parser_error);
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    Log.i("S3Upload", "Error en request: " + anError.getLocalizedMessage());
                                    anError.printStackTrace();
                                    setPublishing(false);
                                    showError(R.string.new_post_s3_upload_error);
                                }
                            });

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("S3Upload", "Error preparando los parametros: " + e.getLocalizedMessage());
                    setPublishing(false);
                    showError(R.string.new_post_json_upload_error);
                }
            }
        }
    }

    /**
     * Final stage. It sends the user id, token, trimmed subject and body, and the images and files
     * arrays only when those lists are non-empty. publishing is cleared on any response. A body
     * with "valid" true closes the screen with RESULT_OK; anything else, including a missing key,
     * shows an alert and keeps the draft.
     */
    private void publishEnd() {
        try {
            JSONObject params = new JSONObject()
                    .put("user_id", FAPI.getUID())
                    .put("token", FAPI.getToken())
                    .put("subject", this.subject)
                    .put("body", this.body);
            if (images.size() > 0) {
                params.put("images", this.listToJSONArray(this.images));
            }
            if (files.size() > 0) {
                params.put("files", this.listToJSONArray(this.files));
            }
            FAPI.post("publish_post/" + this.cid, params)
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            setPublishing(false);
                            try {
                                if (response.has("valid") && response.getBoolean("valid")) {
                                    backToForum(RESULT_OK);
                                } else {
                                    showError(R.string.new_post_invalid_error);
                                }
                            } catch (JSONException e) {
                                Log.i("DEBUG", "JSON ERROR: " + e.getLocalizedMessage());
                                e.printStackTrace();
                                showError(R.string.new_post_json_error);
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            setPublishing(false);
                            showError(R.string.new_post_request_error);
                            Log.i("DEBUG", "Request ERROR: " + anError.getLocalizedMessage());
                        }
                    });
        } catch (JSONException e) {
            Log.i("DEBUG", "Pre Request ERROR: " + e.getLocalizedMessage());
            e.printStackTrace();
            setPublishing(false);
            showError(R.string.new_post_request_error);
        }
    }

    /**
     * Locks the text fields, the pick buttons and both publish buttons while publishing, so the
     * content cannot change during uploads.
     */
    private void enableViews(Boolean enable) {
        this.getActionBarRightButton().setEnabled(enable);
        this.publishPostButton.setEnabled(enable);
        this.newPostSubject.setEnabled(enable);
        this.newPostBody.setEnabled(enable);
        this.newPostPickFiles.setEnabled(enable);
        this.newPostPickImages.setEnabled(enable);
    }

    private JSONArray listToJSONArray(ArrayList<SelectedFile> items) {
        JSONArray array = new JSONArray();
        for (SelectedFile file : items) {
            array.put(file.toJSON());
        }
        return array;
    }

    /**
     * Returns true when every item has a URL, and also for an empty list; callers check for size 0
     * first anyway.
     */
    private Boolean checkUploadFiles(ArrayList<SelectedFile> items) {
        for (SelectedFile item : items) {
            if (!item.hasUrl()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens Activity_Alert from the inherited currentActivity with the message, sliding it up from
     * the bottom.
     */
    private void showError(String error) {
        Intent intent = new Intent(currentActivity, Activity_Alert.class);
        intent.putExtra("text", error);
        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
    }

    private void showError(int resource) {
        this.showError(getString(resource));
    }

    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.newPostProgressBar.setVisibility(show ? View.GONE : View.VISIBLE);
        this.newPostProgressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                newPostProgressBar.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });

        // This block runs last and replaces the listener set just above, so it decides the
        // outcome: show true ends visible at alpha 1, and show false fades to 0 and ends GONE.
        this.newPostProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        this.newPostProgressBar.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                newPostProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

    }

    /**
     * One switch for the busy state that sets the flag, the input lock and the spinner together;
     * every way a publish attempt can end calls it with false.
     */
    private void setPublishing(boolean publishing) {
        this.publishing = publishing;
        this.enableViews(!publishing);
        this.showProgress(publishing);
    }
}
