/*
 * Runs the reader end to end under Robolectric. A shadow audio source plays recorded replies, and
 * a headset-plug broadcast starts the connection. Each test loads the profile file and registers
 * the reader, then waits on a shared event log. Callbacks may run off the test thread, which is
 * why the log is copy-on-write and the captured values are volatile. tearDown releases the reader
 * before it removes the audio source.
 */
package IDTech.MSR.uniMag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import IDTech.MSR.XMLManager.StructConfigParameters;

import com.elveRel.sales.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;


/**
 * The card reader driven as CreditCardProcessor drives it, with Robolectric's audio input as the
 * reader: it plays the recorded replies in src/test/resources/unimag (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	private final List<String> heard = new CopyOnWriteArrayList<String>();
	private volatile byte[] cardData;
	private volatile byte[] commandReply;
	private volatile StructConfigParameters profile;
	private Activity activity;
	private uniMagReader reader;
	/**
	 * Each callback adds a short tag to the log, so tests can check which events came and in what
	 * order; card data, command replies and the configured profile are also kept so their contents
	 * can be checked.
	 */
	private final uniMagReaderMsg app = new uniMagReaderMsg() {
		public boolean getUserGrant(int type, String message) { heard.add("grant"); return true; }
		public void onReceiveMsgToConnect() { heard.add("toConnect"); }
		public void onReceiveMsgConnected() { heard.add("connected"); }
		public void onReceiveMsgDisconnected() { heard.add("disconnected"); }
		public void onReceiveMsgToSwipeCard() { heard.add("toSwipe"); }
		public void onReceiveMsgCardData(byte status, byte[] data) { cardData = data; heard.add("card"); }
		public void onReceiveMsgCommandResult(int id, byte[] reply) { commandReply = reply; heard.add("result " + id); }
		public void onReceiveMsgTimeout(String message) { heard.add("timeout"); }
		public void onReceiveMsgFailureInfo(int index, String message) { heard.add("failure"); }
		public void onReceiveMsgSDCardDFailed(String message) { heard.add("sdcard"); }
		public void onReceiveMsgAutoConfigProgress(int percent) { heard.add("progress " + percent); }
		public void onReceiveMsgAutoConfigProgress(int percent, double result, String name) { heard.add("progress " + percent); }
		public void onReceiveMsgAutoConfigCompleted(StructConfigParameters p) { profile = p; heard.add("configured"); }
	};

	@Before
	public void setUp() throws Exception {
		// These statics survive earlier tests in the same process, so each test starts
		// disconnected with no pending command.
		StateMachine.connectedState = false;
		StateMachine.commandID = 0;
		StateMachine.commandRequireType = 0;
		Microphone.install();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the profile file, copied out of the raw resource as CreditCardProcessor copies it
		InputStream in = activity.getResources().openRawResource(R.raw.idt_unimagcfg_default);
		File xml = new File(activity.getFilesDir(), "idt_unimagcfg_default.xml");
		FileOutputStream out = new FileOutputStream(xml);
		byte[] buf = new byte[in.available()];
		in.read(buf);
		out.write(buf);
		out.close();
		reader = new uniMagReader(activity, app);
		reader.setSaveLogEnable(false);
		reader.setXMLFileNameWithPath(xml.getPath());
		// setUp fails at once if the copied profile cannot be loaded, instead of letting every
		// later wait time out.
		assertTrue(reader.loadingConfigurationXMLFile(false));
		reader.registerListen();
	}

	@After
	public void tearDown() {
		reader.release();
		Microphone.remove();
	}

	/**
	 * Polls up to seconds times 20 steps of 50 ms each, for example 200 steps for 10 seconds. It
	 * idles the main looper on each step so posted callbacks run, stops as soon as the event
	 * appears, and on failure lists everything heard.
	 */
	private void waitFor(String event, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20 && !heard.contains(event); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(event + " in " + heard, heard.contains(event));
	}

	/**
	 * The recording is queued before the broadcast, so it is ready when the reader starts reading
	 * audio.
	 */
	private void plugIn() throws Exception {
		Microphone.play("connect");
		// These are the ACTION_HEADSET_PLUG extras for a plugged-in headset that has a microphone.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor("connected", 10);
	}

	@Test
	public void theReaderConnectsWhenItIsPluggedIn() throws Exception {
		plugIn();
		assertEquals("[grant, toConnect, connected]", heard.toString());
		assertEquals(2, StateMachine.uniMagUnit);

		// state 0 is the unplug broadcast, and the disconnect is expected within two seconds.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		waitFor("disconnected", 2);
	}

	@Test
	public void aSwipeGivesTheCardsBytes() throws Exception {
		plugIn();
		Microphone.play("swipe");
		assertTrue(reader.startSwipeCard());
		waitFor("card", 10);
		// ISO-8859-1 maps each byte to one character unchanged, so the raw card bytes can be
		// compared as text.
		assertEquals(";4111111111111111=25121010000?\r", new String(cardData, "ISO-8859-1"));
		assertTrue(heard.indexOf("toSwipe") < heard.indexOf("card"));
	}

	@Test
	public void withoutASwipeTheWaitTimesOut() throws Exception {
		plugIn();
		assertTrue(reader.startSwipeCard());
		// With only silence playing, the reader must report a timeout by itself within 25 seconds
		// and never report card data.
		waitFor("timeout", 25);
		assertTrue(!heard.contains("card"));
	}

	@Test
	public void aCommandGetsItsReply() throws Exception {
		plugIn();
		Microphone.play("version");
		assertTrue(reader.sendCommandGetVersion());
		waitFor("result 3", 10);
		// The version is the five characters starting at offset 2 of the reply, after its first
		// two bytes.
		assertEquals("V2.08", new String(commandReply, 2, 5, "ISO-8859-1"));
	}

	@Test
	public void autoConfigReportsProgressAndTheProfileThatAnswers() throws Exception {
		// No plug broadcast is sent; auto-config listens to the connect recording directly.
		Microphone.play("connect");
		reader.startAutoConfig(true);
		waitFor("configured", 20);
		// The exact list shows two progress steps before the profile, with no grant or connect
		// events.
		assertEquals("[progress 0, progress 25, configured]", heard.toString());
		assertEquals(9600, profile.getBaudRate());
		assertEquals(48000, profile.getFrequenceInput());
	}
}
