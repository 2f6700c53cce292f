package net.pelvador.act.messages;

import static net.pelvador.Backend.main;
import static net.pelvador.Backend.open;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.meetings.Client;
import net.pelvador.app.TomsManager;
import net.pelvador.msg.Msg;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;

/** The messages' jobs between the app's member (Mina) and another member's app, through the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
	}

	@After
	public void tearDown() {
		Backend.end();
	}

	@Test
	public void messageIsReceivedListedReadAndAnsweredWithItsReceipt() throws Exception {
		try (Client kai = new Client("kai@example.com", "kai-pass-1")) {
			Main main = main("mina@example.com", "mina-pass-1").get();
			JSONObject sent = kai.request(1241, new JSONObject().put("EM", "mina@example.com").put("MT", "T").put("MS", "Hi Mina"));
			assertEquals(0, sent.getInt("RT"));
			waitFor("the message stored", () -> TomsManager.newMessageCount == 1 && count("select * from toms_msg where msg_id=? and type=2 and read=0", sent.optString("MI")) == 1);
			ListView menu = (ListView) main.findViewById(R.id.menu);
			waitFor("the menu's count", () -> "1".equals(badge(menu, "ChatList").getText().toString()));

			ChatList chats = (ChatList) open(main, "ChatList");
			ListView rooms = (ListView) chats.getView().findViewById(R.id.list);
			waitFor("Kai's room", () -> rooms.getAdapter() != null && rooms.getCount() == 1 && rooms.getChildCount() == 1);
			assertEquals("Kai", text(rooms.getChildAt(0), R.id.msg_name));
			assertEquals("Hi Mina", text(rooms.getChildAt(0), R.id.msg_message));
			assertEquals(0, TomsManager.newMessageCount);
			assertEquals(View.GONE, badge(menu, "ChatList").getVisibility());

			rooms.performItemClick(rooms.getChildAt(0), 0, 0);
			waitFor("the room", () -> Main.getCurrentBackStack() instanceof ChatRoom);
			View room = Main.getCurrentBackStack().getView();
			waitFor("Kai told of the reading", () -> notice(kai, 1261) != null);
			assertEquals(sent.getString("MI"), notice(kai, 1261).getString("MI"));
			assertEquals(1, count("select * from toms_msg where msg_id=? and read=1", sent.getString("MI")));

			((EditText) room.findViewById(R.id.message)).setText("Hi Kai");
			room.findViewById(R.id.send).performClick();
			waitFor("Kai told of the answer", () -> notice(kai, 2001) != null);
			JSONObject answer = kai.request(1251, new JSONObject().put("MI", ""));
			assertEquals("Hi Kai", answer.getString("MS"));
			assertEquals("mina@example.com", answer.getString("EM"));
			waitFor("the answer stored under the server's id", () -> count("select * from toms_msg where msg_id=? and type=1 and read=0", answer.optString("MI")) == 1);

			kai.request(1261, new JSONObject().put("EM", "mina@example.com").put("MI", answer.getString("MI")));
			waitFor("the answer marked read", () -> count("select * from toms_msg where msg_id=? and read=1", answer.optString("MI")) == 1);
			ListView messages = (ListView) room.findViewById(R.id.list);
			waitFor("the answer shown read", () -> messages.getCount() == 2 && ((Msg) messages.getItemAtPosition(1)).read);
			assertEquals("Hi Kai", ((Msg) messages.getItemAtPosition(1)).message);
			assertEquals(View.GONE, messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.msg_unread).getVisibility());
		}
	}

	static int count(String query, String id) {
		try (Cursor cursor = TomsManager.getDB().rawQuery(query, new String[] { id })) {
			return cursor.getCount();
		}
	}

	/** The first notice of that type the other member's app got, or null. */
	static JSONObject notice(Client client, int type) {
		for (JSONObject notice : client.notices) {
			if (notice.optInt("type") == type)
				return notice.optJSONObject("body");
		}
		return null;
	}

	static Button badge(ListView menu, String name) {
		return (Button) ((View) Backend.entry((Main) menu.getContext(), name).getParent()).findViewById(R.id.menu_badge);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
