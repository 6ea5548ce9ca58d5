/*
 * Checks how Barcode2DFactory picks a decoder and how the keyboard-emulator, IDATA and NEWLAND
 * decoders behave once opened. The choice rests on static state: the KeyboardEmulator2DDecoder
 * switch and the manufacturer set on Barcode2DSHardwareInfo. Scans report codes given beforehand
 * to the hold methods. Every test sets this state and tearDown puts it back. Results reach the
 * callback through the main looper, and the tests advance Robolectric's clock to run them, to
 * trigger timeouts, or to show that nothing arrives.
 */
package com.rscja.barcode.barcode2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.idata.scanner.decoder.b;
import com.newland.scan.ScanEngine;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeUtility;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.zebra.adc.decoder.Barcode2DSHardwareInfo;

import keyboardemulator.KeyboardEmulatorApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Barcode2DFactoryTest {
    /**
     * The bytes every successful scan here must return.
     */
    private static final byte[] EAN13 = "4006381333931".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<BarcodeEntity> results = new ArrayList<>();
    private BarcodeDecoder decoder;

    @After
    public void tearDown() {
        // Closed here too, so a failing test leaves no decoder open for the next.
        if (decoder != null) {
            decoder.close();
        }
        // Static state outlives a test: the emulator switch goes back on, the manufacturer to the
        // empty string, and each hold call gets null and 0.
        KeyboardEmulator2DDecoder.setEnable(true);
        Barcode2DSHardwareInfo.setCurrentHardwareManufactor("");
        KeyboardEmulatorApp.hold(null, 0);
        b.hold(null, 0);
        ScanEngine.hold(null, 0);
    }

    private BarcodeDecoder openDecoder(String manufactor) {
        // The emulator is enabled only when no manufacturer is named; otherwise the factory would
        // return it whatever the manufacturer.
        KeyboardEmulator2DDecoder.setEnable(manufactor == null);
        Barcode2DSHardwareInfo.setCurrentHardwareManufactor(manufactor == null ? "" : manufactor);
        // Kept in the field so tearDown can close it.
        decoder = Barcode2DFactory.getInstance().getBarcodeDecoder();
        assertTrue(decoder.open(context));
        decoder.setDecodeCallback(results::add);
        return decoder;
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs every post due by then, including delayed
        // timeout posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertScanned(byte[] bytes, int symbology) {
        assertEquals(1, results.size());
        BarcodeEntity entity = results.remove(0);
        // Result code 1 marks a read, unlike 0 for a timeout and -2 for a failed read, which other
        // tests check.
        assertEquals(1, entity.getResultCode());
        assertArrayEquals(bytes, entity.getBarcodeBytesData());
        assertEquals(new String(bytes), entity.getBarcodeData());
        assertEquals(symbology, entity.getBarcodeSymbology());
    }

    @Test
    public void factoryTakesKeyboardEmulatorWhileEnabledElseManufacturerElseEarlierChoice() {
        // Worked choice: the emulator wins while enabled, even with IDATA set. Once disabled,
        // IDATA gives Idata2DSoftDecoder and NEWLAND gives DL2DSoftDecoder. Lowercase "idata"
        // matches nothing, so the earlier DL2DSoftDecoder stays.
        Barcode2DFactory factory = Barcode2DFactory.getInstance();
        Barcode2DSHardwareInfo.setCurrentHardwareManufactor("IDATA");
        assertSame(KeyboardEmulator2DDecoder.getInstance(), factory.getBarcodeDecoder());
        KeyboardEmulator2DDecoder.setEnable(false);
        assertSame(Idata2DSoftDecoder.getInstance(), factory.getBarcodeDecoder());
        Barcode2DSHardwareInfo.setCurrentHardwareManufactor("NEWLAND");
        assertSame(DL2DSoftDecoder.getInstance(), factory.getBarcodeDecoder());
        Barcode2DSHardwareInfo.setCurrentHardwareManufactor("idata");
        assertSame(DL2DSoftDecoder.getInstance(), factory.getBarcodeDecoder());
    }

    /** The README's example. */
    @Test
    public void keyboardEmulatorScanGivesTheCodeHeldBeforeTheScanner() {
        KeyboardEmulatorApp.install(context);
        // The code is held before the decoder opens, and one idle delivers it with symbology 11.
        KeyboardEmulatorApp.hold("4006381333931".getBytes(), 11);

        BarcodeDecoder decoder = Barcode2DFactory.getInstance().getBarcodeDecoder();
        this.decoder = decoder;
        decoder.open(context);
        decoder.setDecodeCallback(entity -> results.add(entity));
        decoder.startScan();
        shadowOf(Looper.getMainLooper()).idle();

        assertScanned(EAN13, 11);
    }

    @Test
    public void keyboardEmulatorTimesOutAfterItsTimeStopsAndCloses() {
        KeyboardEmulatorApp.install(context);
        openDecoder(null);
        // Timeouts are whole seconds from 1 to 10, so 0 and 11 are refused.
        assertThrows(IllegalArgumentException.class, () -> decoder.setTimeOut(0));
        assertThrows(IllegalArgumentException.class, () -> decoder.setTimeOut(11));
        decoder.setTimeOut(3);
        assertTrue(decoder.startScan());
        // With 3 seconds the timeout lands exactly at 3000 ms: nothing at 2999, then one result
        // with code 0.
        idleFor(2999);
        assertTrue(results.isEmpty());
        idleFor(1);
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getResultCode());

        // stopScan cancels the pending timeout, so even 10 s later no new result appears.
        decoder.startScan();
        decoder.stopScan();
        idleFor(10000);
        assertEquals(1, results.size());

        // After close, a held code is not reported.
        decoder.close();
        KeyboardEmulatorApp.hold(EAN13, 11);
        decoder.startScan();
        idleFor(10000);
        assertEquals(1, results.size());
    }

    @Test
    public void keyboardEmulatorHandsParametersToTheApp() {
        openDecoder(null);
        // The parameter goes out as a broadcast whose extras carry the command "setParam_zebra"
        // and the number and value as strings.
        assertTrue(decoder.setParameter(136, 50));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("setParam_zebra", last.getStringExtra(BarcodeUtility.EXTRA_COMMAND));
        assertEquals(Arrays.asList("136", "50"), Arrays.asList(last.getStringArrayExtra(BarcodeUtility.EXTRA_VALUES)));
    }

    @Test
    public void idataReportsTheHeldCodeOrAFailedReadAndStopsAtItsTimeout() {
        openDecoder("IDATA");
        b.hold(EAN13, 11);
        assertTrue(decoder.startScan());
        // idleFor(0) runs only posts due now, which is enough for the held code.
        idleFor(0);
        assertScanned(EAN13, 11);

        // An empty code is a failed read, code -2.
        b.hold(new byte[0], 0);
        assertTrue(decoder.startScan());
        idleFor(0);
        assertEquals(-2, results.remove(0).getResultCode());

        // With nothing held there is nothing to read, so the timeout path runs.
        b.hold(null, 0);
        assertThrows(IllegalArgumentException.class, () -> decoder.setTimeOut(11));
        decoder.setTimeOut(2);
        assertTrue(decoder.startScan());
        // A second start while a scan runs is refused.
        assertFalse(decoder.startScan());
        // Unlike NEWLAND and the emulator, this decoder reports nothing at its 2 s timeout, yet it
        // takes a new scan afterwards.
        idleFor(2000);
        assertTrue(results.isEmpty());
        assertTrue(decoder.startScan());

        decoder.stopScan();
        // A code held after stopScan is not reported.
        b.hold(EAN13, 11);
        idleFor(0);
        assertTrue(results.isEmpty());

        decoder.close();
        assertFalse(decoder.startScan());
    }

    @Test
    public void idataParametersGoToTheEngine() {
        Idata2DSoftDecoder idata = (Idata2DSoftDecoder) openDecoder("IDATA");
        // A value set through the decoder reads back from the engine.
        assertTrue(idata.setParameter(0x21, 7));
        assertEquals(7, idata.getParameter(0x21, 0));
    }

    @Test
    public void newlandReportsTheHeldCodeAFailedReadOrItsTimeout() {
        openDecoder("NEWLAND");
        assertTrue(decoder.startScan());
        assertFalse(decoder.startScan());
        // The code can be held after the scan starts, and the next idle delivers it.
        ScanEngine.hold(EAN13, 3);
        idleFor(0);
        assertScanned(EAN13, 3);

        ScanEngine.hold(new byte[0], 0);
        assertTrue(decoder.startScan());
        idleFor(0);
        assertEquals(-2, results.remove(0).getResultCode());

        ScanEngine.hold(null, 0);
        assertThrows(IllegalArgumentException.class, () -> decoder.setTimeOut(0));
        // Here the 2 s timeout does produce a result, code 0, at exactly 2000 ms.
        decoder.setTimeOut(2);
        assertTrue(decoder.startScan());
        idleFor(1999);
        assertTrue(results.isEmpty());
        idleFor(1);
        assertEquals(0, results.remove(0).getResultCode());
        assertTrue(decoder.startScan());

        decoder.stopScan();
        // After stopScan, neither the code held afterwards nor the timeout gives a result.
        ScanEngine.hold(EAN13, 3);
        idleFor(10000);
        assertTrue(results.isEmpty());

        decoder.close();
        assertFalse(decoder.startScan());
    }

    @Test
    public void newlandParametersGoToTheOpenEngine() {
        DL2DSoftDecoder newland = (DL2DSoftDecoder) openDecoder("NEWLAND");
        assertTrue(newland.setParameter(0x21, 7));
        assertEquals(7, newland.getParameter(0x21));
        // Once closed, parameters are refused.
        newland.close();
        assertFalse(newland.setParameter(0x21, 7));
    }
}
