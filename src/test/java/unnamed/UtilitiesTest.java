/*
 * Independent tests of small helpers in the unnamed package. They cover a counting multiset, a
 * list-field accessor working on ArrayProtobufList by field offset, a Binder proxy, a
 * method-channel handler, language-range parsing, and two creators reading parcels written with
 * SafeParcelWriter. Message is the reflection target whose list field the accessor reads and
 * replaces.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.location.LocationRequestInternalCreator;
import com.google.android.gms.location.SleepSegmentRequest;
import com.google.android.gms.location.zzas;

import io.flutter.dart.Dart;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    /**
     * Its single Object field lets offsetOf find a slot that the accessor can read and overwrite.
     */
    public static class Message {
        public Object list;
    }

    @Test
    public void multisetCountsEachAddAndKeepsSnapshotsForReaders() {
        CountingMultiset set = new CountingMultiset();
        set.add("a");
        set.add("b");
        set.add("a");
        List<Object> snapshot = new ArrayList<>();
        // The iterator is drained before the removes, so the snapshot keeps all three adds in
        // order, including the duplicate "a".
        set.iterator().forEachRemaining(snapshot::add);
        set.remove("a");
        set.remove("b");
        set.remove("c");
        // Each remove takes away one count: "a" goes from 2 to 1, "b" drops to 0 and leaves
        // getDistinct, and removing the absent "c" changes nothing.
        assertEquals(1, set.getCount("a"));
        assertEquals(0, set.getCount("b"));
        assertEquals(Set.of("a"), set.getDistinct());
        assertEquals(List.of("a", "b", "a"), snapshot);
    }

    @Test
    public void listFieldsMergeFreezeAndCopyWithTheirCapacities() throws Exception {
        ListFieldAccessor accessor = new ListFieldAccessor();
        long offset = ArrayProtobufList.offsetOf(Message.class, "list");
        Message target = new Message();
        Message source = new Message();
        target.list = new ArrayProtobufList(3, List.of(1, 2, 3));
        source.list = new ArrayProtobufList(4, List.of(4, 5, 6, 7));
        // The target is frozen before the merge. It still ends up holding all seven items, in a
        // list whose capacity is 3 + 4 = 7.
        accessor.makeImmutableListAt(target, offset);
        accessor.mergeListsAt(target, source, offset);
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7), target.list);
        assertEquals(7, ((ArrayProtobufList) target.list).capacity);

        Message empty = new Message();
        empty.list = new ArrayProtobufList(0, List.of());
        accessor.mergeListsAt(empty, source, offset);
        // Merging into an empty list adopts the source list object itself instead of copying it.
        assertSame(source.list, empty.list);

        accessor.makeImmutableListAt(source, offset);
        List copy = accessor.mutableListAt(source, offset);
        // A frozen list of size 4 is replaced by a mutable copy with capacity 8, twice its size,
        // and that copy is stored back in the field.
        assertEquals(8, ((ArrayProtobufList) copy).capacity);
        assertSame(copy, source.list);
        // The stored copy is already mutable, so a second call returns it unchanged.
        assertSame(copy, accessor.mutableListAt(source, offset));
        empty.list = new ArrayProtobufList(0, List.of());
        accessor.makeImmutableListAt(empty, offset);
        // A frozen empty list gets a copy with capacity 10 rather than twice 0.
        assertEquals(10, ((ArrayProtobufList) accessor.mutableListAt(empty, offset)).capacity);
    }

    @Test
    public void proxySendsTheTokenAndRecyclesTheRequestAndOnErrorTheReply() throws Exception {
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The call fails unless the request starts with the proxy's interface token.
                data.enforceInterface("demo.IEcho");
                if (code == 2) {
                    // Code 2 writes an exception into the reply. Any other code echoes the string
                    // in uppercase.
                    reply.writeException(new IllegalStateException("refused"));
                } else {
                    reply.writeNoException();
                    reply.writeString(data.readString().toUpperCase());
                }
                return true;
            }
        };
        BinderProxy proxy = new BinderProxy(binder, "demo.IEcho") { };
        assertSame(binder, proxy.asBinder());
        Parcel request = proxy.newRequestParcel();
        request.writeString("hi");
        Parcel reply = proxy.transact(1, request);
        assertEquals("HI", reply.readString());
        // After the call, the request parcel is empty again, so transact recycles it.
        assertEquals(0, request.dataSize());

        Parcel failing = proxy.newRequestParcel();
        // The exception written in the reply is rethrown to the caller, and the request is still
        // recycled.
        assertThrows(IllegalStateException.class, () -> proxy.transact(2, failing));
        assertEquals(0, failing.dataSize());
    }

    @Test
    public void checkChannelAnswersTheProviderAndNothingElse() {
        Dart dart = new Dart();
        // The handler answers "check" with the supplier's value, and "start" gives a null outcome.
        new MethodChannel(dart.executor, "status").setMethodCallHandler(new CheckMethodCallHandler(() -> "ready"));
        assertEquals("ready", dart.call("status", "check", null).value(1000));
        assertNull(dart.call("status", "start", null).await(1000));
    }

    @Test
    public void languageRangesParseAtFullWeightAndRejectIllFormedOnes() {
        Locale.LanguageRange range = LanguageRangeUtil.parseLanguageRange("de-*-CH");
        // The range is lowercased and given full weight 1.0. A ";q=" weight suffix is rejected,
        // and null throws.
        assertEquals("de-*-ch 1.0", range.getRange() + " " + range.getWeight());
        assertThrows(IllegalArgumentException.class, () -> LanguageRangeUtil.parseLanguageRange("de;q=0.5"));
        assertThrows(NullPointerException.class, () -> LanguageRangeUtil.parseLanguageRange(null));
    }

    @Test
    public void creatorsReadFieldsByIdWithDefaultsAndSkipUnknownOnes() throws Exception {
        Binder b3 = new Binder();
        Binder b5 = new Binder();
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // The fields are written out of id order. The creator must match them by id, and the int
        // under id 7 has to be read past without disturbing the fields after it.
        SafeParcelWriter.writeString(parcel, 8, "tag", false);
        SafeParcelWriter.writeIBinder(parcel, 5, b5, false);
        SafeParcelWriter.writeInt(parcel, 7, 42);
        SafeParcelWriter.writeIBinder(parcel, 3, b3, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // The position is rewound so the creator reads from the object header.
        parcel.setDataPosition(0);
        Object request = new LocationRequestInternalCreator().createFromParcel(parcel);
        // Nothing was written for zza or zze, so they keep their defaults of 1 and null.
        assertEquals(1, field(request, "zza"));
        assertEquals("tag", field(request, "zzg"));
        // Both binders are wrapped in interfaces whose asBinder returns the original objects.
        assertSame(b3, ((IInterface) field(request, "zzc")).asBinder());
        assertSame(b5, ((IInterface) field(request, "zzd")).asBinder());
        assertNull(field(request, "zze"));

        List<zzas> segments = List.of(new zzas(1, 2, 3, 4));
        parcel = Parcel.obtain();
        header = SafeParcelWriter.beginObjectHeader(parcel);
        // Id 9 comes first and does not feed the constructor, yet the result still equals a
        // request built directly from the segments and classification.
        SafeParcelWriter.writeInt(parcel, 9, 5);
        SafeParcelWriter.writeTypedList(parcel, 1, segments, false);
        SafeParcelWriter.writeInt(parcel, 2, SleepSegmentRequest.CLASSIFY_EVENTS_ONLY);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        assertEquals(new SleepSegmentRequest(segments, SleepSegmentRequest.CLASSIFY_EVENTS_ONLY),
                new SleepSegmentRequestCreator().createFromParcel(parcel));
    }

    private static Object field(Object target, String name) throws Exception {
        // Reads a declared field, private ones included, by its name as it stands.
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
