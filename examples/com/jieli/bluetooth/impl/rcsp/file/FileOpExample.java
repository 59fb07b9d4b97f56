// The file operations example: mvn -q test-compile exec:java -Dexec.mainClass=com.jieli.bluetooth.impl.rcsp.file.FileOpExample
//   -Dexec.args="<folder> [<file name>]"
// Puts a stand-in earphone in range whose card holds the folder's tree (the folder itself is left as it is), connects
// it, and through FileOpImpl lists the card's current folder, deletes its first file by cluster and lists it again,
// then deletes the named file by name and lists it once more, printing each result.
package com.jieli.bluetooth.impl.rcsp.file;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.BluetoothOption;
import com.jieli.bluetooth.bean.file.BrowseResult;
import com.jieli.bluetooth.bean.file.op.DeleteFileByClusterParam;
import com.jieli.bluetooth.bean.file.op.DeleteFileByNameParam;
import com.jieli.bluetooth.impl.Earphone;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnFlowStateCallback;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.Folder;
import com.jieli.filebrowse.bean.RegFile;
import com.jieli.filebrowse.bean.SDCardBean;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import io.flutter.dart.Dart;
import io.flutter.dart.EarphoneHost;
import unnamed.FileDeleteListener;

@RunWith(RobolectricTestRunner.class)
public class FileOpExample {
    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox, so the argument travels as a property.
        System.setProperty("fileop.example.folder", args[0]);
        // The folder argument is required. Without a second argument, fileop.example.name stays
        // unset, run reads null and skips the delete by name.
        if (args.length > 1) System.setProperty("fileop.example.name", args[1]);
        for (Failure failure : new JUnitCore().run(FileOpExample.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(0);
    }

    /**
     * Holds the BrowseResult from the latest onStop in list, and run reads it right after list
     * returns. If the browse has not stopped during list's Dart.idle, result is still null or
     * still holds the previous listing.
     */
    private BrowseResult result;

    @Test
    public void run() {
        Earphone earphone = EarphoneHost.putInRange("AA:BB:CC:00:11:22", "Buds");
        earphone.addCard(new File(System.getProperty("fileop.example.folder")));
        RCSPController.init(RuntimeEnvironment.getApplication(), new BluetoothOption());
        RCSPController controller = RCSPController.getInstance();
        controller.getBluetoothManager().connect(earphone.device, 1);
        // Dart.pass(500) runs before the device in use is read and FileOpImpl is built on the
        // controller's RCSP op.
        Dart.pass(500);
        BluetoothDevice device = controller.getUsingDevice();
        FileOpImpl fileOp = FileOpImpl.instance(controller.getRcspOp());

        // The first online storage is used; an empty list makes get(0) throw.
        SDCardBean storage = fileOp.getOnlineStorage().get(0);
        Folder folder = fileOp.getCurrentFolder(storage);
        System.out.println("storage " + storage.a() + " of " + storage.b() + ", current folder " + folder);
        list(fileOp, device, folder);
        RegFile file = null;
        // Keeps the first RegFile in the listing, so folders and other entries are passed over. If
        // there is none, the run ends before any delete.
        for (FileStruct struct : result.getFiles()) {
            if (file == null && struct instanceof RegFile) file = (RegFile) struct;
        }
        if (file == null) {
            System.out.println("no file to delete");
            return;
        }
        System.out.println("> deleteFile " + file);
        fileOp.deleteFile(new DeleteFileByClusterParam(device, file), listener);
        // Dart.idle after each delete lets the listener print before the folder is listed again.
        Dart.idle();
        list(fileOp, device, folder);
        String name = System.getProperty("fileop.example.name");
        if (name != null) {
            System.out.println("> deleteFile by name " + name);
            fileOp.deleteFile(new DeleteFileByNameParam(device, name), listener);
            Dart.idle();
            list(fileOp, device, folder);
        }
        fileOp.destroy();
    }

    /**
     * One listener serves both deletes, so its lines do not say which call they belong to. onError
     * carries the file that failed.
     */
    private final FileDeleteListener listener = new FileDeleteListener() {
        @Override
        public void onSuccess(FileStruct file) {
            System.out.println("  deleted " + file);
        }

        @Override
        public void onError(int errorCode, FileStruct failFile) {
            System.out.println("  error " + errorCode + " deleting " + failFile);
        }

        @Override
        public void onFinish() {
            System.out.println("  finished");
        }
    };

    /**
     * Asks for the folder's listing with 0 for both start and file types, then runs Dart.idle so
     * the callbacks print before it returns. Only onStop stores into result.
     */
    private void list(FileOpImpl fileOp, BluetoothDevice device, Folder folder) {
        System.out.println("> listFiles " + folder);
        fileOp.listFiles(device, folder, 0, 0, new OnFlowStateCallback<BrowseResult>() {
            @Override
            public void onStart(BluetoothDevice device) {
                System.out.println("  started on " + device);
            }

            @Override
            public void onStop(BluetoothDevice device, BrowseResult browseResult) {
                result = browseResult;
                System.out.println("  " + browseResult);
            }

            @Override
            public void onError(BluetoothDevice device, int code, String message) {
                System.out.println("  error " + code + " " + message);
            }
        });
        Dart.idle();
    }
}
