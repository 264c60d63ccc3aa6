package exception;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainThreadHandlerTest {
    @Test
    public void handlerSendsAsynchronousMessagesOnItsLooper() {
        Handler handler = MainThreadHandler.createHandler(Looper.getMainLooper());
        Message message = Message.obtain(handler);
        handler.sendMessageDelayed(message, 1000);
        assertSame(Looper.getMainLooper(), handler.getLooper());
        assertTrue(message.isAsynchronous());
    }
}
