/*
 * Turns incoming Binder transactions into calls on the MeasurementService methods that a concrete
 * subclass supplies. The constructor passes the interface descriptor to the superclass. Then l
 * switches on the transaction code, reads that call's arguments from data in a fixed order, runs
 * the matching method and writes the reply. Void calls share one trailing success header, while
 * calls with results write the header and their result themselves and return early. Codes with no
 * case return false.
 */
package analytics.measurement;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.internal.measurement.Q_2;
import com.google.android.gms.internal.measurement.S_2;
import com.google.android.gms.measurement.internal.l4_2;
import com.google.android.gms.measurement.internal.u4_2;

import java.util.List;

/**
 * Binder stub for the measurement service interface.
 */
public abstract class MeasurementServiceStub extends Q_2 implements MeasurementService {
 
    /**
     * Creates the stub with the measurement service interface descriptor.
     */
    public MeasurementServiceStub() {
        // This descriptor string must match the one the calling side uses for the same interface.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    /**
     * Reads the arguments of an incoming transaction, calls the matching service method and writes the reply.
     */
    @Override
    protected final boolean l(int code, Parcel data, Parcel reply, int i) {
        // These are declared once because all switch cases share a single scope, and each case
        // reuses them for its own arguments.
        byte[] byteArray;
        l4_2 measurementService4;
        List list;
        com.google.android.gms.measurement.internal.d_2 measurementService1;
        com.google.android.gms.measurement.internal.v_2 event;
        u4_2 app;
        Bundle defaultParams;
        String str, str2, str3;
        boolean isManagerProject;
        String info;
        long timeInMillis;
        // The handled codes are 1, 2, 4 to 7 and 9 to 20, and each case calls exactly one service
        // method.
        switch (code) {
            case 1:
                // Parcel reads are sequential, so arguments must be read in exactly the order the
                // caller wrote them; swapping two reads would decode the wrong bytes.
                event = (com.google.android.gms.measurement.internal.v_2) S_2.a(data, com.google.android.gms.measurement.internal.v_2.CREATOR);
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                // In every case, S_2.c runs after all arguments are read and before the service
                // method is called.
                S_2.c(data);
                logEvent(event, app);
                break;
            case 2:
                measurementService4 = (l4_2) S_2.a(data, l4_2.CREATOR);
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                S_2.c(data);
                setUserAttribute(measurementService4, app);
                break;
            case 4:
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                S_2.c(data);
                registerApp(app);
                break;
            case 5:
                event = (com.google.android.gms.measurement.internal.v_2) S_2.a(data, com.google.android.gms.measurement.internal.v_2.CREATOR);
                // readString gives back null when null was written, so the origin strings passed
                // on may be null.
                str = data.readString();
                str2 = data.readString();
                S_2.c(data);
                logEventWithOrigin(event, str, str2);
                break;
            case 6:
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                S_2.c(data);
                resetData(app);
                break;
            case 7:
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                // The boolean is read right after the app, matching the parameter order of
                // getUserProperties.
                isManagerProject = S_2.g(data);
                S_2.c(data);
                list = getUserProperties(app, isManagerProject);
                // Result-returning cases write the no-exception header before the payload and
                // return directly. This skips the shared header at the end, which would otherwise
                // be written a second time.
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 9:
                event = (com.google.android.gms.measurement.internal.v_2) S_2.a(data, com.google.android.gms.measurement.internal.v_2.CREATOR);
                str = data.readString();
                S_2.c(data);
                byteArray = computeEventPayload(event, str);
                reply.writeNoException();
                // writeByteArray also accepts a null array, so a null payload still gives a
                // well-formed reply.
                reply.writeByteArray(byteArray);
                return true;
            case 10:
                // The long comes first, then three strings, all in the same order as
                // logTimedEvent's parameters.
                timeInMillis = data.readLong();
                str = data.readString();
                str2 = data.readString();
                str3 = data.readString();
                S_2.c(data);
                logTimedEvent(timeInMillis, str, str2, str3);
                break;
            case 11:
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                S_2.c(data);
                info = getAppInstanceId(app);
                reply.writeNoException();
                reply.writeString(info);
                return true;
            case 12:
                measurementService1 = (com.google.android.gms.measurement.internal.d_2) S_2.a(data, com.google.android.gms.measurement.internal.d_2.CREATOR);
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                S_2.c(data);
                setConditionalProperty(measurementService1, app);
                break;
            case 13:
                measurementService1 = (com.google.android.gms.measurement.internal.d_2) S_2.a(data, com.google.android.gms.measurement.internal.d_2.CREATOR);
                S_2.c(data);
                clearConditionalProperty(measurementService1);
                break;
            case 14:
                str = data.readString();
                str2 = data.readString();
                // Here the boolean sits between the strings and the app, unlike code 7, because it
                // follows getUserPropertiesByOrigin's parameter order.
                isManagerProject = S_2.g(data);
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                S_2.c(data);
                list = getUserPropertiesByOrigin(str, str2, isManagerProject, app);
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 15:
                str = data.readString();
                str2 = data.readString();
                // The third string reuses the info variable; it is passed as the third argument of
                // getUserPropertiesFor.
                info = data.readString();
                isManagerProject = S_2.g(data);
                S_2.c(data);
                list = getUserPropertiesFor(str, str2, info, isManagerProject);
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 16:
                str = data.readString();
                str2 = data.readString();
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                S_2.c(data);
                list = getConditionalProperties(str, str2, app);
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 17:
                str = data.readString();
                str2 = data.readString();
                str3 = data.readString();
                S_2.c(data);
                list = getConditionalPropertiesFor(str, str2, str3);
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 18:
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                S_2.c(data);
                initialize(app);
                break;
            case 19:
                // The Bundle is read before the app, mirroring setDefaultEventParameters'
                // parameter order.
                defaultParams = (Bundle) S_2.a(data, Bundle.CREATOR);
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                S_2.c(data);
                setDefaultEventParameters(defaultParams, app);
                break;
            case 20:
                app = (u4_2) S_2.a(data, u4_2.CREATOR);
                S_2.c(data);
                finishAppSession(app);
                break;
            default:
                // Unmatched codes, such as 3 or 8, leave reply untouched and return false.
                return false;
        }
        // Only void calls reach this point, so each gets exactly one success header.
        reply.writeNoException();
        return true;
    }
}
