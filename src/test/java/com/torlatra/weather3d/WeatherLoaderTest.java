/*
 * Tests WeatherLoader and the AsyncDataLoader beneath it: loads for a stored city, the current
 * location and cities known only by name, the answers of loadData and getStatus, and the error
 * codes of failed, timed-out and canceled loads. The wait loops keep polling while the status is
 * 1; a successful load ends at 2, and a failed or refused one at 3. AsyncDataLoader's timing is
 * checked with a local actor held on latches, so the test decides when its load finishes.
 */
package com.torlatra.weather3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlatra.weather3d.data.LocationInfo;
import com.torlatra.weather3d.data.WeatherData;
import com.torlatra.weather3d.utils.AsyncDataLoader;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(W3DTestRunner.class)
public class WeatherLoaderTest {

    private Kernel _Kernel;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every loader here can reach the weather API.
        Device.startWeatherApi();
        _Kernel = (Kernel) RuntimeEnvironment.getApplication();
    }

    @Test
    public void storedCityLoadsThenAnswersFromStore() throws Exception {
        LocationInfo tokyo = Device.listedCity("Tokyo");
        WeatherLoader loader = new WeatherLoader(_Kernel, 0, LocationInfo.getSingleJsonLL(tokyo));
        // loadData answers 1 when a load starts in the background; Device.await then returns the
        // final status.
        assertEquals(1, loader.loadData(true, 30000));
        assertEquals(2, Device.await(loader));
        WeatherData[] data = WeatherData.parseJsonRW(loader.getResults());
        assertEquals("Tokyo,Japan", data[0].Location.LocationId);
        assertEquals(3, data[0].RealProviderId);
        assertTrue(data[0].getDataJsonsAsOW()[0].contains("\"name\":\"Tokyo\""));

        WeatherLoader again = new WeatherLoader(_Kernel, 0, LocationInfo.getSingleJsonLL(tokyo));
        // A second loader for the same city answers 2 at once, with the same results as the first
        // load.
        assertEquals(2, again.loadData(true, 30000));
        assertEquals(loader.getResults(), again.getResults());
    }

    @Test
    public void currentLocationIsFoundFromTheDeviceFix() throws Exception {
        Device.giveLocationFix(52.5, 13.4);
        WeatherLoader loader = Device.load(new LocationInfo(2));

        // The status is read right after Device.load, so this relies on that helper returning a
        // loader that has finished.
        assertEquals(2, loader.getStatus());
        LocationInfo found = WeatherData.parseJsonRW(loader.getResults())[0].Location;
        assertEquals("Berlin", found.AreaName);
        assertTrue(found.IsCurrent);
        // The found city is also listed first and marked current.
        LocationInfo first = LocationInfo.parseJsonLL(new LocationsManager(_Kernel).getListLocations()).get(0);
        assertEquals("Berlin", first.AreaName);
        assertTrue(first.IsCurrent);
    }

    @Test
    public void errorsOfOneLoad() throws Exception {
        WeatherLoader unused = new WeatherLoader(_Kernel, 0, LocationInfo.getSingleJsonLL(Device.listedCity("Seoul")));
        // A loader that never ran already reports status 3 and an error code.
        assertEquals(3, unused.getStatus());
        assertEquals(65547, unused.getErrorCode());

        WeatherLoader loader = Device.load(Device.listedCity("Seoul"));
        // Calling loadData again on a finished loader answers 3, with a different code from the
        // one the unstarted loader reports.
        assertEquals(3, loader.loadData(false, 30000));
        assertEquals(65548, loader.getErrorCode());

        // An area with a name and a timezone but no country; its load fails with the service's
        // not-found message and leaves no results.
        String atlantis = "{\"main\":[{\"area_name\":\"Atlantis\",\"timezone\":\"0\"}],\"version\":1}";
        WeatherLoader unknown = new WeatherLoader(_Kernel, 0, atlantis);
        unknown.loadData(false, 30000);
        assertEquals(3, Device.await(unknown));
        assertEquals(65497, unknown.getErrorCode());
        assertTrue(unknown.getErrorMessage().contains("city not found"));
        assertNull(unknown.getResults());
    }

    @Test
    public void cityKnownOnlyByNameLoads() throws Exception {
        // Same form as the failing area above but with a country; this one loads.
        String rio = "{\"main\":[{\"area_name\":\"Rio de Janeiro\",\"country\":\"Brazil\",\"timezone\":\"-3\"}],\"version\":1}";
        WeatherLoader loader = new WeatherLoader(_Kernel, 0, rio);
        loader.loadData(false, 30000);
        assertEquals(2, Device.await(loader));
        assertTrue(WeatherData.parseJsonRW(loader.getResults())[0].getDataJsonsAsOW()[0].contains("\"name\":\"Rio de Janeiro\""));
    }

    /**
     * An actor whose load waits until it is released or canceled; its cancel takes a while.
     */
    private static final class SlowActor implements AsyncDataLoader.IActor {
        /**
         * Released by the test or by cancelLoading; the load waits on it for at most 10 seconds.
         */
        final CountDownLatch _Release = new CountDownLatch(1);
        /**
         * Counted down only by cancelLoading; the load checks it after waking to tell a cancel
         * from a release.
         */
        final CountDownLatch _Canceled = new CountDownLatch(1);

        @Override
        public String getExistDataFastOperation() {
            return null;
        }

        @Override
        public String loadDataLongOperation() throws Exception {
            _Release.await(10, TimeUnit.SECONDS);
            if (_Canceled.getCount() == 0) {
                throw new IOException("canceled");
            }
            return "data";
        }

        @Override
        public void cancelLoading() {
            // The cancel latch is counted down before the release, so the waking load already sees
            // it and throws; the 300 ms sleep makes the cancel itself slow.
            _Canceled.countDown();
            _Release.countDown();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static int await(AsyncDataLoader loader) throws InterruptedException {
        // Polls every 100 ms while the status is 1, giving up after 100 tries (about 10 seconds)
        // and returning whatever status stands.
        for (int i = 0; loader.getStatus() == 1 && i < 100; i++) {
            Thread.sleep(100);
        }
        return loader.getStatus();
    }

    @Test
    public void loaderKeepsARunningLoadAndStopsTheActorOnTimeLimitAndCancel() throws Exception {
        SlowActor running = new SlowActor();
        AsyncDataLoader loader = new AsyncDataLoader(running);
        assertEquals(1, loader.loadData(false, 0));
        // A second loadData while the first runs is refused with 3 and leaves the running load at
        // status 1.
        assertEquals(3, loader.loadData(false, 0));
        assertEquals(1, loader.getStatus());
        running._Release.countDown();
        assertEquals(2, await(loader));
        assertEquals("data", loader.getResult());

        SlowActor slow = new SlowActor();
        AsyncDataLoader limited = new AsyncDataLoader(slow);
        // The 50 ms limit expires while the actor waits, so the load ends with 3 and code 65500,
        // and the latch confirms within 2 seconds that the actor's cancelLoading was called.
        limited.loadData(false, 50);
        assertEquals(3, await(limited));
        assertEquals(65500, limited.getResultErrorCode());
        assertTrue(slow._Canceled.await(2, TimeUnit.SECONDS));

        AsyncDataLoader canceled = new AsyncDataLoader(new SlowActor());
        canceled.loadData(false, 0);
        // An explicit cancel ends the load with 3 and code 65549, not the time-limit code.
        canceled.cancelLoading();
        assertEquals(3, await(canceled));
        assertEquals(65549, canceled.getResultErrorCode());
    }

    @Test
    public void timeLimitAndCancelEndTheLoad() throws Exception {
        WeatherLoader slow = new WeatherLoader(_Kernel, 0, LocationInfo.getSingleJsonLL(Device.listedCity("Tokyo")));
        // A 1 ms limit ends even a real load with the time-limit code.
        slow.loadData(false, 1);
        assertEquals(3, Device.await(slow));
        assertEquals(65500, slow.getErrorCode());

        WeatherLoader canceled = new WeatherLoader(_Kernel, 0, LocationInfo.getSingleJsonLL(Device.listedCity("Seoul")));
        canceled.loadData(false, 0);
        canceled.cancelLoading();
        assertEquals(3, Device.await(canceled));
        assertEquals(65549, canceled.getErrorCode());
    }
}
