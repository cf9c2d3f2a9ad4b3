/*
 * Checks two rules of StreamInfo.parse on a comma-separated status body: the title is everything
 * after the sixth field, commas included, and a body whose third field is x must throw a
 * RuntimeException.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status-page parser's rules; the lookups themselves run through the screens' dialogs (Podcast*ScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    @Test
    public void statusPageItCannotReadIsAFailure() {
        assertEquals("A, B", StreamInfo.parse("<html><body>0,1,0,32,0,128,A, B</body></html>").getSongTitle());
        assertThrows(RuntimeException.class, () -> StreamInfo.parse("<html><body>1,1,x,32,1,128,Song</body></html>"));
    }
}
