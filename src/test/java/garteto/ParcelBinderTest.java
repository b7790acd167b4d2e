/*
 * Tests three parts of the binder layer: reading a Label back from a hand-built parcel,
 * BinderStub's interface-token check before a transaction is dispatched, and AnalyticsBridge
 * passing events and user properties on to its AnalyticsClient. The parcel test writes nested
 * fields with writeField, so the field order and an extra field can vary. The stub test counts how
 * many transactions actually reached handleTransaction.
 */
package garteto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelBinderTest {

    /** Writes a field as ParcelReader reads it: header (id, byte length), then the value. */
    private static void writeField(Parcel parcel, int id, Runnable value) {
        // Reserves an int for the header, writes the value, then goes back to fill in the header
        // and returns to the end. The header packs the id into the low 16 bits and the byte length
        // above them: an int takes 4 bytes, so field 4 holding 42 gets 4 | 4 << 16 = 262148.
        int headerAt = parcel.dataPosition();
        parcel.writeInt(0);
        int start = parcel.dataPosition();
        value.run();
        int end = parcel.dataPosition();
        parcel.setDataPosition(headerAt);
        parcel.writeInt(id | (end - start) << 16);
        parcel.setDataPosition(end);
    }

    @Test
    public void labelIsReadBackFromItsParcel() {
        Parcel parcel = Parcel.obtain();
        // Field 1 wraps the whole Label. Inside it the fields are out of id order and include id
        // 9, which the reader must step over by its length while still reading 2, 3 and 4.
        writeField(parcel, 1, () -> {
            writeField(parcel, 3, () -> parcel.writeString("Second"));
            writeField(parcel, 9, () -> parcel.writeLong(77L));
            writeField(parcel, 4, () -> parcel.writeInt(42));
            writeField(parcel, 2, () -> parcel.writeString("First"));
        });
        // A marker after the object, read back at the end to prove that reading stopped at field
        // 1's length.
        parcel.writeInt(-1);
        parcel.setDataPosition(0);

        ParcelModels.Label label = (ParcelModels.Label) new LabelParcelCreator().createFromParcel(parcel);
        assertEquals("First", label.firstText);
        assertEquals("Second", label.secondText);
        assertEquals(42, label.number);
        // Reading stops at the object's end.
        assertEquals(-1, parcel.readInt());
        parcel.recycle();
    }

    static class EchoStub extends BinderStub {
        /**
         * Counts the transactions that got past the token check into handleTransaction.
         */
        int handled;

        EchoStub() {
            super("garteto.IEcho");
        }

        @Override
        public boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
            handled++;
            reply.writeNoException();
            reply.writeString(data.readString());
            return true;
        }
    }

    private static Parcel call(EchoStub stub, String token) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(token);
        data.writeString("ping");
        assertTrue(stub.transact(1, data, reply, 0));
        reply.setDataPosition(0);
        // The stub's exception comes back in the reply, as for any binder call.
        reply.readException();
        return reply;
    }

    @Test
    public void binderStubRefusesAWrongInterfaceToken() throws RemoteException {
        EchoStub stub = new EchoStub();
        assertEquals("ping", call(stub, "garteto.IEcho").readString());
        try {
            call(stub, "garteto.IOther");
            fail("a wrong interface token was dispatched");
        } catch (SecurityException expected) {
        }
        // Only the call with the matching token was handled; the refused call never reached
        // handleTransaction.
        assertEquals(1, stub.handled);
    }

    @Test
    public void analyticsBridgeForwardsToItsClient() {
        AnalyticsClient client = new AnalyticsClient("1:app");
        AnalyticsApi bridge = new AnalyticsBridge(client);
        Bundle screen = new Bundle();
        screen.putString("screen_name", "Menu");
        screen.putString("screen_class", "OrderMenuActivity");
        // The screen name from a screen_view event ends up in the client, and the screen class can
        // be read back through the bridge.
        bridge.logEvent("app", "screen_view", screen);
        assertEquals("Menu", client.getCurrentScreenName());
        assertEquals("OrderMenuActivity", bridge.getCurrentScreenClass());

        Bundle property = new Bundle();
        property.putString("origin", "app");
        property.putString("name", "campus");
        property.putString("value", "North");
        // The bundle's name and value become a user property, and clearing it by name leaves the
        // client with no conditional properties.
        bridge.setConditionalUserProperty(property);
        assertEquals(Collections.singletonMap("campus", "North"), bridge.getUserProperties("app", null, false));
        bridge.clearConditionalUserProperty("campus", null, null);
        assertTrue(client.getConditionalUserProperties(null, null).isEmpty());
    }
}
