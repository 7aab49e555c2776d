/*
 * Drives MeasurementServiceStub through its binder the way a remote caller would. Each request
 * starts with the interface token and writes its arguments in the order the stub reads them. call
 * checks that the transaction was handled, rewinds the reply and reads its exception header before
 * the answer is read. Service records what it receives, and the assertions read those records by
 * position, so the order of the steps matters.
 */
package analytics.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.measurement.internal.d_2;
import com.google.android.gms.measurement.internal.l4_2;
import com.google.android.gms.measurement.internal.u4_2;
import com.google.android.gms.measurement.internal.v_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeasurementServiceStubTest {
    private static final String DESCRIPTOR = "com.google.android.gms.measurement.internal.IMeasurementService";

    /** Keeps user properties per app and answers the calls the test makes. */
    static final class Service extends MeasurementServiceStub {
        final List<String> calls = new ArrayList<>();
        final List<l4_2> properties = new ArrayList<>();

        public void logEvent(v_2 event, u4_2 app) { calls.add("logEvent " + event.name + " " + app.packageName); }
        public void setUserAttribute(l4_2 u, u4_2 app) { properties.add(u); }
        public void logTimedEvent(long t, String a, String b, String c) { calls.add("timed " + t + " " + a + b + c); }
        public void setConditionalProperty(d_2 p, u4_2 app) { }
        public void clearConditionalProperty(d_2 p) { }
        public void registerApp(u4_2 app) { }
        public void initialize(u4_2 app) { }
        public void logEventWithOrigin(v_2 event, String a, String b) { }
        public void setDefaultEventParameters(Bundle b, u4_2 app) { }
        public void resetData(u4_2 app) { }
        public void finishAppSession(u4_2 app) { }
        /**
         * Returns the stored properties only when the flag is true; the test writes 1 for it.
         */
        public List getUserProperties(u4_2 app, boolean manager) { return manager ? properties : Collections.emptyList(); }
        public byte[] computeEventPayload(v_2 event, String a) { return null; }
        /**
         * Derived from the package name, which is what the code 11 assertion checks.
         */
        public String getAppInstanceId(u4_2 app) { return "id-" + app.packageName; }
        public List getUserPropertiesByOrigin(String a, String b, boolean m, u4_2 app) { return null; }
        public List getUserPropertiesFor(String a, String b, String c, boolean m) { return null; }
        public List getConditionalProperties(String a, String b, u4_2 app) { return null; }
        public List getConditionalPropertiesFor(String a, String b, String c) { return null; }
    }

    private static Parcel call(IBinder binder, int code, Parcel data) throws Exception {
        Parcel reply = Parcel.obtain();
        // transact returns false for a code the stub does not handle, as the last assertion
        // expects for code 3.
        assertTrue(binder.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        // Throws if the reply carries an exception, and moves past the header so the answer can be
        // read next.
        reply.readException();
        return reply;
    }

    private static Parcel request() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    @Test
    public void transactionsReachTheImplementationAndRepliesCarryItsAnswers() throws Exception {
        Service service = new Service();
        IBinder binder = service.asBinder();
        u4_2 app = new u4_2("com.velvara.evoicereader", "13.2.3");

        Parcel data = request();
        data.writeTypedObject(new l4_2("voice", "en-GB", "app", 5L), 0);
        data.writeTypedObject(app, 0);
        // Code 2 only stores the property; the code 7 call below reads it back.
        call(binder, 2, data);

        data = request();
        data.writeTypedObject(app, 0);
        // The boolean flag, written as an int: 1 means true, so the stored list comes back.
        data.writeInt(1);
        List<l4_2> props = call(binder, 7, data).createTypedArrayList(l4_2.CREATOR);
        assertEquals(1, props.size());
        assertEquals("voice", props.get(0).name);
        assertEquals("en-GB", props.get(0).value);

        data = request();
        data.writeTypedObject(app, 0);
        assertEquals("id-com.velvara.evoicereader", call(binder, 11, data).readString());

        // The long comes first in code 10.
        data = request();
        // The three strings are joined with no separator, so a, b and c yield abc.
        data.writeLong(42L);
        data.writeString("a");
        data.writeString("b");
        data.writeString("c");
        call(binder, 10, data);
        // This is index 0 because codes 2, 7 and 11 add nothing to calls.
        assertEquals("timed 42 abc", service.calls.get(0));

        data = request();
        // The name open_book is what logEvent records, followed by the app's package name.
        data.writeTypedObject(new v_2("open_book", new Bundle(), "app", 7L), 0);
        data.writeTypedObject(app, 0);
        call(binder, 1, data);
        // The second entry, after the timed call.
        assertEquals("logEvent open_book com.velvara.evoicereader", service.calls.get(1));

        // Code 3 is not one of the service's calls.
        assertFalse(binder.transact(3, request(), Parcel.obtain(), 0));
    }
}
