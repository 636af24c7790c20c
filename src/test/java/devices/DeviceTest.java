package devices;

import org.junit.After;

/** Closes the publication each test shows, so no other test finds it shown. */
public abstract class DeviceTest {
    @After
    public void closePublication() {
        Scripts.close();
    }
}
