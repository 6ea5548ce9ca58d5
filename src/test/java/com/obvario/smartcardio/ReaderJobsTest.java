/*
 * Drives the smart-card library end to end against an AcsReaderStandIn reader under Robolectric.
 * Each test first scans for the reader, which makes the manager build a CardTerminal of the
 * requested type. It then gives the manager the master key, because the first call that reaches
 * the reader connects and authenticates with it. Terminals are then used either through
 * BluetoothTerminalManager directly or through the javax.smartcardio provider. Card insertion and
 * removal run on a second thread after a pause, so a wait that has already started sees the
 * change.
 */
package com.obvario.smartcardio;

import static com.obvario.smartcardio.BluetoothTerminalManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AcsReaderStandIn;

/** The library's jobs through the manager and the provider, with the stand-in reader as the device. */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    /**
     * Every test's reader advertises with this address, and the scan test checks that each built
     * terminal's device carries it.
     */
    private static final String ADDRESS = "12:34:56:78:9A:BC";
    /**
     * The same sixteen bytes go to the reader and to setMasterKey, so the handshake succeeds; the
     * wrong-key test changes one bit of a copy.
     */
    private static final byte[] KEY = "reader key 16 B.".getBytes();
    private AcsReaderStandIn reader;
    private BluetoothTerminalManager manager;

    /**
     * Runs before each test, so every test gets a new manager and a new reader that starts with no
     * card.
     */
    @Before
    public void setUp() {
        reader = new AcsReaderStandIn(ADDRESS, KEY);
        manager = new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Order matters here. The scan must be running when advertise is called so that its result
     * reaches the callback, and stopScan comes only after that. Exactly one terminal is expected
     * per scan, so a repeated advertisement would fail here.
     */
    private CardTerminal scan(BluetoothTerminalManager manager, int type) {
        List<CardTerminal> found = new ArrayList<>();
        manager.startScan(type, found::add);
        reader.advertise();
        manager.stopScan();
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * The key must be set before any call that talks to the reader, since that call connects and
     * authenticates with it.
     */
    private CardTerminal keyedTerminal() {
        CardTerminal terminal = scan(manager, TERMINAL_TYPE_ACR1255U_J1);
        manager.setMasterKey(terminal, KEY);
        return terminal;
    }

    /** Runs the action on another thread after a pause, as a card is put in while someone waits. */
    private static void later(Runnable action) {
        new Thread(() -> {
            try {
                // The 300 ms pause lets the caller enter its wait before the change happens; an
                // interrupted sleep returns without running the action.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            action.run();
        }).start();
    }

    @Test
    public void scanBuildsTheReaderOfEachTypeAndRefusesAnUnknownType() {
        // The two arrays pair by index: types[i] must build a terminal of classes[i].
        int[] types = {TERMINAL_TYPE_ACR3901U_S1, TERMINAL_TYPE_ACR1255U_J1, TERMINAL_TYPE_ACR1255U_J1_V2};
        Class<?>[] classes = {SecureBluetoothCard.class, Acr1255uTerminal.class, Acr1255uV2Terminal.class};
        for (int i = 0; i < types.length; i++) {
            // Each type gets its own manager, so every scan starts from a manager that has found
            // nothing.
            BluetoothTerminalManager scanning =
                    new BluetoothTerminalManager(RuntimeEnvironment.getApplication());
            CardTerminal terminal = scan(scanning, types[i]);
            assertEquals(classes[i], terminal.getClass());
            assertEquals(types[i], scanning.getTerminalType(terminal));
            assertEquals(ADDRESS, ((BaseReader) terminal).getDevice().getAddress());
        }
        // After stopScan in each round, Robolectric's scanner shadow must hold no active scan.
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        // A type value outside the three accepted ones is refused by startScan with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> manager.startScan(4, terminal -> { }));
    }

    @Test
    public void providerListsTerminalsByStateAndWaitsForAChange() throws Exception {
        CardTerminal terminal = keyedTerminal();
        // The manager goes in as the factory's parameter and AcsBluetooth as the provider, so the
        // provider lists the terminal this manager found.
        CardTerminals terminals =
                TerminalFactory.getInstance("Bluetooth", manager, new AcsBluetooth()).terminals();
        // With no card, the one terminal shows under ALL and CARD_ABSENT but not under
        // CARD_PRESENT.
        assertEquals(Collections.singletonList(terminal), terminals.list(CardTerminals.State.ALL));
        assertTrue(terminals.list(CardTerminals.State.CARD_PRESENT).isEmpty());
        assertEquals(Collections.singletonList(terminal), terminals.list(CardTerminals.State.CARD_ABSENT));

        // The card goes in while waitForChange(5000) is blocking; CARD_INSERTION then lists the
        // terminal because its state changed since the wait began.
        later(reader::insertCard);
        assertTrue(terminals.waitForChange(5000));
        assertEquals(Collections.singletonList(terminal), terminals.list(CardTerminals.State.CARD_INSERTION));
        assertEquals(Collections.singletonList(terminal), terminals.list(CardTerminals.State.CARD_PRESENT));
        // No further change follows, so a short wait returns false and the insertion seen above is
        // not reported twice.
        assertFalse(terminals.waitForChange(100));
    }

    @Test
    public void connectsAndExchangesApdusThroughTheChannel() throws Exception {
        // The card is inserted before connecting; without it connect throws
        // CardNotPresentException, as a later test shows.
        reader.insertCard();
        CardTerminal terminal = keyedTerminal();
        // "*" accepts any protocol and the reader picks T=1; the last line asks for T=0 by name.
        Card card = terminal.connect("*");
        assertEquals("T=1", card.getProtocol());
        assertEquals("STANDIN", new String(card.getATR().getHistoricalBytes()));

        CardChannel channel = card.getBasicChannel();
        // Both are ISO 7816 SELECT commands with P2 12: the reader answers 6A82 (file not found)
        // for 3F00 and 9000 for 2F01.
        assertEquals(0x6A82, channel.transmit(new CommandAPDU(0, 0xA4, 0, 12, new byte[] {0x3F, 0})).getSW());
        assertEquals(0x9000, channel.transmit(new CommandAPDU(0, 0xA4, 0, 12, new byte[] {0x2F, 1})).getSW());
        byte[] data = "written".getBytes();
        // UPDATE BINARY writes the seven bytes at offset 4, and READ BINARY from the same offset
        // with Le 7 must return them unchanged.
        assertEquals(0x9000, channel.transmit(new CommandAPDU(0, 0xD6, 0, 4, data)).getSW());
        assertArrayEquals(data, channel.transmit(new CommandAPDU(0, 0xB0, 0, 4, data.length)).getData());
        // disconnect(true) ends the session, and the following connect that asks for T=0 gets that
        // protocol.
        card.disconnect(true);
        assertEquals("T=0", terminal.connect("T=0").getProtocol());
    }

    @Test
    public void escapeCommandReachesTheReader() throws Exception {
        reader.insertCard();
        Card card = keyedTerminal().connect("*");
        // The reader answers the escape command with the bytes it got in reverse order, which
        // shows the command reached it.
        assertArrayEquals(new byte[] {4, 3, 2, 1},
                card.transmitControlCommand(IOCTL_ESCAPE, new byte[] {1, 2, 3, 4}));
    }

    @Test
    public void waitsForCardPresentAndAbsent() throws Exception {
        CardTerminal terminal = keyedTerminal();
        // With no card yet, a 100 ms wait for presence returns false before the delayed insertion.
        assertFalse(terminal.isCardPresent());
        assertFalse(terminal.waitForCardPresent(100));
        later(reader::insertCard);
        // Each wait starts before the later thread changes the card, and 5000 ms leaves room for
        // its 300 ms pause.
        assertTrue(terminal.waitForCardPresent(5000));
        later(reader::removeCard);
        assertTrue(terminal.waitForCardAbsent(5000));
        assertFalse(terminal.isCardPresent());
    }

    @Test
    public void readsBatteryDeviceInfoTypeAndTimeoutsAndDisconnects() throws Exception {
        CardTerminal terminal = keyedTerminal();
        assertEquals(BATTERY_STATUS_FULL, manager.getBatteryStatus(terminal, 1000));
        // After setBattery(0xFF) the status reads as USB plugged and the level reads -1.
        reader.setBattery(0xFF);
        assertEquals(BATTERY_STATUS_USB_PLUGGED, manager.getBatteryStatus(terminal, 1000));
        assertEquals(-1, manager.getBatteryLevel(terminal, 1000));
        // The model number and firmware revision are the strings the reader reports, each read
        // with a 1000 ms limit.
        assertEquals("ACR1255U-J1",
                manager.getDeviceInfo(terminal, DEVICE_INFO_MODEL_NUMBER_STRING, 1000));
        assertEquals("1.20",
                manager.getDeviceInfo(terminal, DEVICE_INFO_FIRMWARE_REVISION_STRING, 1000));
        assertEquals(TERMINAL_TYPE_ACR1255U_J1, manager.getTerminalType(terminal));
        assertTrue(manager.getTimeouts(terminal).getApduTimeout() > 0);

        // After disconnect, the reader's GATT state is STATE_DISCONNECTED.
        manager.disconnect(terminal);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, ((BaseReader) terminal).getConnectionState());
        // The next call connects and authenticates again.
        assertFalse(terminal.isCardPresent());
    }

    @Test
    public void wrongKeyFailsTheHandshake() {
        CardTerminal terminal = scan(manager, TERMINAL_TYPE_ACR1255U_J1);
        // KEY is shared by all tests, so the change goes into a copy, where one bit of its last
        // byte flips.
        byte[] wrong = KEY.clone();
        wrong[15] ^= 1;
        manager.setMasterKey(terminal, wrong);
        // The failed handshake comes out of the first reader call as a CardException whose cause
        // message names authentication; that message is also the assertion text.
        CardException e = assertThrows(CardException.class, terminal::isCardPresent);
        assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Authentication"));
    }

    @Test
    public void connectWithoutACardGivesCardNotPresent() {
        CardTerminal terminal = keyedTerminal();
        assertThrows(CardNotPresentException.class, () -> terminal.connect("*"));
    }

    @Test
    public void readerThatDoesNotAnswerTimesOut() throws Exception {
        CardTerminal terminal = keyedTerminal();
        // This first call connects and authenticates while the reader still answers, so the
        // timeout below comes from the info request alone.
        assertFalse(terminal.isCardPresent());
        reader.setAnswering(false);
        // The 200 ms limit runs out with no answer, and the TimeoutException arrives as the cause
        // of a CardException.
        CardException e = assertThrows(CardException.class, () -> manager.getDeviceInfo(terminal,
                DEVICE_INFO_SERIAL_NUMBER_STRING, 200));
        assertTrue(e.getCause() instanceof TimeoutException);
    }
}
