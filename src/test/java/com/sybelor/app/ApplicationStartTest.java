/*
 * Checks under Robolectric that the Koin global context hands the screens the expected
 * controllers. The discover controller is one shared instance, and the connection is an
 * RXBLEConnection. The list screen uses the module's own BT-state and discover controllers, while
 * each control screen gets a controller of its own. The Koin lookups go through koin(), and
 * TestStatics.reset() after the test clears the statics the next test would otherwise inherit.
 */
package com.sybelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.MutableLiveData;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sybelor.app.connexion.AbstractBTStateController;
import com.sybelor.app.connexion.AbstractDiscoverController;
import com.sybelor.app.connexion.DiscoverController;
import com.sybelor.app.connexion.RXBLEConnection;
import com.sybelor.app.connexion.IRXBLEConnection;
import com.sybelor.app.connexion.RxBleClientFactory;
import com.sybelor.app.connexion.SybelorControlController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @After
    public void tearDown() {
        TestStatics.reset();
    }

    /**
     * Koin is asked from Java by turning the class into its Kotlin class; the two null arguments
     * pass no qualifier and no parameters.
     */
    private static <T> T koin(Class<T> type) {
        return GlobalContext.INSTANCE.get().get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(type), null, null);
    }

    @Test
    public void koinModuleFeedsTheScreens() {
        // The factory must produce a client even when given a null context, before anything is
        // looked up.
        assertNotNull(RxBleClientFactory.Companion.getClient(null));
        AbstractDiscoverController discover = koin(AbstractDiscoverController.class);
        assertTrue(discover instanceof DiscoverController);
        assertSame(discover, koin(AbstractDiscoverController.class));
        assertTrue(koin(IRXBLEConnection.class) instanceof RXBLEConnection);

        // setup() runs create, start and resume, so the list has already taken its controllers and
        // registered on them before the checks below.
        ActivityController<MainActV2> list = Robolectric.buildActivity(MainActV2.class).setup();
        // The list's BT-state controller is the module's single: the list registered its remedy on it.
        assertNotNull(koin(AbstractBTStateController.class).getOnNotReady());
        // ...and its discover controller is the module's single: its refresh state reaches the list.
        ((MutableLiveData<Boolean>) discover.getRefreshing()).setValue(true);
        // Idling the main looper delivers the LiveData change to the list's observer before the
        // adapter is counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView recycler = list.get().findViewById(R.id.recyc);
        // Two items while refreshing: the no-Sybelor card and the searching card, as
        // BLECardManager builds them in BleRulesTest.
        assertEquals(2, recycler.getAdapter().getItemCount());
        list.pause().stop().destroy();

        // get() without setup() only constructs each activity; the controller is read straight
        // from the instance without running its lifecycle.
        SybelorControlV2 first = Robolectric.buildActivity(SybelorControlV2.class).get();
        SybelorControlV2 second = Robolectric.buildActivity(SybelorControlV2.class).get();
        assertTrue(first.getCcc() instanceof SybelorControlController);
        // Two screens holding different controllers show the binding makes a new one per screen
        // rather than a single.
        assertNotSame(first.getCcc(), second.getCcc());
    }
}
