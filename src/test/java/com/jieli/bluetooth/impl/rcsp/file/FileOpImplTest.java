/*
 * Runs FileOpImpl against an Earphone that EarphoneHost puts in range and that RCSPController
 * connects to in setUp. The earphone's card mirrors a temporary folder holding a.mp3 (5000 zero
 * bytes), b.txt and sub/c.wav. Rec implements every callback interface the operations take and
 * appends each call to log, keeping the last onStop result for list. Dart.idle drains queued
 * device work, so assertions made before it see only the callbacks that fire synchronously, such
 * as a rejection while another operation is busy. tearDown destroys the FileOpImpl instance so the
 * next test's instance() call gives a fresh one.
 */
package com.jieli.bluetooth.impl.rcsp.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.file.BrowseResult;
import com.jieli.bluetooth.bean.file.op.CreateFileParam;
import com.jieli.bluetooth.bean.file.op.DeleteFileByClusterParam;
import com.jieli.bluetooth.bean.file.op.DeleteFileByNameParam;
import com.jieli.bluetooth.bean.file.op.ReadFileParam;
import com.jieli.bluetooth.impl.Earphone;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnFlowStateCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnTaskStateListener;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.Folder;
import com.jieli.filebrowse.bean.RegFile;
import com.jieli.filebrowse.bean.SDCardBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.flutter.dart.Dart;
import io.flutter.dart.EarphoneHost;
import unnamed.FileDeleteListener;

/** FileOpImpl on a connected stand-in earphone whose card holds a.mp3, b.txt and sub/c.wav. */
@SuppressWarnings({"rawtypes", "unchecked"})
@RunWith(RobolectricTestRunner.class)
public class FileOpImplTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> log = new ArrayList<>();
    private final Rec rec = new Rec();
    private Earphone buds;
    private BluetoothDevice dev;
    private FileOpImpl op;

    /** Logs every callback it gets (raw types: it stands for every result type). */
    private class Rec implements OnFlowStateCallback, OnTaskStateListener, OnRcspActionCallback, FileDeleteListener {
        /**
         * The result of the latest onStop(device, result), which list reads back as a
         * BrowseResult.
         */
        Object last;

        public void onStart(BluetoothDevice device) { log.add("start"); }
        public void onStop(BluetoothDevice device, Object result) { last = result; log.add("stop " + result); }
        public void onError(BluetoothDevice device, int code, String message) { log.add("error " + code); }
        public void onStart() { log.add("start"); }
        public void onProgress(int progress) { log.add("progress " + progress); }
        public void onStop() { log.add("stop"); }
        public void onCancel(int reason) { log.add("cancel " + reason); }
        public void onError(int code, String message) { log.add("error " + code); }
        public void onSuccess(BluetoothDevice device, Object message) { log.add("success " + message); }
        public void onError(BluetoothDevice device, BaseError error) { log.add("error " + error.getCode()); }
        public void onSuccess(FileStruct file) { log.add("deleted " + file); }
        public void onError(int errorCode, FileStruct failFile) { log.add("delete error " + errorCode + " " + failFile); }
        public void onFinish() { log.add("finish"); }
    }

    @Before
    public void setUp() throws Exception {
        Earphone.reset();
        buds = EarphoneHost.putInRange("AA:BB:CC:DD:EE:01", "Buds");
        dev = buds.device;
        File card = tmp.newFolder("card");
        Files.write(new File(card, "a.mp3").toPath(), new byte[5000]);
        Files.write(new File(card, "b.txt").toPath(), "hi".getBytes());
        assertTrue(new File(card, "sub").mkdir());
        Files.write(new File(card, "sub/c.wav").toPath(), new byte[]{1, 2, 3});
        buds.addCard(card);
        // Connects, then lets 500 ms pass so the connection completes before FileOpImpl is
        // fetched.
        RCSPController.init(RuntimeEnvironment.getApplication(), new BluetoothOption());
        RCSPController.getInstance().getBluetoothManager().connect(dev, 1);
        Dart.pass(500);
        op = FileOpImpl.instance(RCSPController.getInstance().getRcspOp());
    }

    @After
    public void tearDown() {
        op.destroy();
    }

    private List<FileStruct> list(Folder folder) {
        // Lists one page starting at 0, then drains, so rec.last holds that listing when the cast
        // runs.
        op.listFiles(dev, folder, 0, 1, rec);
        Dart.idle();
        return ((BrowseResult) rec.last).getFiles();
    }

    @Test
    public void listFilesOfTheCurrentFolder() {
        SDCardBean card = op.getOnlineStorage().get(0);
        assertEquals(dev, card.b());
        Folder root = op.getCurrentFolder(card);
        op.listFiles(dev, root, 0, 1, rec);
        assertTrue(op.isFileOperating(dev));
        // A second listing issued while the first is pending is rejected at once with 12305,
        // before the first finishes.
        op.listFiles(dev, root, 0, 1, rec);
        Dart.idle();
        assertEquals(List.of("start", "error 12305", "stop card#1/ [a.mp3#2, b.txt#3, sub#4/] complete"), log);
        assertFalse(op.isFileOperating(dev));
        // Listing the folder at index 2 (sub) gives c.wav and makes sub the current folder.
        assertEquals("[c.wav#5]", list((Folder) list(root).get(2)).toString());
        assertEquals("sub", op.getCurrentFolder(card).getName());
    }

    @Test
    public void formatStorageEmptiesTheCard() {
        SDCardBean card = op.getOnlineStorage().get(0);
        op.formatStorage(card, rec);
        Dart.idle();
        assertEquals(List.of("start", "stop 0"), log);
        assertTrue(list(op.getCurrentFolder(card)).isEmpty());
    }

    @Test
    public void oneTransferAtATime() throws Exception {
        File out = new File(tmp.getRoot(), "out.mp3");
        File local = tmp.newFile("new.bin");
        Files.write(local.toPath(), "new file".getBytes());
        op.readBigFile(new ReadFileParam(dev, "c.wav", out.getPath()), rec);
        assertTrue(op.isFileTransferring(dev));
        op.createBigFile(new CreateFileParam(dev, local.getPath()), rec);
        // Cancelling an active transfer reports cancel 3 to the transfer and true to the action
        // callback; a second cancel with nothing running reports false.
        op.cancelBigFileTransfer(dev, 3, rec);
        op.cancelBigFileTransfer(dev, 3, rec);
        assertEquals(List.of("start", "error 12305", "cancel 3", "success true", "success false"), log);
        // A cancelled read leaves no output file.
        assertFalse(op.isFileTransferring(dev) || op.isFileOperating(dev) || out.exists());
        log.clear();
        op.readBigFile(new ReadFileParam(dev, "a.mp3", out.getPath()), rec);
        Dart.idle();
        assertArrayEquals(new byte[5000], Files.readAllBytes(out.toPath()));
        op.createBigFile(new CreateFileParam(dev, local.getPath()), rec);
        Dart.idle();
        // The 5000-byte read reports two progress steps; the 8-byte create reports only 100.
        assertEquals(List.of("start", "progress 81", "progress 100", "stop", "start", "progress 100", "stop"), log);
        assertEquals("new file", new String(buds.file("new.bin").bytes()));
    }

    @Test
    public void deleteByClusterAndByName() {
        FileStruct b = list(op.getCurrentFolder(op.getOnlineStorage().get(0))).get(1);
        log.clear();
        // The same file is passed twice: the first deletion succeeds and the second reports 12290
        // for it, followed by one finish.
        op.deleteFile(new DeleteFileByClusterParam(dev, b, b), rec);
        assertTrue(op.isFileOperating(dev));
        Dart.idle();
        assertEquals(List.of("deleted b.txt#3", "delete error 12290 b.txt#3", "finish"), log);
        op.deleteFile(new DeleteFileByNameParam(dev, "c.wav"), rec);
        assertTrue(op.isFileOperating(dev));
        Dart.idle();
        assertFalse(op.isFileOperating(dev));
        assertNull(buds.file("c.wav"));
        op.deleteFile(new DeleteFileByNameParam(dev, "c.wav"), rec);
        Dart.idle();
        // A successful delete by name logs only "finish", with no "deleted" entry; the repeat
        // finds no file and reports null.
        assertEquals(List.of("finish", "delete error 12290 null", "finish"), log.subList(3, log.size()));
        assertEquals("a.mp3", buds.cards.get(0).root.entries.get(0).name);
    }

    @Test
    public void playMusicOfAFile() {
        RegFile a = (RegFile) list(op.getCurrentFolder(op.getOnlineStorage().get(0))).get(0);
        log.clear();
        op.playMusic(dev, a, rec);
        // The second call, made while the first is pending, is rejected at once, so its error
        // comes first in the log.
        op.playMusic(dev, a, rec);
        Dart.idle();
        assertEquals(List.of("error 12305", "success true"), log);
        assertEquals("a.mp3", buds.playing.name);
        buds.remove(buds.playing);
        // After the playing file is removed from the card, playing it again reports false.
        op.playMusic(dev, a, rec);
        Dart.idle();
        assertEquals("success false", log.get(2));
    }

    @Test
    public void errorsWithoutADevice() {
        SDCardBean card = op.getOnlineStorage().get(0);
        Folder root = op.getCurrentFolder(card);
        RCSPController.getInstance().getBluetoothManager().disconnect(dev);
        Dart.idle();
        op.listFiles(dev, root, 0, 1, rec);
        op.formatStorage(card, rec);
        op.readBigFile(new ReadFileParam(dev, "a.mp3", "x"), rec);
        op.deleteFile(new DeleteFileByClusterParam(dev, root), rec);
        op.playMusic(dev, new RegFile("a.mp3", 2, 0), rec);
        // Every operation reports 12289 without a connected device. The listing and format still
        // log "start" first, and the delete reports a null file followed by "finish".
        assertEquals(List.of("start", "error 12289", "start", "error 12289", "error 12289",
                "delete error 12289 null", "finish", "error 12289"), log);
        assertTrue(op.getOnlineStorage().isEmpty());
        assertNull(op.getCurrentFolder(card));
    }

    @Test
    public void destroyCancelsTheTransfer() {
        op.readBigFile(new ReadFileParam(dev, "a.mp3", new File(tmp.getRoot(), "o").getPath()), rec);
        op.destroy();
        // destroy cancels an active transfer with reason 0.
        assertEquals(List.of("start", "cancel 0"), log);
        assertFalse(op.isFileTransferring(dev) || op.isFileOperating(dev));
        FileOpImpl old = op;
        op = FileOpImpl.instance(RCSPController.getInstance().getRcspOp());
        // After destroy, instance() builds a new FileOpImpl rather than returning the old one.
        assertNotSame(old, op);
    }
}
