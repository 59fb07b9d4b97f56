/*
 * Rebuilds a zzei from a safe-parcel by reading tagged fields until the object's end offset, then
 * checking that reading stopped exactly there. Fields 1 to 6 and 8 fill local variables. Field 7
 * and any unknown id are skipped, and any field the parcel lacks keeps its default.
 */
package com.google.android.gms.internal.location;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.internal.location.zzeg;
import com.google.android.gms.internal.location.zzei;

public final class LocationRequestInternalCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String stringField = null;
        IBinder field6Binder = null;
        IBinder field5Binder = null;
        PendingIntent pendingIntent = null;
        IBinder field3Binder = null;
        zzeg requestData = null;
        // Field 1 defaults to 1 rather than 0 when the parcel does not carry it; every other field
        // defaults to null.
        int intField = 1;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    intField = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    requestData = (zzeg) SafeParcelReader.createParcelable(parcel, header, zzeg.CREATOR);
                    break;
                case 3:
                    field3Binder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 4:
                    pendingIntent = (PendingIntent) SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 5:
                    field5Binder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 6:
                    field6Binder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 7:
                // Field 7 is handled like any unrecognised id: its bytes are skipped by the size
                // in its header, so the fields after it stay aligned.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 8:
                    stringField = SafeParcelReader.createString(parcel, header);
                    break;
            }
        }
        // Confirms that the read position landed exactly on the end offset from the object header,
        // so a field whose length disagrees with its header is caught here.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The constructor order is not the field-id order: the field 5 binder comes before the
        // PendingIntent from field 4, then the field 6 binder and the field 8 string.
        return new zzei(intField, requestData, field3Binder, field5Binder, pendingIntent, field6Binder, stringField);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        return new zzei[i];
    }
}
