/*
 * Declares the calls of a measurement service that crosses a Binder boundary as an IInterface.
 * MeasurementServiceStub maps each incoming transaction code to one of these methods. Only the
 * List, byte[] and String results are written back to the caller.
 */
package analytics.measurement;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.measurement.internal.l4_2;
import com.google.android.gms.measurement.internal.u4_2;

import java.util.List;

public interface MeasurementService extends IInterface {
    /**
     * The stub handles this for code 1 and reads the event before the app.
     */
    public void logEvent(com.google.android.gms.measurement.internal.v_2 event, u4_2 app);
    public void setUserAttribute(l4_2 u, u4_2 app);
    /**
     * Code 10 reads the long first, then the three strings in parameter order.
     */
    public void logTimedEvent(long timeInMillis, String info, String str2, String str3);
    public void setConditionalProperty(com.google.android.gms.measurement.internal.d_2 measurementService, u4_2 app);
    public void clearConditionalProperty(com.google.android.gms.measurement.internal.d_2 measurementService);
    /**
     * Codes 4, 18, 6 and 20 reach registerApp, initialize, resetData and finishAppSession, each
     * with only the app argument.
     */
    public void registerApp(u4_2 app);
    public void initialize(u4_2 app);
    public void logEventWithOrigin(com.google.android.gms.measurement.internal.v_2 event, String info, String str2);
    public void setDefaultEventParameters(Bundle defaultParams, u4_2 app);
    public void resetData(u4_2 app);
    public void finishAppSession(u4_2 app);
    /**
     * The stub sends returned lists back with writeTypedList, so every element must be Parcelable.
     * The same holds for the other List methods.
     */
    public List getUserProperties(u4_2 app, boolean isManagerProject);
    public byte[] computeEventPayload(com.google.android.gms.measurement.internal.v_2 event, String info);
    public String getAppInstanceId(u4_2 app);
    /**
     * Unlike getUserProperties, the boolean comes before the app, matching the order it is read in
     * code 14.
     */
    public List getUserPropertiesByOrigin(String str1, String str2, boolean isManagerProject, u4_2 app);
    public List getUserPropertiesFor(String str1, String str2, String str3, boolean isManagerProject);
    public List getConditionalProperties(String str, String str2, u4_2 app);
    public List getConditionalPropertiesFor(String str, String str2, String str3);
}
