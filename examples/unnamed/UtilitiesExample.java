// Example: the unnamed utilities and OnViewClickListener (run under Robolectric; see README).
//   -Dexec.args="<language range> <sleep data type> <item>..."
// Parses the range, counts the items in a CountingMultiset, merges and copies them as protobuf list fields, answers
// "check" on a channel, echoes them through a BinderProxy, reads them back from SafeParcelable parcels and hands a
// dialog fragment to an OnViewClickListener.
package unnamed;

import android.os.Binder;
import android.os.Parcel;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.location.LocationRequestInternalCreator;
import com.google.android.gms.location.SleepSegmentRequest;
import com.jieli.jl_dialog.interfaces.OnViewClickListener;

import io.flutter.dart.Dart;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesExample {
    /**
     * This is the target of the ListFieldAccessor calls. offsetOf finds it on this class by the
     * name list, so it must keep that name.
     */
    public Object list;

    public static void main(String[] args) {
        System.setProperty("example.args", String.join("\n", args));
        for (Failure failure : new JUnitCore().run(UtilitiesExample.class).getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args").split("\n");
        // items holds the arguments from the third one on. With fewer than two arguments subList
        // throws, and with exactly two items is empty, so items.get(0) below throws.
        List<String> items = Arrays.asList(args).subList(2, args.length);
        Locale.LanguageRange range = LanguageRangeUtil.parseLanguageRange(args[0]);
        System.out.println("LanguageRange: " + range.getRange() + " weight " + range.getWeight());

        CountingMultiset set = new CountingMultiset();
        items.forEach(set::add);
        for (Object item : set.getDistinct()) System.out.println("CountingMultiset: " + item + " x" + set.getCount(item));
        set.remove(items.get(0));
        // The raw Iterable cast lets String.join accept the set. It works at run time because
        // every element added is a String.
        System.out.println("CountingMultiset after removing " + items.get(0) + ": " + String.join(",", (Iterable) set));

        ListFieldAccessor accessor = new ListFieldAccessor();
        // The offset is resolved once on this class and then used on both instances, which share
        // the class and so the field's place.
        long offset = ArrayProtobufList.offsetOf(UtilitiesExample.class, "list");
        UtilitiesExample target = new UtilitiesExample();
        UtilitiesExample source = new UtilitiesExample();
        target.list = new ArrayProtobufList(items.size(), items);
        source.list = new ArrayProtobufList(items.size(), items);
        // target is made immutable before the merge and again after it, so mutableListAt is asked
        // for a list while target holds an immutable one. The two printed capacities show what
        // each step allocated.
        accessor.makeImmutableListAt(target, offset);
        accessor.mergeListsAt(target, source, offset);
        System.out.println("ListFieldAccessor merged: " + target.list + " capacity " + ((ArrayProtobufList) target.list).capacity);
        accessor.makeImmutableListAt(target, offset);
        System.out.println("ListFieldAccessor mutable copy capacity " + ((ArrayProtobufList) accessor.mutableListAt(target, offset)).capacity);

        Dart dart = new Dart();
        // The handler's supplier reads the distinct count when check arrives, not when the handler
        // is made, so the count reflects the removal above.
        new MethodChannel(dart.executor, "status").setMethodCallHandler(new CheckMethodCallHandler(() -> set.getDistinct().size()));
        System.out.println("CheckMethodCallHandler: check -> " + dart.call("status", "check", null).value(1000));

        // enforceInterface throws SecurityException unless the request starts with the demo.IEcho
        // token, which is why the proxy is built with that descriptor. The reply is written as the
        // no-exception marker followed by the uppercased string.
        Binder echo = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("demo.IEcho");
                reply.writeNoException();
                reply.writeString(data.readString().toUpperCase());
                return true;
            }
        };
        BinderProxy proxy = new BinderProxy(echo, "demo.IEcho") { };
        Parcel request = proxy.newRequestParcel();
        request.writeString(String.join(" ", items));
        Parcel reply = proxy.transact(1, request);
        System.out.println("BinderProxy: " + reply.readString());
        // The reply is returned to Parcel's pool once it has been read.
        reply.recycle();

        Parcel parcel = Parcel.obtain();
        // beginObjectHeader reserves the header and returns its position, and finishObjectHeader
        // fills in the size there. The rewind to 0 lets the creator read from the start. Only
        // field 8 is written, so the other printed field shows what the creator leaves for a field
        // absent from the parcel.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 8, String.join(",", items), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        Object zzei = new LocationRequestInternalCreator().createFromParcel(parcel);
        System.out.println("LocationRequestInternalCreator: field 1 " + field(zzei, "zza") + ", field 8 " + field(zzei, "zzg"));
        parcel = Parcel.obtain();
        header = SafeParcelWriter.beginObjectHeader(parcel);
        // args[1] must parse as an int; it is written as field 2.
        SafeParcelWriter.writeInt(parcel, 2, Integer.parseInt(args[1]));
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        SleepSegmentRequest sleep = (SleepSegmentRequest) new SleepSegmentRequestCreator().createFromParcel(parcel);
        System.out.println("SleepSegmentRequestCreator: requested data type " + sleep.getRequestedDataType());

        OnViewClickListener listener = (view, fragment) ->
                System.out.println("OnViewClickListener: " + view.getClass().getSimpleName() + " in " + fragment.getClass().getSimpleName());
        listener.onClick(new View(RuntimeEnvironment.getApplication()), new DialogFragment());
    }

    /**
     * Reads a field declared on the object's own class, not on a superclass, whatever its access.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
