/*
 * Exercises the course forum against the seeded server: how posts and comments render, how
 * reactions are toggled at once and then corrected by the server, how rows reused for other items
 * keep their own data, who-reacted lists, comment writing, and new posts whose pictures and files
 * are uploaded to the bucket before the post is created. `forum` opens the same course's Forum tab
 * for every test, `post` and `seedPost` give access to an adapter item and to the matching seed
 * object, and `pictureWidth`, `fetch` and `link` read back what a post shows and download it as a
 * browser would. Tests that change the seed do so before `forum()` when the first load must see
 * it, or before a pull or a click when only the next request should.
 */
package com.beldedex.flip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.activities.Activity_Comments_Recycle;
import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_New_Post;
import com.beldedex.flip.activities.Activity_Reactions;
import com.beldedex.flip.adapters.RecyclerAdapter_Comment;
import com.beldedex.flip.adapters.RecyclerAdapter_Post;
import com.beldedex.flip.items.Item_Comment;
import com.beldedex.flip.items.Item_Post;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForumTest extends AppTest {
    /**
     * Raw image bytes used as the picked picture, and later compared with what the bucket stored.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mP4PEeIJMQwqmFUw/DVAACRgaEQ1ydlUQAAAABJRU5ErkJggg==");
    /** Ana's course "Seguridad en el trabajo" on its Forum tab. */
    private Activity_Course_Recycle forum() throws Exception {
        Activity courses = Host.logIn("ana.rojas", "flip123");
        Host.row(courses, R.id.coursesList, "Seguridad en el trabajo").findViewById(R.id.courseButton).performClick();
        Activity_Course_Recycle course = (Activity_Course_Recycle) Host.follow();
        Host.click(course, R.id.tab_forum);
        return course;
    }

    private static Item_Post post(Activity course, View row) {
        // Reads the `item` field of the adapter's ViewHolder for that row, which is the model the
        // adapter updates when a reaction is answered.
        return ((RecyclerAdapter_Post.ViewHolder) ((RecyclerView) course.findViewById(R.id.postsList)).getChildViewHolder(row)).item;
    }

    private JSONObject seedPost(int ptid) throws Exception {
        JSONArray posts = server.seed().getJSONArray("posts");
        // Linear search by `ptid`; a missing id fails the test with an AssertionError instead of
        // returning null.
        for (int i = 0; i < posts.length(); i++) if (posts.getJSONObject(i).getInt("ptid") == ptid) return posts.getJSONObject(i);
        throw new AssertionError("no post " + ptid);
    }

    /** The picture a pager shows once its page is made, and the link of a file list: fetched as the browser would. */
    private static int pictureWidth(ViewPager pager) {
        // A ViewPager creates its pages only during measure and layout, so it is sized to 400 ×
        // 300 exactly and laid out, and `settle()` lets the image load finish.
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 300);
        Host.settle();
        // The first child is taken to be an ImageView holding a BitmapDrawable; the bitmap width
        // tells which image was loaded.
        return ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth();
    }

    private static String fetch(String url) throws Exception {
        // Uses the app's own networking client so the request goes out the same way the app's
        // requests do; the response is closed by try-with-resources.
        try (Response r = AndroidNetworking.client.newCall(new Request.Builder().url(url).build()).execute()) {
            return r.body().string();
        }
    }

    private static String link(View row, int id) {
        // The span search covers characters 0 to 1000, enough for a short file list, and exactly
        // one link is required, so a row with two files fails here.
        URLSpan[] links = ((Spanned) ((TextView) row.findViewById(id)).getText()).getSpans(0, 1000, URLSpan.class);
        assertEquals(1, links.length);
        return links[0].getURL();
    }

    @Test
    public void postsShowAuthorBodyPicturesFilesUnreadMarkAndCounts() throws Exception {
        Activity_Course_Recycle course = forum();
        View photo = Host.row(course, R.id.postsList, "Foto de la nueva señalética");
        // The date line shows the author and the creation time in dd-MM-yyyy HH:mm.
        assertEquals("Por Camila Muñoz el 27-03-2024 15:30", Host.text(photo, R.id.postDate));
        assertTrue(org.robolectric.Shadows.shadowOf((WebView) photo.findViewById(R.id.postContent)).getLastLoadDataWithBaseURL().data.contains("bodega 2"));
        assertEquals(16, pictureWidth(photo.findViewById(R.id.postViewPager))); // the bucket's picture, not the 48 px placeholders
        assertEquals("plano_evacuacion.txt", Host.text(photo, R.id.postFiles).trim());
        String url = link(photo, R.id.postFiles);
        // The file link points at the bucket path posts/{uid}/{time}_{name} on the test server.
        assertTrue(url, url.matches("https://localhost:\\d+/flip-uploads/posts/103/20240327152800_plano_evacuacion.txt"));
        assertTrue(fetch(url).startsWith("Plano de evacuación"));
        // A post row is selected while unread, so this one has been read and the drill (line
        // below) has not.
        assertFalse(photo.findViewById(R.id.postContainer).isSelected());
        View report = Host.row(course, R.id.postsList, "Resultados de la inspección");
        assertEquals(course.getString(R.string.fa_thumbs_up) + " 2", Host.text(report, R.id.postLikes));
        assertEquals(course.getString(R.string.fa_comment) + " 2", Host.text(report, R.id.postComments));
        // A post without images hides its pager entirely.
        assertEquals(View.GONE, report.findViewById(R.id.postViewPager).getVisibility());
        assertTrue(Host.row(course, R.id.postsList, "Simulacro de evacuación").findViewById(R.id.postContainer).isSelected());
    }

    @Test
    public void aReactionTogglesAtOnceAndTheAnswerSettlesItOnePerUser() throws Exception {
        Activity_Course_Recycle course = forum();
        View drill = Host.row(course, R.id.postsList, "Simulacro de evacuación");
        Item_Post item = post(course, drill);
        // Tapping the likes counter opens the reaction picker.
        drill.findViewById(R.id.postLikes).performClick();
        assertEquals(View.VISIBLE, drill.findViewById(R.id.reactsContainer).getVisibility());
        drill.findViewById(R.id.buttonHeart).performClick();
        // The tap updates the item at once, yet the count stays 2 because the user's new like
        // replaces nothing yet counted; the server's answer is still pending.
        assertEquals(course.getString(R.string.fa_thumbs_up) + " 2", Host.text(drill, R.id.postLikes)); // before any answer
        // A second reaction while one request is in flight is ignored, so only the heart reaches
        // the server.
        drill.findViewById(R.id.buttonClap).performClick(); // dropped: one request at a time
        Host.settle();
        // The server's answer sets the type to "3" for the heart, and the seed records it under
        // user 101.
        assertEquals("3", item.getLikeType());
        assertEquals("3", seedPost(1211).getJSONObject("reactions").getString("101"));
        // Another type: the local toggle takes the like back, the answer keeps it with the new type.
        drill.findViewById(R.id.buttonClap).performClick();
        // A different type first toggles locally like a removal, then the answer restores the like
        // with type "1", and the count stays 2.
        assertFalse(item.isLiked());
        Host.settle();
        assertTrue(item.isLiked());
        assertEquals("1", item.getLikeType());
        assertEquals(course.getString(R.string.fa_thumbs_up) + " 2", Host.text(drill, R.id.postLikes));
        drill.findViewById(R.id.buttonClap).performClick(); // the same type again takes it back
        Host.settle();
        // Tapping the type already set removes the reaction: the type becomes null, the count
        // drops to 1, and only user 102's reaction is left on the server.
        assertFalse(item.isLiked());
        assertNull(item.getLikeType());
        assertEquals(course.getString(R.string.fa_thumbs_up) + " 1", Host.text(drill, R.id.postLikes));
        assertEquals("{\"102\":\"1\"}", seedPost(1211).getJSONObject("reactions").toString());
        // Offline, the optimistic toggle is undone at once because no request can be sent.
        Host.network(false); // offline nothing is sent: the tap is taken back
        drill.findViewById(R.id.buttonHeart).performClick();
        assertFalse(item.isLiked());
        assertEquals(course.getString(R.string.fa_thumbs_up) + " 1", Host.text(drill, R.id.postLikes));
    }

    @Test
    public void aRowReusedForAnotherPostOrCommentShowsOnlyItsOwnAuthorAndReactions() throws Exception {
        // Gives the photo post's author an avatar, so rebinding a row that showed a letter must
        // clear that letter.
        seedPost(1208).getJSONObject("autor").put("avatar", "https://localhost/avatars/camila.png");
        Activity_Course_Recycle course = forum();
        RecyclerView posts = course.findViewById(R.id.postsList);
        int photo = posts.getChildAdapterPosition(Host.row(course, R.id.postsList, "Foto de la nueva señalética"));
        View drill = Host.row(course, R.id.postsList, "Simulacro de evacuación"); // Jorge: no avatar, his letter
        // Rebinds the drill's holder to the photo post's position, as RecyclerView does when it
        // recycles a row.
        posts.getAdapter().bindViewHolder(posts.getChildViewHolder(drill), photo);
        assertEquals("", Host.text(drill, R.id.postUserAvatarLetter));
        // The letter and its coloured background from the previous author are cleared, not left
        // behind.
        assertNull(drill.findViewById(R.id.postUserAvatar).getBackground());

        Host.row(course, R.id.postsList, "Resultados de la inspección").findViewById(R.id.postComment).performClick();
        Activity comments = Host.follow();
        RecyclerView list = comments.findViewById(R.id.commentsList);
        int answer = list.getChildAdapterPosition(Host.row(comments, R.id.commentsList, "Están detallados"));
        View question = Host.row(comments, R.id.commentsList, "¿Cuáles eran");
        RecyclerAdapter_Comment.ViewHolder row = (RecyclerAdapter_Comment.ViewHolder) list.getChildViewHolder(question);
        Item_Comment reacted = row.item;
        question.findViewById(R.id.buttonLight).performClick();
        // The holder is rebound to another comment before the reaction answer arrives.
        list.getAdapter().bindViewHolder(row, answer); // scrolled to the answer before the server's reply
        Host.settle();
        // The answer updates the comment that was reacted to (now liked with 2 likes) and not the
        // row now showing the other comment, whose count stays 0.
        assertEquals(comments.getString(R.string.fa_thumbs_up) + " 0", Host.text(question, R.id.commentLikes));
        assertTrue(reacted.isLiked());
        assertEquals(2, reacted.getLikes());
    }

    @Test
    public void whoReactedToAPostOrACommentOneRowEachOrTheEmptyText() throws Exception {
        Activity_Course_Recycle course = forum();
        // Tapping a post's footer opens the list of who reacted.
        Host.row(course, R.id.postsList, "Resultados de la inspección").findViewById(R.id.postFooterContainer).performClick();
        Activity reactions = Host.follow();
        assertEquals(Activity_Reactions.class, reactions.getClass());
        // One emoji and name pair per reaction, followed by the screen's title.
        assertEquals("💪|Ana Rojas|👏|Pedro Soto|Reacciones a la publicación", String.join("|", Host.texts(reactions)));
        Host.row(course, R.id.postsList, "¿Dónde se piden los guantes").findViewById(R.id.postFooterContainer).performClick();
        // A post with no reactions shows the empty-state text instead of rows.
        assertEquals(View.VISIBLE, Host.follow().findViewById(R.id.reactionsEmpty).getVisibility());

        Host.row(course, R.id.postsList, "Resultados de la inspección").findViewById(R.id.postComment).performClick();
        Activity comments = Host.follow();
        View question = Host.row(comments, R.id.commentsList, "¿Cuáles eran");
        question.findViewById(R.id.commentLikes).performClick();
        question.findViewById(R.id.buttonLight).performClick();
        Host.settle();
        // Reacting to a comment raises its shown count from 1 to 2.
        assertEquals(comments.getString(R.string.fa_thumbs_up) + " 2", Host.text(question, R.id.commentLikes));
        question.findViewById(R.id.commentFooter).performClick();
        // The comment's footer opens the same reactions screen, now titled for a comment.
        assertEquals("💡|Ana Rojas|👍|Camila Muñoz|Reacciones al comentario", String.join("|", Host.texts(Host.follow())));
    }

    @Test
    public void aPostWhoseAuthorIsGoneStillOpensAndItsBodyShowsAsWritten() throws Exception {
        // Posts and comments with an empty author object must still bind and open.
        seedPost(1210).put("autor", new JSONObject()) // the author's account was removed: no name, no colour
                .put("body", "<p>Talla #8, 100% nitrilo.</p>")
                .put("comments", new JSONArray().put(new JSONObject().put("ptid", 5099).put("autor", new JSONObject())
                        .put("body", "En bodega.").put("created", "2024-04-02 18:00:00").put("reactions", new JSONObject())));
        Activity_Course_Recycle course = forum();
        Host.row(course, R.id.postsList, "¿Dónde se piden los guantes").findViewById(R.id.postComment).performClick();
        Activity comments = Host.follow();
        assertEquals("¿Dónde se piden los guantes nuevos?", Host.text(comments.getWindow().getDecorView(), R.id.fullPostTitle));
        Host.row(comments, R.id.commentsList, "En bodega.");
        // Data not in base64 is read as a url's: '#' would end it and '%' start an escape.
        var body = org.robolectric.Shadows.shadowOf((WebView) comments.findViewById(R.id.contentWebView)).getLastLoadData();
        // The body is loaded as base64, so its '#' and '%' characters reach the page unchanged.
        assertEquals("base64", body.encoding);
        assertEquals("<p>Talla #8, 100% nitrilo.</p>", new String(Base64.getMimeDecoder().decode(body.data), StandardCharsets.UTF_8));
    }

    @Test
    public void commentsAreReadAndWrittenWhereTheTimelineLetsStudentsComment() throws Exception {
        Activity_Course_Recycle course = forum();
        assertEquals("Foro (2)", ((Button) course.findViewById(R.id.tab_forum)).getText().toString());
        Host.row(course, R.id.postsList, "Simulacro de evacuación").findViewById(R.id.postComment).performClick();
        Activity comments = Host.follow();
        Intent request = Host.followed;
        assertEquals(Activity_Comments_Recycle.class, comments.getClass());
        // A post without comments shows the empty-comments text.
        assertEquals(View.VISIBLE, comments.findViewById(R.id.noCommentsText).getVisibility());
        EditText box = comments.findViewById(R.id.newCommentEditText);
        box.setText("   ");
        // A body of only spaces is not sent, so the seed post gets no `comments` array.
        Host.click(comments, R.id.newCommentButton); // nothing to send
        assertFalse(seedPost(1211).has("comments"));
        box.setText("¿A qué hora es el punto de encuentro?");
        Host.click(comments, R.id.newCommentButton);
        LinearLayout quick = comments.findViewById(R.id.newCommentAutoContainer);
        // After the first comment is sent, quick-reply buttons appear, and child 1 is the "De
        // acuerdo" reply.
        assertEquals("De acuerdo", ((Button) quick.getChildAt(1)).getText().toString());
        // A quick reply is sent as a comment by itself and clears the box.
        quick.getChildAt(1).performClick();
        Host.settle();
        assertEquals("", box.getText().toString());
        assertEquals(View.GONE, comments.findViewById(R.id.noCommentsText).getVisibility());
        assertEquals("Ana Rojas", Host.text(Host.row(comments, R.id.commentsList, "punto de encuentro"), R.id.commentAutor));
        assertEquals(2, ((RecyclerView) comments.findViewById(R.id.commentsList)).getAdapter().getItemCount());
        // Index 1 of the post's comments is the quick reply, sent after the typed one.
        assertEquals("De acuerdo", seedPost(1211).getJSONArray("comments").getJSONObject(1).getString("body"));
        // Returning to the forum marks the post read, updates its comment count and lowers the
        // forum tab's unread count from 2 to 1.
        Host.returnResult(comments, request, course); // back in the forum: the post read, its comments counted
        View drill = Host.row(course, R.id.postsList, "Simulacro de evacuación");
        assertFalse(drill.findViewById(R.id.postContainer).isSelected());
        assertEquals(course.getString(R.string.fa_comment) + " 2", Host.text(drill, R.id.postComments));
        assertEquals("Foro (1)", ((Button) course.findViewById(R.id.tab_forum)).getText().toString());

        // Closing comments on the timeline and pulling to refresh changes the post's button to
        // only viewing comments.
        server.seed().getJSONArray("courses").getJSONObject(1).getJSONObject("timeline").put("students_can_comment", 0);
        Host.pull(course, course.findViewById(R.id.postsList));
        drill = Host.row(course, R.id.postsList, "Simulacro de evacuación");
        assertEquals("Ver comentarios", Host.text(drill, R.id.postComment));
        drill.findViewById(R.id.postComment).performClick();
        // The comments screen opened then hides the input area.
        assertEquals(View.GONE, Host.follow().findViewById(R.id.newCommentEditTextContainer).getVisibility());
    }

    @Test
    public void aNewPostUploadsItsPicturesAndFilesToTheBucketThenShowsThemInTheForum() throws Exception {
        Activity_Course_Recycle course = forum();
        Host.click(course, R.id.newPostButton);
        Activity newPost = Host.follow();
        Intent request = Host.followed;
        assertEquals(Activity_New_Post.class, newPost.getClass());
        ((EditText) newPost.findViewById(R.id.newPostSubject)).setText("Señalética de la bodega 3");
        ((EditText) newPost.findViewById(R.id.newPostBody)).setText("Adjunto foto e informe.");
        Host.click(newPost, R.id.newPostPickImages);
        // `Host.pick` answers the picker the previous click opened, so each click must be followed
        // by its pick.
        Host.pick(newPost, Host.document("bodega3.png", PNG));
        Host.click(newPost, R.id.newPostPickFiles);
        Host.pick(newPost, Host.document("informe marzo.txt", "Tres letreros cambiados."));
        Host.click(newPost, R.id.publishPost);
        // Publishing uploads the attachments and creates the post, then finishes the screen.
        assertTrue(newPost.isFinishing());
        Host.returnResult(newPost, request, course);

        // The new post is listed first.
        View mine = ((RecyclerView) course.findViewById(R.id.postsList)).getChildAt(0);
        assertEquals("Señalética de la bodega 3", Host.text(mine, R.id.postTitle));
        assertEquals(16, pictureWidth(mine.findViewById(R.id.postViewPager)));
        String url = link(mine, R.id.postFiles); // the bucket's url: action url + the key path + time + "_" + name
        // The file name is URL-encoded in the link, so the space becomes %20.
        assertTrue(url, url.matches("https://localhost:\\d+/flip-uploads/posts/101/\\d{14}_informe%20marzo.txt"));
        assertEquals("Tres letreros cambiados.", fetch(url));
        JSONArray posts = server.seed().getJSONArray("posts");
        JSONObject image = posts.getJSONObject(posts.length() - 1).getJSONArray("images").getJSONObject(0);
        // The stored image URL is protocol-relative, starting with "//".
        assertTrue(image.getString("url").matches("//localhost:\\d+/flip-uploads/posts/101/\\d{14}_bodega3.png"));
        // The bucket stored the exact bytes that were picked, base64-encoded under the image's
        // key.
        assertEquals(Base64.getEncoder().encodeToString(PNG), server.seed().getJSONObject("uploads").getJSONObject(image.getString("key")).getString("data"));
    }

    @Test
    public void aPostTheServerRefusesCanBeSentAgain() throws Exception {
        Activity_Course_Recycle course = forum();
        Host.click(course, R.id.newPostButton);
        Activity newPost = Host.follow();
        ((EditText) newPost.findViewById(R.id.newPostSubject)).setText("Guantes");
        ((EditText) newPost.findViewById(R.id.newPostBody)).setText("¿Quedan guantes de nitrilo?");
        JSONObject timeline = server.seed().getJSONArray("courses").getJSONObject(1).getJSONObject("timeline");
        // Posting is closed on the server after the form opened, so the first publish is refused.
        timeline.put("students_can_post", 0); // closed meanwhile
        Host.click(newPost, R.id.publishPost);
        assertEquals(newPost.getString(R.string.new_post_invalid_error), Host.nextStarted().getStringExtra("text"));
        // After a refusal the publish button is enabled again and the typed post stays, so it can
        // be resent.
        assertTrue(newPost.findViewById(R.id.publishPost).isEnabled());
        timeline.put("students_can_post", 1); // open again: the same post goes out
        Host.click(newPost, R.id.publishPost);
        // With posting reopened, the same post is sent and the screen finishes.
        assertTrue(newPost.isFinishing());
    }

    @Test
    public void fiveImagesFiveFilesAndTheBucketRefusingAStalePolicy() throws Exception {
        Activity_Course_Recycle course = forum();
        Host.click(course, R.id.newPostButton);
        Activity newPost = Host.follow();
        Host.click(newPost, R.id.newPostPickImages);
        Host.pick(newPost, Host.document("img1.png", PNG), Host.document("img2.png", PNG), Host.document("img3.png", PNG),
                Host.document("img4.png", PNG), Host.document("img5.png", PNG), Host.document("img6.png", PNG));
        // Six images are picked but only five are kept.
        assertEquals(5, ((ViewPager) newPost.findViewById(R.id.newPostImages)).getAdapter().getCount());
        Host.click(newPost, R.id.newPostPickImages);
        // A further pick with five images already kept starts an alert instead of the picker.
        Intent refused = Host.nextStarted();
        assertEquals(Activity_Alert.class.getName(), refused.getComponent().getClassName());
        assertEquals(newPost.getString(R.string.new_post_images_error), refused.getStringExtra("text"));
        Host.click(newPost, R.id.newPostPickFiles);
        Host.pick(newPost, Host.document("doc1.txt", "1"), Host.document("doc2.txt", "2"), Host.document("doc3.txt", "3"),
                Host.document("doc4.txt", "4"), Host.document("doc5.txt", "5"), Host.document("doc6.txt", "6"));
        ViewGroup files = newPost.findViewById(R.id.newPostFilesContainer);
        // Of six picked files the last one kept is doc5.txt, so files are also capped at five.
        assertEquals("doc5.txt", Host.text(files.getChildAt(files.getChildCount() - 1), R.id.pickerFile));
        Host.click(newPost, R.id.newPostPickFiles);
        assertEquals(newPost.getString(R.string.new_post_files_error), Host.nextStarted().getStringExtra("text"));

        // The policy the app loaded no longer holds once the bucket's secret changes: the upload is refused.
        server.seed().getJSONObject("s3").put("secret", "rotated");
        ((EditText) newPost.findViewById(R.id.newPostSubject)).setText("Fotos");
        ((EditText) newPost.findViewById(R.id.newPostBody)).setText("Cinco fotos.");
        Host.click(newPost, R.id.publishPost);
        // Uploads signed with the stale policy are refused, and the screen shows the upload error
        // and stays open.
        assertEquals(newPost.getString(R.string.new_post_s3_upload_error), Host.nextStarted().getStringExtra("text"));
        assertFalse(newPost.isFinishing());
        assertTrue(newPost.findViewById(R.id.publishPost).isEnabled());
        // The bucket still holds only the seed's two uploads, and the post list keeps its 12
        // posts, so nothing was stored or created.
        assertEquals(2, server.seed().getJSONObject("uploads").length()); // the seed's
        assertEquals(12, server.seed().getJSONArray("posts").length());

        server.seed().getJSONArray("courses").getJSONObject(1).getJSONObject("timeline").put("students_can_post", 0);
        // With posting closed on the timeline, a pull hides the new-post button.
        Host.pull(course, course.findViewById(R.id.postsList)); // posting closed: no button
        assertEquals(View.GONE, course.findViewById(R.id.newPostButton).getVisibility());
    }
}
