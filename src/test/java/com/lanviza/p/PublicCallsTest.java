/*
 * Robolectric tests that run the package's public calls on real Android objects: shadow accounts,
 * a nested exception, and a small view tree shown in a started activity. Each test builds its own
 * fixtures and checks exact strings, lists and view identities. The snapshot test turns the s tree
 * into JSON with Gson, so those assertions read s's private field names as JSON keys.
 */
package com.lanviza.p;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The public calls of com.lanviza.p. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /** a: the e-mail-like account names, each once, whatever their type. */
    @Test
    public void accountEmails() {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager manager = AccountManager.get(context);
        // The fixture mixes a name registered under both types, a name without @, and a name whose
        // host after @ has no dot; the expected lists below show which of them count.
        shadowOf(manager).addAccount(new Account("ann@mail.example", "com.google"));
        shadowOf(manager).addAccount(new Account("ann@mail.example", "com.other"));
        shadowOf(manager).addAccount(new Account("bob", "com.google"));
        shadowOf(manager).addAccount(new Account("first.last@host", "com.google"));
        shadowOf(manager).addAccount(new Account("eve@mail.example", "com.other"));
        assertEquals(Arrays.asList("ann@mail.example", "eve@mail.example"), a.a(context));
        assertEquals(Collections.singletonList("ann@mail.example"), a.a(context, "com.google"));
        assertTrue(a.b(manager));
    }

    /** n: the stack trace text with its causes, and its first line. */
    @Test
    public void stackTraceText() {
        // The outer exception carries an inner cause, so the text must contain a Caused by section
        // as well as the outer first line.
        String trace = n.a(new IllegalStateException("outer", new RuntimeException("inner")));
        assertEquals("java.lang.IllegalStateException: outer", n.a(trace));
        assertTrue(trace.contains("Caused by: java.lang.RuntimeException: inner"));
        assertEquals("one line", n.a("one line"));
        // A fresh Throwable supplies real frames, and the expected line count is exactly one line
        // per frame.
        StackTraceElement[] elements = new Throwable().getStackTrace();
        assertEquals(elements.length, n.a(elements).split("\n").length);
    }

    /** t and u: the view tree of a shown activity dumped, searched and snapshot, password text masked. */
    @Test
    public void viewTreeDumpSearchAndSnapshot() throws Exception {
        // setup() drives the activity through create, start and resume, so its window and decor
        // view exist and views placed in it can report whether they are shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        TextView label = new TextView(activity);
        label.setText("Login");
        EditText password = new EditText(activity);
        // Id 7 is the only id set; every other view keeps View.NO_ID, which is -1 and shows up as
        // #-1 in the dump.
        password.setId(7);
        password.setText("secret");
        // The password variation is what marks this field's text to be masked in the snapshot.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button hidden = new Button(activity);
        // A GONE view stays in the tree: it is counted in the dump and in the snapshot, but left
        // out of the nested name list.
        hidden.setVisibility(View.GONE);
        root.addView(label);
        root.addView(password);
        root.addView(hidden);
        activity.setContentView(root);

        String dump = t.a(root);
        String[] lines = dump.split("\n");
        // One line per view: the root plus its three children, the gone button included.
        assertEquals(4, lines.length);
        assertTrue(lines[0].startsWith("class android.widget.LinearLayout #-1 "));
        // Children are expected four spaces deeper than their parent.
        assertTrue(lines[1].startsWith("    class android.widget.TextView #-1 "));
        assertTrue(lines[1].contains(" TextView.text='Login'"));
        assertTrue(lines[3].contains(" visibility=8 !isShown"));

        // Button and EditText both extend TextView, so all three children match, in child order.
        assertEquals(Arrays.asList(label, password, hidden), t.a(root, TextView.class));
        assertEquals(Collections.singletonList(password), t.a(root, "android.widget.Edit"));
        assertEquals(Collections.singletonList(password), t.a(root, 7));
        assertEquals(1, t.c(password));
        assertTrue(t.a(root, hidden));
        assertFalse(t.a(label, password));
        // setContentView put root under the window's decor view, which is the top of the chain
        // above password.
        assertEquals(activity.getWindow().getDecorView(), t.d(password));
        assertEquals(Arrays.asList("android.widget.LinearLayout",
                Arrays.asList("android.widget.TextView", "android.widget.EditText")), t.b(root));

        // Gson serializes s by its private field names, so the keys "children", "text" and "id"
        // used here stop matching if those fields are renamed.
        JsonObject snapshot = new Gson().toJsonTree(t.a(root, Collections.emptySet())).getAsJsonObject();
        JsonArray children = snapshot.getAsJsonArray("children");
        assertEquals(3, children.size());
        assertEquals("Login", children.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals("*****", children.get(1).getAsJsonObject().get("text").getAsString());
        assertEquals(7, children.get(1).getAsJsonObject().get("id").getAsInt());
        // label never had an id set, so -1 in the set is its id, and its text is expected masked
        // too.
        assertEquals("*****", new Gson().toJsonTree(t.a(label, Collections.singleton(-1))).getAsJsonObject().get("text").getAsString());
        // The root LinearLayout is no TextView, so its text keeps s's default empty string.
        assertEquals("", snapshot.get("text").getAsString());

        assertTrue(Arrays.asList(u.a()).contains(activity.getWindow().getDecorView()));
    }
}
