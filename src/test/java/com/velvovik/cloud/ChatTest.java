/*
 * Robolectric tests that run the real app as alice against a live drive server while other users,
 * and alice's second device, talk to the server as raw socket.io clients on the /dialog namespace.
 * Those clients emit sendMessage events as JSON strings, and the app's views show the result, read
 * through AppDriver's shown text and the list adapters. The tests also check server state over
 * HTTP (unread counts, saved files) and what the raw clients receive. aliceSignedIn must run
 * before any chat is opened. Sockets made by chatSocket are kept in one shared list, and
 * closeChats tears them down together with the app's chat singleton after each test.
 */
package com.velvovik.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.velvovik.cloud.activitys.AnnouncementActivity;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.DrawingBoardActivity;
import com.velvovik.cloud.activitys.FolderActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.util.CloudApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * Each test gets a fresh Robolectric application, but SocketIOManager is a singleton that outlives
 * it, so closeChats releases it after every test.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Dialog id of the alice–bob private chat, used both in emitted payloads and in the unread
     * query; it holds ':' and '&', so aliceUnread URL-encodes it before putting it in the path.
     */
    private static final String PRIVATE = "private:1&2&120";
    /**
     * Socket callbacks run on socket.io threads, hence copy-on-write lists here and for every
     * received or stored list in the tests.
     */
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    /** A user's own chat client: another socket on the /dialog namespace, signed in with their token. */
    private Socket chatSocket(String user, String password, List<JSONObject> received) throws Exception {
        // The token comes from the server for these credentials.
        String token = AppDriver.serverToken(user, password);
        String dateline = String.valueOf(System.currentTimeMillis());
        // The signature covers exactly the token and the dateline that go into the query on the
        // next lines.
        String sign = AppDriver.sign(Map.of("token", token, "dateline", dateline));
        IO.Options options = new IO.Options();
        // Without forceNew, the client could reuse a cached connection to the same host, together
        // with the query, and so the token, of an earlier socket; bob and alice's second device
        // each need their own.
        options.forceNew = true;
        options.query = "token=" + token + "&dateline=" + dateline + "&sign=" + URLEncoder.encode(sign, "UTF-8");
        Socket socket = IO.socket("http://" + DriveServer.host() + "/dialog", options);
        // Each "message" event's first argument is the delivered message as a JSONObject; the
        // caller's list is how a test sees what the server sent to this user.
        socket.on("message", args -> received.add((JSONObject) args[0]));
        List<Object> connected = new CopyOnWriteArrayList<>();
        socket.on("connected", connected::add);
        socket.connect();
        // Registered before the wait, so closeChats still closes the socket if the wait fails.
        clients.add(socket);
        // Returns only after the server's "connected" event, so a test's next emit goes through a
        // session the server has already accepted.
        AppDriver.idleUntil(() -> !connected.isEmpty());
        return socket;
    }

    /**
     * The payload is sent as a JSON string, with metadata nested as a string inside it; session_id
     * comes from the text's hashCode, so two identical texts get the same session_id.
     */
    private static void says(Socket from, String dialogId, String act, String text) throws Exception {
        from.emit("sendMessage", new JSONObject().put("dialog_id", dialogId).put("act", act).put("content", text)
                .put("metadata", new JSONObject().put("title", text).put("state", "0").toString())
                .put("session_id", "s-" + text.hashCode()).toString());
    }

    /** The other clients close; the app's chat singleton, which outlives the test's app, goes as at sign-out. */
    @After
    public void closeChats() {
        clients.forEach(Socket::close);
        // Drops the app's chat singleton, so the next test's sign-in builds a new connection
        // instead of reusing this one.
        SocketIOManager.release();
    }

    /** Alice signed in from the start screen, her chat connected and synced. */
    private static MainViewActivity aliceSignedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.app.Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        MainViewActivity main = AppDriver.signIn(app, start, "alice", "alice123");
        // The condition is polled, and runStartedServices runs inside it, so it is retried on
        // every round until the chat connection state reads 3 and the main view has its indicator.
        AppDriver.idleUntil(() -> {
            try {
                AppDriver.runStartedServices(app);
            } catch (Exception e) {
                // The poll's lambda cannot throw checked exceptions, so failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            return SocketIOManager.getInstance().getConnectionState() == 3 && main.findViewById(R.id.indicator) != null;
        });
        return main;
    }

    /** Bob's line brings his chat to alice's Messages tab; she opens it there. */
    private static DialogMessageActivity aliceOpensBobsChat(MainViewActivity main, Socket bob, String line) throws Exception {
        // Sends first and then opens, so the chat row exists on the Messages tab before the tap.
        says(bob, PRIVATE, "message", line);
        return aliceOpensBobsChat(main, line);
    }

    /** Alice opens bob's chat on her Messages tab; it shows its newest line. */
    private static DialogMessageActivity aliceOpensBobsChat(MainViewActivity main, String newest) throws Exception {
        AppDriver.openTab(main, 0);
        AppDriver.tap(main.findViewById(R.id.list), "Bob Builder");
        DialogMessageActivity chat = AppDriver.follow(main, DialogMessageActivity.class);
        // Returning only once the newest line shows means the chat's first page has loaded before
        // the caller looks at rows.
        AppDriver.idleUntil(() -> AppDriver.shownText(chat.findViewById(R.id.message_list)).contains(newest));
        return chat;
    }

    /** The texts of the chat's rows, those scrolled out of sight too. */
    private static List<String> rows(ListView messages) {
        List<String> out = new ArrayList<>();
        // Goes by the adapter's count, not the visible children, so rows scrolled out of view are
        // included.
        for (int i = 0; i < messages.getCount(); i++) {
            // Adapter items that are not DialogMessage are skipped, so only message contents are
            // returned.
            if (messages.getItemAtPosition(i) instanceof DialogMessage) {
                out.add(((DialogMessage) messages.getItemAtPosition(i)).getContent());
            }
        }
        return out;
    }

    /** What the server counts unread for alice in the chat, asked with her session's token. */
    private static int aliceUnread() {
        try {
            String token = CloudApi.getInstance().getToken();
            // GET /dialog/{id} with the session token and a signature over the token alone; the
            // reply's unread_count is the number compared in the tests.
            URL url = new URL("http://" + DriveServer.host() + "/dialog/" + URLEncoder.encode(PRIVATE, "UTF-8")
                    + "?token=" + token + "&sign=" + URLEncoder.encode(AppDriver.sign(Map.of("token", token)), "UTF-8"));
            try (InputStream in = url.openStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("unread_count");
            }
        } catch (Exception e) {
            // Wrapped unchecked so the method can be called inside idleUntil conditions.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aliceOpensBobsChatFromTheMessagesTabAndTheyTalk() throws Exception {
        MainViewActivity main = aliceSignedIn();

        // Bob writes to alice; the chat shows up on her Messages tab.
        List<JSONObject> toBob = new CopyOnWriteArrayList<>();
        Socket bob = chatSocket("bob", "bob123", toBob);
        says(bob, PRIVATE, "message", "Hi Alice");
        AppDriver.openTab(main, 0);
        ListView dialogs = main.findViewById(R.id.list);
        // (?s) lets .* span lines; the pattern needs "Bob Builder", any one line, then "Hi Alice"
        // on consecutive lines, so the preview must sit under bob's name in the row.
        AppDriver.idleUntil(() -> AppDriver.shownText(dialogs).matches("(?s).*Bob Builder\n[^\n]*\nHi Alice\n.*"));
        AppDriver.tap(dialogs, "Bob Builder");
        DialogMessageActivity chat = AppDriver.follow(main, DialogMessageActivity.class);
        ListView messages = (ListView) chat.findViewById(R.id.message_list);
        AppDriver.idleUntil(() -> AppDriver.shownText(messages).contains("Hi Alice"));

        // Blank text is not sent; alice answers and bob's client gets it from the server.
        EditText input = (EditText) chat.findViewById(R.id.chat_edit);
        View send = chat.findViewById(R.id.chat_send_btn);
        // Three spaces count as blank, so the send button stays disabled.
        input.setText("   ");
        assertFalse(send.isEnabled());
        input.setText("Hello Bob");
        assertTrue(send.isEnabled());
        send.performClick();
        AppDriver.idleUntil(() -> !toBob.isEmpty());
        // get(0) is alice's reply, which holds only if bob's listener was not given his own "Hi
        // Alice".
        assertEquals("Hello Bob", toBob.get(0).getString("content"));
        assertEquals(PRIVATE, toBob.get(0).getString("dialog_id"));

        // Bob's next line shows in the open chat.
        says(bob, PRIVATE, "message", "How is the spec going?");
        AppDriver.idleUntil(() -> AppDriver.shownText(messages).contains("How is the spec going?"));
        assertTrue(AppDriver.shownText(messages).contains("Hello Bob"));
        // Leaving goes through the main view's onNewIntent, after which the server must report
        // nothing unread.
        leave(main, chat);
        AppDriver.idleUntil(() -> aliceUnread() == 0);

        // Bob writes while the chat is closed; opening it and leaving without a word tells the
        // server alice has read it.
        says(bob, PRIVATE, "message", "Lunch?");
        // Both the list preview and the server count are awaited, so the unread count of 1 is
        // known before the reopen clears it.
        AppDriver.idleUntil(() -> AppDriver.shownText(dialogs).contains("Lunch?") && aliceUnread() == 1);
        AppDriver.tap(dialogs, "Bob Builder");
        DialogMessageActivity reopened = AppDriver.follow(main, DialogMessageActivity.class);
        AppDriver.idleUntil(() -> AppDriver.shownText(reopened.findViewById(R.id.message_list)).contains("Lunch?"));
        // Finishing directly, with no reply and no leave intent, must still bring the server's
        // unread count to 0.
        reopened.finish();
        AppDriver.idleUntil(() -> aliceUnread() == 0);
    }

    @Test
    public void twoFilesSharedInAnOpenChatBothShowAndASentLineShowsOnce() throws Exception {
        MainViewActivity main = aliceSignedIn();
        Socket bob = chatSocket("bob", "bob123", new CopyOnWriteArrayList<>());
        ListView messages = (ListView) aliceOpensBobsChat(main, bob, "Morning").findViewById(R.id.message_list);
        // Both shares carry the same rights.
        for (String path : List.of("Welcome.txt", "Contracts/Template.txt")) {
            // dir 0 marks a file; filename is the part after the last '/':
            // "Contracts/Template.txt" has '/' at index 9, so it gives "Template.txt", and
            // "Welcome.txt" gives index -1+1 = 0, the whole path.
            JSONObject file = new JSONObject().put("mount_id", LibraryFilesTest.COMPANY_DOCS).put("dir", 0)
                    .put("fullpath", path).put("filename", path.substring(path.lastIndexOf('/') + 1));
            // A file share has empty content, with file and permission sent as JSON-array strings.
            bob.emit("sendMessage", new JSONObject().put("dialog_id", PRIVATE).put("act", "message").put("content", "")
                    .put("file", "[" + file + "]").put("permission", "[\"file_preview\",\"file_read\"]").toString());
        }
        // The second share is awaited first; after it, the first is expected to be shown already.
        AppDriver.idleUntil(() -> AppDriver.shownText(messages).contains("Template.txt"));
        assertTrue(AppDriver.shownText(messages).contains("Welcome.txt"));

        // Alice's line stays one row once the server's copy of it (type 0: delivered) is back.
        ((EditText) messages.getRootView().findViewById(R.id.chat_edit)).setText("Noted");
        messages.getRootView().findViewById(R.id.chat_send_btn).performClick();
        // Waits until the last adapter item is a DialogMessage of type 0, the server's copy
        // replacing or matching the local pending one.
        AppDriver.idleUntil(() -> messages.getItemAtPosition(messages.getCount() - 1) instanceof DialogMessage
                && ((DialogMessage) messages.getItemAtPosition(messages.getCount() - 1)).getType() == 0);
        List<String> shown = rows(messages);
        // Tail check: "Morning", the two empty-content file rows, then one "Noted"; a duplicate
        // "Noted" row would shift the tail and fail.
        assertEquals(List.of("Morning", "", "", "Noted"), shown.subList(shown.size() - 4, shown.size()));
    }

    @Test
    public void aLineBobSentBeforeAliceSignedInShowsInTheChatBesideALiveOne() throws Exception {
        Socket bob = chatSocket("bob", "bob123", new CopyOnWriteArrayList<>());
        List<Object> stored = new CopyOnWriteArrayList<>();
        // The server answers each stored message with a "response" event to the sender; counting
        // them shows each line is stored.
        bob.on("response", stored::add);
        says(bob, PRIVATE, "message", "Before one");
        // Waiting after each send keeps the two lines in order, and both are stored before alice
        // signs in.
        AppDriver.idleUntil(() -> stored.size() == 1);
        says(bob, PRIVATE, "message", "Before two");
        AppDriver.idleUntil(() -> stored.size() == 2);
        MainViewActivity main = aliceSignedIn();
        ListView messages = (ListView) aliceOpensBobsChat(main, bob, "Live").findViewById(R.id.message_list);
        AppDriver.idleUntil(() -> rows(messages).contains("Before one"));
        List<String> shown = rows(messages);
        // Rows before "Before one" are ignored; from it on, the two stored lines must precede the
        // live one, each shown once.
        assertEquals(List.of("Before one", "Before two", "Live"), shown.subList(shown.indexOf("Before one"), shown.size()));
    }

    /** One downward drag at the top of the chat, and the page of older lines it loads, if any. */
    private static void pullDown(ListView messages) throws Exception {
        // The drag only counts at the top of the list, so it scrolls there and waits for the first
        // visible position to be 0.
        messages.setSelection(0);
        AppDriver.idleUntil(() -> messages.getFirstVisiblePosition() == 0);
        long now = SystemClock.uptimeMillis();
        // A synthetic drag: down at y 50, moves to 150 and 250 (200 px downward), up after one
        // second of event time.
        messages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        messages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 150, 0));
        messages.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, 250, 0));
        messages.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 50, 250, 0));
        // Advances the main looper by a second so delayed callbacks started by the drag run before
        // the header is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View loading = messages.getRootView().findViewById(R.id.chat_header_view);
        // The loading header goes GONE once the load finishes, or at once if nothing was loaded.
        AppDriver.idleUntil(() -> loading.getVisibility() == View.GONE);
    }

    /** Drags until a drag loads nothing more: the chat's first line is reached. */
    private static List<String> pullToTheFirstLine(ListView messages) throws Exception {
        int shown;
        do {
            // Counts before each drag; the loop ends on the first drag that adds no rows, e.g. 50
            // growing to 100 loops again, and 100 staying 100 stops.
            shown = messages.getCount();
            pullDown(messages);
        } while (messages.getCount() > shown);
        return rows(messages);
    }

    /** Alice leaves the chat; the main view it brings forward (CLEAR_TOP) gets the intent. */
    private static void leave(MainViewActivity main, DialogMessageActivity chat) {
        chat.finish();
        // Robolectric does not hand the chat's started intent to the existing main view, so the
        // intent is delivered to its protected onNewIntent by reflection.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(chat).getNextStartedActivity()));
    }

    @Test
    public void olderLinesPulledDownAfterTheChatIsOpenedAgainShowOnce() throws Exception {
        Socket bob = chatSocket("bob", "bob123", new CopyOnWriteArrayList<>());
        List<Object> stored = new CopyOnWriteArrayList<>();
        bob.on("response", stored::add);
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 200; i++) {
            // 200 lines, each awaited through bob's response count, so all are stored in order
            // before alice signs in.
            says(bob, PRIVATE, "message", "Line " + i);
            lines.add("Line " + i);
            int sent = i;
            AppDriver.idleUntil(() -> stored.size() == sent);
        }
        // The chat opens on the newest 50; a downward drag at the top loads older ones.
        MainViewActivity main = aliceSignedIn();
        DialogMessageActivity chat = aliceOpensBobsChat(main, "Line 200");
        // A single drag on the first opening loads one older page, before the chat is left and
        // reopened.
        pullDown((ListView) chat.findViewById(R.id.message_list));

        // Opened again, the chat pulls down to its first line, then again once all is stored.
        for (int time = 0; time < 2; time++) {
            leave(main, chat);
            chat = aliceOpensBobsChat(main, "Line 200");
            List<String> shown = pullToTheFirstLine((ListView) chat.findViewById(R.id.message_list));
            assertEquals(lines, shown.stream().filter(row -> row.startsWith("Line ")).collect(Collectors.toList()));
        }
    }

    @Test
    public void aPictureFromBobShowsInAlicesOpenChat() throws Exception {
        MainViewActivity main = aliceSignedIn();
        Socket bob = chatSocket("bob", "bob123", new CopyOnWriteArrayList<>());
        ListView messages = (ListView) aliceOpensBobsChat(main, bob, "Here is the plan").findViewById(R.id.message_list);

        // Bob's app puts the picture into the chat (create_file, then its bytes) and sends the
        // address it writes for it.
        String base = "http://" + DriveServer.host();
        // The signature covers all three parameters; each value is URL-encoded when the query is
        // built below.
        Map<String, String> params = Map.of("token", AppDriver.serverToken("bob", "bob123"), "dialog_id", PRIVATE,
                "fullpath", "plan.png");
        StringBuilder query = new StringBuilder("sign=" + URLEncoder.encode(AppDriver.sign(params), "UTF-8"));
        for (Map.Entry<String, String> e : params.entrySet()) {
            query.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        String session;
        // create_file replies with an upload session id used in the next request's path.
        try (InputStream in = new URL(base + "/2/file/create_file?" + query).openStream()) {
            session = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("session");
        }
        HttpURLConnection put = (HttpURLConnection) new URL(base + "/upload/" + session).openConnection();
        put.setDoOutput(true);
        // The body is a 40x30 PNG; the server's reply gives the filehash of the stored bytes.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", put.getOutputStream());
        String filehash = new JSONObject(new String(put.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getString("filehash");
        // The picture goes as [img] around the /dl/{filehash}/image.png address, and metadata
        // repeats the 40x30 size and the filehash.
        bob.emit("sendMessage", new JSONObject().put("dialog_id", PRIVATE).put("act", "message")
                .put("content", "[img]" + base + "/dl/" + filehash + "/image.png[/img]").put("session_id", "s-picture")
                .put("metadata", new JSONObject().put("img_width", 40).put("img_height", 30).put("filehash", filehash).toString())
                .toString());

        // The row loads the picture from the server.
        AppDriver.idleUntil(() -> {
            // Finds the first row view with the incoming-photo id; it counts as loaded once its
            // ImageView has a drawable.
            ImageView photo = messages.findViewById(R.id.dialog_message_from_normal_item_photo_iv);
            return photo != null && photo.getDrawable() != null;
        });

        // A press grays the picture; when the list takes the gesture over to scroll, the gray goes.
        ImageView photo = messages.findViewById(R.id.dialog_message_from_normal_item_photo_iv);
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // ACTION_DOWN must set a color filter on the drawable (the gray).
        assertTrue(photo.getDrawable().getColorFilter() != null);
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // ACTION_CANCEL, as sent when the list takes the gesture, must remove the filter again.
        assertEquals(null, photo.getDrawable().getColorFilter());
    }

    @Test
    public void oneMessageInANewChatShowsAnUnreadBadgeOfOne() throws Exception {
        MainViewActivity main = aliceSignedIn();
        // Carol writes in a chat of her own, which alice has not opened, using its own dialog id.
        says(chatSocket("carol", "carol123", new CopyOnWriteArrayList<>()), "private:1&3&120", "message", "Hi from Sales");
        AppDriver.openTab(main, 0);
        ListView dialogs = main.findViewById(R.id.list);
        // The first wait only needs some number on the line before "Carol Sales" as the badge.
        AppDriver.idleUntil(() -> AppDriver.shownText(dialogs).matches("(?s).*\\d+\nCarol Sales\n[^\n]*\nHi from Sales\n.*"));
        // A further second of wall-clock time lets any late or repeated count arrive before the
        // badge is checked.
        long settled = System.currentTimeMillis() + 1000;
        AppDriver.idleUntil(() -> System.currentTimeMillis() > settled);
        // The badge line must be exactly "1", at the start of the text or after a newline, so a
        // count of 2 or 11 fails.
        assertTrue(AppDriver.shownText(dialogs).matches("(?s)(.*\n)?1\nCarol Sales\n.*"));
    }

    @Test
    public void theNoticeRowOpensTheAnnouncementsWithTheSeededAndANewNoticeAndARowShowsItsText() throws Exception {
        MainViewActivity main = aliceSignedIn();
        AppDriver.openTab(main, 0);
        ListView dialogs = main.findViewById(R.id.list);
        // The Announcements row is awaited first, so the notice arrives into a list already shown.
        AppDriver.idleUntil(() -> AppDriver.shownText(dialogs).contains("Announcements\n"));
        // Alice's other device publishes a notice to the enterprise.
        says(chatSocket("alice", "alice123", new CopyOnWriteArrayList<>()), "notice:120", "notice", "Office closed on Friday");
        AppDriver.idleUntil(() -> AppDriver.shownText(dialogs).contains("Office closed on Friday"));
        AppDriver.tap(dialogs, "Announcements");
        AnnouncementActivity notices = AppDriver.follow(main, AnnouncementActivity.class);
        View list = notices.findViewById(R.id.announcement_list);
        // The list must show the seeded "Welcome" notice before the new one.
        AppDriver.idleUntil(() -> AppDriver.shownText(list).matches("(?s).*Welcome\n.*Office closed on Friday\n.*"));

        // The seeded notice, posted before alice signed in, came from the server; its row shows its text.
        AppDriver.tap(list, notices.getString(R.string.ent_notice_view_details));
        // Tapping the details label opens a dialog; its decor view text is what is checked.
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String shown = AppDriver.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The shown text is the assertion message, so a failure prints what the dialog held.
        assertTrue(shown, shown.startsWith("Welcome\nWelcome to Velvovik Demo Co..\n"));
    }

    @Test
    public void aFolderBobSharesInTheChatIsSavedWithItsFilesIntoTheFolderAlicePicks() throws Exception {
        MainViewActivity main = aliceSignedIn();
        // dir 1 marks a folder; bob shares the Contracts folder of COMPANY_DOCS with read
        // permission only.
        JSONObject folder = new JSONObject().put("mount_id", LibraryFilesTest.COMPANY_DOCS).put("dir", 1)
                .put("fullpath", "Contracts").put("filename", "Contracts");
        chatSocket("bob", "bob123", new CopyOnWriteArrayList<>()).emit("sendMessage", new JSONObject().put("dialog_id", PRIVATE)
                .put("act", "message").put("content", "").put("file", "[" + folder + "]").put("permission", "[\"file_read\"]").toString());
        AppDriver.openTab(main, 0);
        AppDriver.tap(main.findViewById(R.id.list), "Bob Builder");
        DialogMessageActivity chat = AppDriver.follow(main, DialogMessageActivity.class);

        // A long press on the folder's row offers to save it to a library.
        View row = LibraryFilesTest.await(() -> LibraryFilesTest.shown(chat.getWindow().getDecorView(), "Contracts"));
        // The matched view may be a child text; parents are climbed until the view that takes long
        // clicks.
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        // The first entry of the long-press action list is the save-to-library action.
        AppDriver.tap(LibraryFilesTest.dialogView(), chat.getResources().getStringArray(R.array.dialog_message_long_press_actions)[0]);
        FolderActivity picker = AppDriver.follow(chat, FolderActivity.class);
        LibraryFilesTest.pickFolder(picker, "Company Docs", "Designs", "Contracts");
        // Saving is checked on the server: "Contracts" appears under Designs/, then its contents
        // must be exactly Template.txt.
        AppDriver.idleUntil(() -> LibraryFilesTest.serverNames(LibraryFilesTest.COMPANY_DOCS, "Designs/").contains("Contracts"));
        assertEquals(List.of("Template.txt"), LibraryFilesTest.serverNames(LibraryFilesTest.COMPANY_DOCS, "Designs/Contracts/"));
    }

    @Test
    public void aMessageWhileTheAppIsInTheBackgroundIsNotifiedAndTheNotificationOpensTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainViewActivity main = aliceSignedIn();
        Socket bob = chatSocket("bob", "bob123", new CopyOnWriteArrayList<>());
        // Bob's socket connects before the app goes to the background, so only the message arrives
        // while it is there.
        AppDriver.toBackground();
        says(bob, PRIVATE, "message", "Are you there?");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One-element array so the lambda can hand the found notification out; it is assigned
        // inside the poll's condition.
        Notification[] posted = new Notification[1];
        // Polls until a posted notification's content text holds bob's line.
        AppDriver.idleUntil(() -> (posted[0] = shadowOf(notifications).getAllNotifications().stream().filter(n ->
                String.valueOf(shadowOf(n).getContentText()).contains("Are you there?")).findFirst().orElse(null)) != null);

        // Tapped, it brings the main view back, which opens bob's chat.
        posted[0].contentIntent.send();
        // The tap's PendingIntent started the main view; it is taken from the application's
        // started activities.
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), tapped.getComponent().getClassName());
        // Delivered to the existing main view, which must open bob's chat from it.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, tapped);
        DialogMessageActivity chat = AppDriver.follow(main, DialogMessageActivity.class);
        ListView messages = (ListView) chat.findViewById(R.id.message_list);
        AppDriver.idleUntil(() -> AppDriver.shownText(messages).contains("Are you there?"));
    }

    @Test
    public void aDrawingSentInBobsChatReachesHisClientAsAPicture() throws Exception {
        MainViewActivity main = aliceSignedIn();
        List<JSONObject> toBob = new CopyOnWriteArrayList<>();
        says(chatSocket("bob", "bob123", toBob), PRIVATE, "message", "Draw me the plan");
        AppDriver.openTab(main, 0);
        AppDriver.tap(main.findViewById(R.id.list), "Bob Builder");
        DialogMessageActivity chat = AppDriver.follow(main, DialogMessageActivity.class);
        AppDriver.idleUntil(() -> AppDriver.shownText(chat.findViewById(R.id.message_list)).contains("Draw me the plan"));

        // The add button opens the function list, whose entry at index 2 starts the drawing board.
        chat.findViewById(R.id.chat_add_btn).performClick();
        AppDriver.tap(chat.getWindow().getDecorView(), chat.getResources().getStringArray(R.array.chat_add_function_type)[2]);
        DrawingBoardActivity board = AppDriver.follow(chat, DrawingBoardActivity.class);
        View paper = board.findViewById(R.id.drawing_board_view);
        long now = SystemClock.uptimeMillis();
        // One stroke from (10,10) to (60,40), so the drawing is not empty.
        paper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        paper.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 60, 40, 0));
        Menu menu = shadowOf(board).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The send item is found by its title, since the menu is read from the shadow and not
            // by a known id.
            if (board.getString(R.string.scr_menu_send).contentEquals(menu.getItem(i).getTitle())) {
                shadowOf(board).clickMenuItem(menu.getItem(i).getItemId());
            }
        }

        // The chat is singleTask: the drawing board's intent reaches the open chat.
        ReflectionHelpers.callInstanceMethod(Activity.class, chat, "onNewIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(board).getNextStartedActivity()));
        AppDriver.idleUntil(() -> !toBob.isEmpty());
        String content = toBob.get(0).getString("content");
        assertTrue(content, content.startsWith("[img]http://") && content.endsWith("[/img]"));
        // The board leaves the image in the cache directory as a file named drawing_…; the first
        // such file is compared.
        File drawing = board.getCacheDir().listFiles((dir, name) -> name.startsWith("drawing_"))[0];
        // The hex filehash is cut from the /dl/{hash}/ part of the sent address.
        String filehash = content.replaceAll(".*/dl/([0-9a-f]+)/.*", "$1");
        try (InputStream in = new URL(CloudApi.getInstance().getUrlsByFileHash(0, filehash, "")[0]).openStream()) {
            // The bytes served for that filehash must equal the cached drawing byte for byte.
            assertArrayEquals(Files.readAllBytes(drawing.toPath()), in.readAllBytes());
        }
    }
}
