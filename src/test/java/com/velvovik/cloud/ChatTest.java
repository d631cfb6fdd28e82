package com.velvovik.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.DrawingBoardActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.auth.SocketIOManager;
import com.velvovik.cloud.util.CloudApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.IO;
import io.socket.client.Socket;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String PRIVATE = "private:1&2&120";

    /** Bob's own chat client: a second socket on the /dialog namespace, signed in with his token. */
    private static Socket bobSocket(List<JSONObject> received) throws Exception {
        String token = AppDriver.serverToken("bob", "bob123");
        String dateline = String.valueOf(System.currentTimeMillis());
        String sign = AppDriver.sign(Map.of("token", token, "dateline", dateline));
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.query = "token=" + token + "&dateline=" + dateline + "&sign=" + URLEncoder.encode(sign, "UTF-8");
        Socket socket = IO.socket("http://" + DriveServer.host() + "/dialog", options);
        socket.on("message", args -> received.add((JSONObject) args[0]));
        List<Object> connected = new CopyOnWriteArrayList<>();
        socket.on("connected", connected::add);
        socket.connect();
        AppDriver.idleUntil(() -> !connected.isEmpty());
        return socket;
    }

    private static void bobSays(Socket bob, String text) throws Exception {
        bob.emit("sendMessage", new JSONObject().put("dialog_id", PRIVATE).put("act", "message")
                .put("content", text).put("session_id", "bob-" + text.hashCode()).toString());
    }

    /** What the server counts unread for alice in the chat, asked with her session's token. */
    private static int aliceUnread() {
        try {
            String token = CloudApi.getInstance().getToken();
            URL url = new URL("http://" + DriveServer.host() + "/dialog/" + URLEncoder.encode(PRIVATE, "UTF-8")
                    + "?token=" + token + "&sign=" + URLEncoder.encode(AppDriver.sign(Map.of("token", token)), "UTF-8"));
            try (InputStream in = url.openStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("unread_count");
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Alice signed in from the start screen, her chat socket connected. */
    private static MainViewActivity aliceWithChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.app.Activity start = StartApp.launch(app);
        AppDriver.pointAtServer(start);
        MainViewActivity main = AppDriver.signIn(app, start, "alice", "alice123");
        AppDriver.idleUntil(() -> {
            try {
                AppDriver.runStartedServices(app);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return SocketIOManager.getInstance().getConnectionState() == 3 && main.findViewById(R.id.indicator) != null;
        });
        return main;
    }

    /** Bob writes to alice; she signs in and opens his chat from her Messages tab once it shows his line. */
    private static DialogMessageActivity chatAfterBobSays(Socket bob, String text) throws Exception {
        MainViewActivity main = aliceWithChat();
        bobSays(bob, text);
        AppDriver.openTab(main, 0);
        ListView dialogs = main.findViewById(R.id.list);
        AppDriver.idleUntil(() -> AppDriver.shownText(dialogs).matches("(?s).*Bob Builder\n[^\n]*\n" + text + "\n.*"));
        AppDriver.tap(dialogs, "Bob Builder");
        DialogMessageActivity chat = AppDriver.follow(main, DialogMessageActivity.class);
        AppDriver.idleUntil(() -> AppDriver.shownText(chat.findViewById(R.id.message_list)).contains(text));
        return chat;
    }

    @Test
    public void aliceOpensBobsChatFromTheMessagesTabAndTheyTalk() throws Exception {
        // Bob writes to alice; the chat shows up on her Messages tab.
        List<JSONObject> toBob = new CopyOnWriteArrayList<>();
        Socket bob = bobSocket(toBob);
        try {
            DialogMessageActivity chat = chatAfterBobSays(bob, "Hi Alice");
            ListView messages = (ListView) chat.findViewById(R.id.message_list);

            // Blank text is not sent; alice answers and bob's client gets it from the server.
            EditText input = (EditText) chat.findViewById(R.id.chat_edit);
            View send = chat.findViewById(R.id.chat_send_btn);
            input.setText("   ");
            assertFalse(send.isEnabled());
            input.setText("Hello Bob");
            assertTrue(send.isEnabled());
            send.performClick();
            AppDriver.idleUntil(() -> !toBob.isEmpty());
            assertEquals("Hello Bob", toBob.get(0).getString("content"));
            assertEquals(PRIVATE, toBob.get(0).getString("dialog_id"));

            // Bob's next line shows in the open chat.
            bobSays(bob, "How is the spec going?");
            AppDriver.idleUntil(() -> AppDriver.shownText(messages).contains("How is the spec going?"));
            assertTrue(AppDriver.shownText(messages).contains("Hello Bob"));

            // Leaving the chat tells the server alice has read it.
            chat.finish();
            AppDriver.idleUntil(() -> aliceUnread() == 0);
        } finally {
            bob.close();
        }
    }

    @Test
    public void aDrawingSentInBobsChatReachesHisClientAsAPicture() throws Exception {
        List<JSONObject> toBob = new CopyOnWriteArrayList<>();
        Socket bob = bobSocket(toBob);
        try {
            DialogMessageActivity chat = chatAfterBobSays(bob, "Draw me the plan");
            chat.findViewById(R.id.chat_add_btn).performClick();
            AppDriver.tap(chat.getWindow().getDecorView(), chat.getResources().getStringArray(R.array.chat_add_function_type)[2]);
            DrawingBoardActivity board = AppDriver.follow(chat, DrawingBoardActivity.class);
            View paper = board.findViewById(R.id.drawing_board_view);
            long now = SystemClock.uptimeMillis();
            paper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            paper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
            paper.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 60, 40, 0));
            Menu menu = shadowOf(board).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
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
            File drawing = board.getCacheDir().listFiles((dir, name) -> name.startsWith("drawing_"))[0];
            String filehash = content.replaceAll(".*/dl/([0-9a-f]+)/.*", "$1");
            try (InputStream in = new URL(CloudApi.getInstance().getUrlsByFileHash(0, filehash, "")[0]).openStream()) {
                assertArrayEquals(Files.readAllBytes(drawing.toPath()), in.readAllBytes());
            }
        } finally {
            bob.close();
        }
    }
}
