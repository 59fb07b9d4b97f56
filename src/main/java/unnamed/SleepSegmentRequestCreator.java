/*
 * Rebuilds a SleepSegmentRequest from a safe-parcel. Field 1 is read as a typed list built by
 * zzas.CREATOR and field 2 as an int; any other field id is skipped. A missing list stays null and
 * a missing int stays 0, and both go to the SleepSegmentRequest constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.location.SleepSegmentRequest;
import com.google.android.gms.location.zzas;

import java.util.ArrayList;

public final class SleepSegmentRequestCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList arrayList = null;
        int requestedDataType = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    // An unknown field is skipped by the size in its header, so the fields after
                    // it stay aligned.
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    requestedDataType = SafeParcelReader.readInt(parcel, header);
                }
            } else {
                arrayList = SafeParcelReader.createTypedList(parcel, header, zzas.CREATOR);
            }
        }
        // Checks that the last field ended exactly at the end offset from the object header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SleepSegmentRequest(arrayList, requestedDataType);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new SleepSegmentRequest[size];
    }
}
