/*
 * Runs the decoders that Barcode2DFactory picks by manufacturer name, with the keyboard emulator
 * switched off. Engine classes take codes, frames and a fitted flag through static methods, so
 * tests set them before scanning and tearDown resets them. Zebra, CoAsia and MobyData post results
 * on the main looper, which the tests run by idling Robolectric's clock. Honeywell decodes on its
 * own worker thread, so its tests poll with real sleeps and retry startScan until the worker is
 * free. They also wait until the engine reports decoding before stopping or closing.
 */
package com.rscja.barcode.barcode2d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;

import com.datalogic.iptech.evl.EvlManager;
import com.datalogic.iptech.evl.command.EvlProperty;
import com.hsm.barcode.Decoder;
import com.imagealgorithmlab.barcode.camera.DecoderLibrary;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.zebra.adc.decoder.BarCodeReader;
import com.zebra.adc.decoder.Barcode2DSHardwareInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Zebra, Honeywell, CoAsia and MobyData decoders, reached through the factory. */
@RunWith(RobolectricTestRunner.class)
public class EngineDecodersTest {
    /**
     * The code every successful scan here must report.
     */
    private static final byte[] CODE = "4006381333931".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<BarcodeEntity> results = new ArrayList<>();
    private BarcodeDecoder decoder;

    @After
    public void tearDown() {
        // Closed even when the test failed, so nothing stays open for the next test.
        if (decoder != null) {
            decoder.close();
        }
        // Resets every static switch, held code, held frame and fitted flag the tests change.
        KeyboardEmulator2DDecoder.setEnable(true);
        Barcode2DSHardwareInfo.setCurrentHardwareManufactor("");
        BarCodeReader.hold(null, 0);
        BarCodeReader.holdFrame(0, 0, 0, null);
        Decoder.hold(null, 0);
        Decoder.setFitted(true);
        DecoderLibrary.hold(null, 0);
        EvlManager.hold(null, 0);
        EvlManager.setFitted(true);
    }

    /**
     * Picks the decoder without opening it, so openFailsWithoutTheEngine can call open itself; the
     * emulator must be off or the factory would return it.
     */
    private BarcodeDecoder decoderOf(String manufactor) {
        KeyboardEmulator2DDecoder.setEnable(false);
        Barcode2DSHardwareInfo.setCurrentHardwareManufactor(manufactor);
        decoder = Barcode2DFactory.getInstance().getBarcodeDecoder();
        decoder.setDecodeCallback(results::add);
        return decoder;
    }

    private BarcodeDecoder openDecoder(String manufactor) {
        // Registers camera 0 with Robolectric's camera shadow before open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertTrue(decoderOf(manufactor).open(context));
        return decoder;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Honeywell's worker posts from its own thread: wait until a result reaches the main looper. */
    private BarcodeEntity awaitResult() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so a
        // post from the worker runs.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, results.size());
        return results.remove(0);
    }

    /** Honeywell's worker takes a new scan once it has posted the last result and is free again. */
    private void startScanOnceIdle() throws InterruptedException {
        // startScan returns false while the worker is still busy with the last scan, so it is
        // retried for about five seconds.
        boolean started = decoder.startScan();
        for (int i = 0; i < 500 && !started; i++) {
            Thread.sleep(10);
            started = decoder.startScan();
        }
        assertTrue(started);
    }

    /** Waits until Honeywell's worker is inside the engine's decode. */
    private static void awaitDecoding() throws InterruptedException {
        // Gives up after about five seconds without failing the test.
        for (int i = 0; i < 500 && !Decoder.isDecoding(); i++) {
            Thread.sleep(10);
        }
    }

    private BarcodeEntity result() {
        assertEquals(1, results.size());
        return results.remove(0);
    }

    /** One scan of an engine that answers on the main looper. */
    private BarcodeEntity scan() {
        assertTrue(decoder.startScan());
        idle();
        return result();
    }

    private void assertTimesOutAfter(long millis) {
        // Example with 2000: after 1999 ms there is no result, and 1 ms more brings exactly one
        // result with code 0.
        idleFor(millis - 1);
        assertTrue(results.isEmpty());
        idleFor(1);
        assertEquals(0, result().getResultCode());
    }

    private static void assertScanned(BarcodeEntity entity, int symbology) {
        assertEquals(1, entity.getResultCode());
        assertArrayEquals(CODE, entity.getBarcodeBytesData());
        assertEquals(new String(CODE), entity.getBarcodeData());
        assertEquals(symbology, entity.getBarcodeSymbology());
    }

    @Test
    public void zebraScansTheCodeHeldBeforeIt() {
        openDecoder("Zebra");
        // The code is held after open but before the scan.
        BarCodeReader.hold(CODE, 11);
        assertScanned(scan(), 11);

        decoder.close();
        // Once closed, the decoder reports not open and refuses scans.
        assertFalse(decoder.isOpen());
        assertFalse(decoder.startScan());
    }

    @Test
    public void zebraTimesOutAfterSetTimeOutAndRefusesAScanWhileOneRuns() {
        openDecoder("Zebra");
        // Zebra timeouts are seconds, so 11 is refused and 2 times out at 2000 ms.
        assertThrows(IllegalArgumentException.class, () -> decoder.setTimeOut(11));
        decoder.setTimeOut(2);
        assertTrue(decoder.startScan());
        // A second start while a scan runs is refused, and after the timeout a new one is
        // accepted.
        assertFalse(decoder.startScan());
        assertTimesOutAfter(2000);
        assertTrue(decoder.startScan());
    }

    @Test
    public void zebraReportsCancelOnStopScanAndFailureForAnUnreadableCode() {
        openDecoder("Zebra");
        assertTrue(decoder.startScan());
        // Stopping a running scan posts a cancel, code -1.
        decoder.stopScan();
        idle();
        assertEquals(-1, result().getResultCode());

        // An empty held code reads as a failed decode, code -2.
        BarCodeReader.hold(new byte[0], 11);
        assertEquals(-2, scan().getResultCode());
    }

    @Test
    public void zebraParametersAndHandsFreeDecoding() {
        Zebra2DSoftDecoder zebra = (Zebra2DSoftDecoder) openDecoder("Zebra");
        decoder.setTimeOut(3);
        // The 3-second timeout reads back as 30 from numeric parameter 136.
        assertEquals(30, zebra.getNumParameter(136));
        assertTrue(zebra.setParameter(8, 1));
        assertTrue(zebra.setParameter(9, "on"));
        assertEquals(1, zebra.getNumParameter(8));
        assertEquals("on", zebra.getStrParameter(9));

        // Hands-free mode reports a code held after it starts, without any startScan.
        assertTrue(zebra.startHandsFree());
        BarCodeReader.hold(CODE, 3);
        idle();
        assertScanned(result(), 3);
        assertTrue(zebra.stopHandsFree());
        // After stopHandsFree, a held code is ignored.
        BarCodeReader.hold(CODE, 3);
        idle();
        assertTrue(results.isEmpty());

        decoder.close();
        // Once closed, the getters give -1 and "-1" and setParameter fails.
        assertEquals(-1, zebra.getNumParameter(8));
        assertEquals("-1", zebra.getStrParameter(9));
        assertFalse(zebra.setParameter(8, 1));
    }

    @Test
    public void zebraPreviewVideoAndPicture() {
        Zebra2DSoftDecoder zebra = (Zebra2DSoftDecoder) openDecoder("Zebra");
        byte[] frame = {1, 2, 3, 4, 5, 6};
        List<byte[]> frames = new ArrayList<>();
        zebra.setPreviewDisplay(null);
        zebra.startPreview();
        // While previewing, every held frame goes to the video callback.
        zebra.startVideo((format, width, height, data) -> frames.add(data));
        BarCodeReader.holdFrame(ImageFormat.NV21, 3, 2, frame);
        idle();
        assertEquals(1, frames.size());
        assertArrayEquals(frame, frames.get(0));
        // After stopPreview, frames no longer reach it, so the count stays 1.
        zebra.stopPreview();
        BarCodeReader.holdFrame(ImageFormat.NV21, 3, 2, frame);
        idle();
        assertEquals(1, frames.size());

        int[] size = new int[2];
        // The picture callback receives the held frame with width 3 and height 2.
        zebra.takePicture((format, width, height, data) -> {
            size[0] = width;
            size[1] = height;
            frames.add(data);
        });
        // While a picture is pending startScan is refused; once the picture is delivered, scanning
        // works again.
        assertFalse(decoder.startScan());
        idle();
        assertEquals(3, size[0]);
        assertEquals(2, size[1]);
        assertArrayEquals(frame, frames.get(1));
        assertTrue(decoder.startScan());
    }

    @Test
    public void honeywellScanRightAfterOpenIsNotMissed() throws InterruptedException {
        // The code is held before open and the scan starts right after it, and the worker still
        // takes that scan.
        Decoder.hold(CODE, 100);
        assertTrue(openDecoder("HONYWELL").startScan());
        assertScanned(awaitResult(), 100);
        // A second scan has to wait until the worker has posted the first result.
        startScanOnceIdle();
        assertScanned(awaitResult(), 100);

        decoder.close();
        assertFalse(decoder.startScan());
    }

    @Test
    public void honeywellTimeoutCancelAndNoImage() throws InterruptedException {
        openDecoder("HONYWELL");
        // Timeout 0 is refused, and 1 second ends a scan with code 0, which arrives through the
        // worker's post.
        assertThrows(IllegalArgumentException.class, () -> decoder.setTimeOut(0));
        decoder.setTimeOut(1);
        assertTrue(decoder.startScan());
        assertFalse(decoder.startScan());
        assertEquals(0, awaitResult().getResultCode());

        // Started, awaited until the engine decodes, then stopped, the scan ends as cancelled,
        // code -1.
        startScanOnceIdle();
        awaitDecoding();
        decoder.stopScan();
        assertEquals(-1, awaitResult().getResultCode());

        // An empty held image gives -3 here, not the -2 of the other engines.
        Decoder.hold(new byte[0], 100);
        startScanOnceIdle();
        assertEquals(-3, awaitResult().getResultCode());
    }

    @Test
    public void honeywellScanStoppedAndStartedDuringADecodeGetsADecodeOfItsOwn() throws InterruptedException {
        openDecoder("HONYWELL");
        // The first scan is stopped mid-decode and a second one started at once. The code is held
        // only afterwards, so the second result carrying it shows the second scan got a decode of
        // its own.
        assertTrue(decoder.startScan());
        awaitDecoding();
        decoder.stopScan();
        assertTrue(decoder.startScan());
        Decoder.hold(CODE, 100);
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(2, results.size());
        assertScanned(results.get(1), 100);
    }

    @Test
    public void honeywellCloseWaitsForTheRunningDecodeToEnd() throws InterruptedException {
        openDecoder("HONYWELL");
        assertTrue(decoder.startScan());
        awaitDecoding();
        // close returns only after the running decode has ended, so isDecoding is already false.
        // The cancel, code -1, is still posted and appears after idle.
        decoder.close();
        assertFalse(Decoder.isDecoding());
        idle();
        assertEquals(-1, result().getResultCode());
    }

    @Test
    public void honeywellVersionInformationAndEngineGetters() {
        Honeywell2DSoftDecoder honeywell = (Honeywell2DSoftDecoder) openDecoder("HONYWELL");
        // The version text includes the decoder and DCL lines the engine reports.
        String info = honeywell.getDecoderSVersionInfo();
        assertTrue(info, info.contains("\nDecoder: stand-in\nDCL: stand-in\n"));
        // The window mode set here reads back, and symbology 1 gives a max range of -1.
        honeywell.setDecodeWindowMode(2);
        assertEquals(2, honeywell.getDecodeWindowMode());
        assertEquals(-1, honeywell.getSymbologyMaxRange(1));

        decoder.close();
        // Once closed, the getter returns -1 and the version text becomes the exception text
        // starting "getEngineAndVersionInfo ex:".
        assertEquals(-1, honeywell.getDecodeWindowMode());
        assertTrue(honeywell.getDecoderSVersionInfo().startsWith("getEngineAndVersionInfo ex:"));
    }

    @Test
    public void coAsiaScansTheCodeHeldBeforeIt() {
        openDecoder("COASIA");
        // Symbology 7 comes back as given, and an empty held code is a failed read, -2.
        DecoderLibrary.hold(CODE, 7);
        assertScanned(scan(), 7);

        DecoderLibrary.hold(new byte[0], 7);
        assertEquals(-2, scan().getResultCode());
    }

    @Test
    public void coAsiaTimesOutAfterSetTimeOutInMsAndStopScanEndsTheScan() {
        openDecoder("COASIA");
        // CoAsia takes the timeout in milliseconds, so 1500 times out at 1500 ms.
        decoder.setTimeOut(1500);
        assertTrue(decoder.startScan());
        assertFalse(decoder.startScan());
        assertTimesOutAfter(1500);

        assertTrue(decoder.startScan());
        // stopScan ends the scan with no result, even after the full timeout, and a new scan is
        // accepted.
        decoder.stopScan();
        idleFor(1500);
        assertTrue(results.isEmpty());
        assertTrue(decoder.startScan());
    }

    @Test
    public void mobyDataScansAndStaysBusyUntilStopScan() {
        openDecoder("MOBYDATA");
        EvlManager.hold(CODE, 9930);
        // After a read the decoder stays busy and refuses startScan until stopScan; then the same
        // held code reads again.
        assertScanned(scan(), 9930);
        assertFalse(decoder.startScan());
        decoder.stopScan();
        assertScanned(scan(), 9930);

        decoder.close();
        assertFalse(decoder.startScan());
    }

    @Test
    public void mobyDataTimesOutAfterSetTimeOut() {
        openDecoder("MOBYDATA");
        decoder.setTimeOut(2);
        // The 2-second timeout posts code 0 at 2000 ms, and the decoder still refuses a new scan
        // afterwards.
        assertTrue(decoder.startScan());
        assertTimesOutAfter(2000);
        assertFalse(decoder.startScan());
    }

    @Test
    public void mobyDataProperties() {
        MobyDataDecoder mobyData = (MobyDataDecoder) openDecoder("MOBYDATA");
        // setIllumination(true) shows up as property 7014 with value 1.
        assertTrue(mobyData.setIllumination(true));
        EvlProperty illumination = new EvlProperty(7014);
        assertTrue(mobyData.getBarcodeConfig(illumination));
        assertEquals(1, illumination.value);
        // Properties 1 and 2 are set to 5 and 6 and read back, so props[1] gets 6; property 3 was
        // never set, so reading it fails.
        assertTrue(mobyData.setBarcodeConfig(new EvlProperty[]{new EvlProperty(1, 5), new EvlProperty(2, 6)}));
        EvlProperty[] props = {new EvlProperty(1), new EvlProperty(2)};
        assertTrue(mobyData.getBarcodeConfig(props));
        assertEquals(6, props[1].value);
        assertFalse(mobyData.getBarcodeConfig(new EvlProperty(3)));
        assertTrue(mobyData.setAIM(true));

        decoder.close();
        // Once closed, setters fail.
        assertFalse(mobyData.setPickListConfig(true));
    }

    @Test
    public void openFailsWithoutTheEngine() {
        // Both flagged engines report not fitted, and decoderOf is used, so no camera is
        // registered before open.
        Decoder.setFitted(false);
        EvlManager.setFitted(false);
        for (String manufactor : new String[]{"Zebra", "HONYWELL", "MOBYDATA"}) {
            // The manufacturer name is the assertion message; each decoder must fail open, report
            // not open and refuse scans.
            assertFalse(manufactor, decoderOf(manufactor).open(context));
            assertFalse(decoder.isOpen());
            assertFalse(decoder.startScan());
        }
    }
}
