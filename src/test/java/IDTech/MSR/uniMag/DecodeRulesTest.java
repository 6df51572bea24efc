/*
 * Tests two decoding stages on their own, with no audio device: the wave parser, fed 16-bit
 * samples read from a recorded file, and DataManage, fed reply bytes directly. Every DataManage
 * callback goes through a dynamic proxy that logs the method name, so the assertions compare the
 * exact sequence of reported events. setUp marks the state machine connected before each test.
 * answer sets the static pending command ID and required type before each reply is processed.
 */
package IDTech.MSR.uniMag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The wave parser and DataManage on their own: what they refuse.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeRulesTest {
	/**
	 * Holds the method name of each proxied callback, plus the first argument for
	 * onReceiveMsgCommandResult, so reported command IDs can be compared.
	 */
	private final List<String> calls = new ArrayList<String>();
	private DataManage dataManage;

	/**
	 * Reads the file as little-endian 16-bit samples; dividing by two drops an odd trailing byte.
	 */
	private static short[] samples(String name) throws Exception {
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/test/resources/unimag/" + name + ".pcm")))
				.order(ByteOrder.LITTLE_ENDIAN);
		short[] s = new short[bytes.remaining() / 2];
		bytes.asShortBuffer().get(s);
		return s;
	}

	/**
	 * Every parser here comes from this one method, so the cases differ only in their input or in
	 * the wave direction.
	 */
	private static wavParser parser() {
		wavParser p = new wavParser();
		p.setFrequenceAudio(48000);
		p.setSampleRate(48000);
		p.setBaudRate(9600);
		p.set_High((short) 1000);
		p.set_Low((short) -1000);
		p.set__High((short) 500);
		p.set__Low((short) -500);
		p.setMin((short) 2);
		p.setMax((short) 8);
		p.setPreAmbleFactor((short) 10);
		return p;
	}

	@Test
	public void theParserNeedsThePreambleAndTheRightWaveDirection() throws Exception {
		short[] reply = samples("connect");
		// The whole recording must decode to exactly this text, including the trailing carriage
		// return.
		assertArrayEquals("IDTECH UniMag II\r".getBytes(), parser().wavDataParser(reply, reply.length));

		// without the start of the preamble nothing is decoded
		short[] cut = new short[reply.length - 700];
		// Keeps everything after sample 700, so the data is still present and only its lead-in is
		// missing.
		System.arraycopy(reply, 700, cut, 0, cut.length);
		assertNull(parser().wavDataParser(cut, cut.length));
		// nor from silence
		assertNull(parser().wavDataParser(new short[4000], 4000));
		// nor when read with the other wave direction
		wavParser inverted = parser();
		inverted.setParserSwitch(1);
		byte[] got = inverted.wavDataParser(reply, reply.length);
		// The inverted read may return null or other bytes; the check only fails if the correct
		// text comes out.
		assertFalse(got != null && new String(got).equals("IDTECH UniMag II\r"));
	}

	@Before
	public void setUp() {
		// Boolean methods get true and all others get null, so the app side never refuses
		// anything.
		uniMagReaderMsg app = (uniMagReaderMsg) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { uniMagReaderMsg.class }, (proxy, method, args) -> {
					calls.add(method.getName() + (method.getName().equals("onReceiveMsgCommandResult") ? " " + args[0] : ""));
					return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
				});
		uniMagReaderHelper helper = new uniMagReaderHelper(RuntimeEnvironment.getApplication(), app);
		dataManage = new DataManage(helper, app);
		// This static survives other tests in the same process, so it is set here; the connect
		// test clears it again.
		StateMachine.connectedState = true;
	}

	/**
	 * Turns the hex string into bytes, two characters per byte; an odd trailing character is
	 * ignored.
	 */
	private boolean answer(int commandID, int requireType, String hex) {
		StateMachine.commandID = commandID;
		StateMachine.commandRequireType = requireType;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return dataManage.ProcessCommandResult(data);
	}

	@Test
	public void dataManageRefusesBadlyFramedReplies() {
		// card data: without bit 0x04 it must end with 0d, with it it must be 02 .. 03
		assertFalse(answer(8, 4, "00" + "3b3431313f"));
		assertTrue(answer(8, 4, "00" + "3b3431313f0d"));
		assertFalse(answer(8, 4, "04" + "3b3431313f0d"));
		assertTrue(answer(8, 4, "04" + "023b34313103"));
		// a short power-up string is not a swipe
		assertFalse(answer(8, 4, "00" + "4944540d"));
		// Only the two accepted card replies reach the app; the refused ones report nothing.
		assertEquals("[onReceiveMsgCardData, onReceiveMsgCardData]", calls.toString());

		// a command reply is 06 02 .. 03 lrc, or a NAK
		calls.clear();
		assertFalse(answer(6, 3, "0603563203aa"));
		assertTrue(answer(6, 3, "15"));
		assertTrue(answer(6, 3, "060256322e303803aa"));
		// A lone NAK counts as an accepted reply and is reported with the same ID as a full reply.
		assertEquals("[onReceiveMsgCommandResult 3, onReceiveMsgCommandResult 3]", calls.toString());

		// clearing the buffer reports once, after its second ACK or NAK
		calls.clear();
		answer(22, 2, "06");
		assertEquals(0, calls.size());
		answer(22, 2, "15");
		// The report carries ID 16 while the pending command was 22, so the reported ID is not
		// always the pending command ID.
		assertEquals("[onReceiveMsgCommandResult 16]", calls.toString());
	}

	@Test
	public void aConnectReplyMustEndTheLineAndNameTheReader() {
		StateMachine.connectedState = false;
		// A reply without the line end is refused and leaves the state disconnected.
		assertFalse(answer(1, 1, "494454"));
		assertFalse(StateMachine.connectedState);
		assertTrue(answer(1, 1, "556e694d6167203130300d"));
		assertTrue(StateMachine.connectedState);
		assertEquals(1, StateMachine.uniMagUnit);
	}
}
